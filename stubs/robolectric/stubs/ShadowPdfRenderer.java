// Stand-in for the device's PDF renderer: Robolectric has none for android.graphics.pdf.PdfRenderer.
// Registered for every Robolectric run (robolectric.properties), it hands the work on to PDFBox:
// the page count, each page's size in points, and the page's pixels drawn into the Bitmap.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
    @RealObject PdfRenderer realRenderer;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException
    {
        // The stream is left open: the descriptor is the caller's to close.
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount()
    {
        return document.getNumberOfPages();
    }

    /**
     * PdfRenderer throws IllegalStateException while another page is still open and
     * IllegalArgumentException for an index out of range. This stub checks neither and builds a
     * page for any index.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index)
    {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException
    {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage
    {
        ShadowPdfRenderer renderer;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer pdfRenderer, int index)
        {
            this.renderer = Shadow.extract(pdfRenderer);
            this.index = index;
        }

        PDRectangle box()
        {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth()
        {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight()
        {
            return (int) box().getHeight();
        }

        /**
         * destClip, transform and renderMode are ignored here. PdfRenderer applies the clip and
         * matrix and rejects any mode other than display or print.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException
        {
            // The page is scaled to the bitmap's width.
            float scale = destination.getWidth() / box().getWidth();
            BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, scale);
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close()
        {
        }
    }
}
