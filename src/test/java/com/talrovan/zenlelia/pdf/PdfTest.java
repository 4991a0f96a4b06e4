/*
 * Tests the PDF viewer from end to end. Host writes PDFBox files, and Plugin's OpenPDF starts
 * PdfActivity, whose intent is replayed under Robolectric. The tests then read the pager, rendered
 * bitmaps, parsed links and touch lookup. Loading ends only after the main looper is idled, so
 * checks on loaded pages follow Host.idle. Page geometry comes from Host.pdf's letter-size pages
 * with a blue band near the top.
 */
package com.talrovan.zenlelia.pdf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrovan.zenlelia.BillingActivity;
import com.talrovan.zenlelia.Host;
import com.talrovan.zenlelia.Plugin;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Used as the URI of a link and compared back unchanged after parsing.
     */
    static final String URI = "{\"link_type\":\"menu\",\"link_identifier\":\"contents\"}";

    /** The top band of each test page is blue: page point (300, 100) from the top. */
    static void assertRenderedPage(ImageView view, float pointsToPixels)
    {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // For example, at a screen width of 1080 the factor is 1080/612, about 1.765. Page point
        // (300, 100) is then pixel (529, 176), inside the band 42 to 192 from the top, and (300,
        // 400) falls below the band, on white.
        assertEquals(Color.BLUE, bitmap.getPixel((int) (300 * pointsToPixels), (int) (100 * pointsToPixels)));
        assertEquals(Color.WHITE, bitmap.getPixel((int) (300 * pointsToPixels), (int) (400 * pointsToPixels)));
    }

    /** The viewer only reads its file, so it opens files it may not write. */
    public static void assertReadOnly(PdfPagerAdapter adapter) throws Exception
    {
        try
        {
            // Writing one byte must throw IOException. If the descriptor were writable, the write
            // would succeed and fail() would raise an AssertionError, which this catch does not
            // take.
            new FileOutputStream(adapter.mParcelFileDescriptor.getFileDescriptor()).write(0);
            fail("the PDF was opened for writing");
        }
        catch (IOException expected)
        {
        }
    }

    ActivityController<PdfActivity> openPdf(int pages) throws Exception
    {
        BillingActivity unity = Host.start();
        Plugin.Instance().OpenPDF(Host.pdf(folder.newFile(), pages, URI).getPath());
        // Robolectric records the intent for PdfActivity without starting it, so the test builds
        // the activity from that intent.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(PdfActivity.class, intent).setup();
    }

    @Test
    public void openPdfShowsEachPageAtScreenWidthAndBackClosesAndReleases() throws Exception
    {
        ActivityController<PdfActivity> controller = openPdf(3);
        PdfActivity viewer = controller.get();
        assertTrue(Host.texts(viewer.m_containerLayout).contains("Loading..."));

        Host.idle(1000);
        ViewPager pager = Host.find(viewer.m_containerLayout, ViewPager.class).get(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(Host.texts(viewer.m_containerLayout).contains("Loading..."));
        int screenWidth = viewer.getResources().getDisplayMetrics().widthPixels;
        TouchImageView page = Host.find(pager, TouchImageView.class).get(0);
        // Each page is rendered to the screen's pixel width, so points map to pixels by screen
        // width over the 612-point letter width.
        assertEquals(screenWidth, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        assertRenderedPage(page, screenWidth / 612f);
        assertReadOnly(viewer.m_pdfPagerAdapter);

        // In drawing order the first ImageView is the back button. Tapping it only finishes the
        // viewer; the descriptor is checked once destroy has run.
        ImageView back = Host.find(viewer.m_containerLayout, ImageView.class).get(0);
        Host.tap(back, 1, 1);
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(viewer.m_pdfPagerAdapter.mParcelFileDescriptor.getFileDescriptor().valid());
    }

    @Test
    public void recreatedViewerKeepsItsFile() throws Exception
    {
        ActivityController<PdfActivity> controller = openPdf(2);

        // Recreation rebuilds the activity, and after idling the new adapter still has both pages.
        controller.recreate();
        Host.idle(1000);

        assertEquals(2, controller.get().m_pdfPagerAdapter.getCount());
    }

    @Test
    public void overlayShowsTheFirstPageAndBackSlidesItOut() throws Exception
    {
        BillingActivity unity = Host.start();
        ViewGroup content = unity.findViewById(android.R.id.content);
        int unityViews = content.getChildCount();

        Plugin.Instance().OpenPDFScreen(Host.pdf(folder.newFile(), 1, null).getPath());

        // The overlay is added after Unity's own views, at the index equal to their earlier count.
        // Inside it, ImageView 1 is the page image, shown at one pixel per point, and ImageView 0
        // is the back button.
        FrameLayout overlay = (FrameLayout) content.getChildAt(unityViews);
        ImageView image = Host.find(overlay, ImageView.class).get(1);
        assertRenderedPage(image, 1f);
        Host.tap(Host.find(overlay, ImageView.class).get(0), 1, 1);
        Host.idle(400);
        // 400 ms covers the slide-out, after which the overlay is removed and the child count is
        // back where it began.
        assertEquals(unityViews, content.getChildCount());
    }

    @Test
    public void pdfDocReadsUriPageAndNamedDestinationLinks() throws Exception
    {
        PdfDoc doc = PdfDoc.PdfDocFromFile(Host.pdf(folder.newFile(), 4, URI));

        // Links sit on the first page only, in the order Host.pdf added them: page 3 (index 2),
        // the URI, then "last", resolved to index 3 of four pages.
        assertEquals(4, doc.pages.size());
        PdfPage first = doc.pages.get(0);
        assertEquals(3, first.pageLinks.size());
        assertTrue(first.pageLinks.get(0).isPageLink);
        assertEquals(2, first.pageLinks.get(0).pageIndex);
        assertFalse(first.pageLinks.get(1).isPageLink);
        assertEquals(URI, first.pageLinks.get(1).uri);
        assertTrue(first.pageLinks.get(2).isPageLink);
        assertEquals(3, first.pageLinks.get(2).pageIndex);
        assertTrue(doc.pages.get(1).pageLinks.isEmpty());
    }

    @Test
    public void linkForTouchMeasuresYFromTheTopAndTakesTheFirstContainingLink()
    {
        // Touch y is measured from the top of this 792-point page, so page y is 792 minus it. (50,
        // 50) is page y 742, inside both rectangles, and upper wins because it was added first.
        // (50, 150) gives 642, inside only overlapping. (50, 700) gives 92, inside neither. x 400
        // lies past both rectangles' 0 to 300.
        PdfPage page = new PdfPage("page", 0, new PDRectangle(612, 792));
        PdfPageLink upper = new PdfPageLink(4, new PDRectangle(0, 692, 300, 100));
        PdfPageLink overlapping = new PdfPageLink("uri", new PDRectangle(0, 600, 300, 192));
        page.addPageLink(upper);
        page.addPageLink(overlapping);

        assertSame(upper, page.getLinkForTouch(50, 50));
        assertSame(overlapping, page.getLinkForTouch(50, 150));
        assertNull(page.getLinkForTouch(50, 700));
        assertNull(page.getLinkForTouch(400, 50));
    }

    @Test
    public void pageRangeShowsOneBasedPagesInListOrder() throws Exception
    {
        File file = Host.pdf(folder.newFile(), 3, URI);
        PdfPagerAdapter adapter = new PdfPagerAdapter(Host.start(), file.getPath(), null);
        FrameLayout container = new FrameLayout(adapter.m_context);

        // Entries are one-based page numbers kept in list order: [3, 1] shows index 2 and then
        // index 0, and the count is the list's size.
        adapter.setPageRange("range", Arrays.asList(3, 1));

        assertEquals(2, adapter.getCount());
        assertEquals(2, ((TouchImageView) adapter.instantiateItem(container, 0)).m_page.pageIndex);
        TouchImageView second = (TouchImageView) adapter.instantiateItem(container, 1);
        assertEquals(0, second.m_page.pageIndex);
        // A drawable is already set when instantiateItem returns, with no looper run.
        assertNotNull(second.getDrawable());
    }
}
