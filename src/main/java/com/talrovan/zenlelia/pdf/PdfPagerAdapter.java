/*
 * ViewPager adapter that renders PDF pages with the platform PdfRenderer into bitmaps as wide as
 * the screen, one view per page. The pages shown can be limited to a 1-based list of page numbers.
 * The three-argument constructor also parses the file with PdfDoc, so each view receives that
 * page's links, the delegate and the scale used for its bitmap. cleanUp must be called when done
 * to close the renderer and its file descriptor.
 */
package com.talrovan.zenlelia.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

@SuppressLint("NewApi")
public class PdfPagerAdapter extends PagerAdapter {

  Context m_context;
  ParcelFileDescriptor mParcelFileDescriptor;
  PdfRenderer mPdfRenderer;
  /**
   * Set only by the three-argument constructor; while it is null, views get no links.
   */
  PdfDoc mPdfDoc = null;
  private IPdfDelegate mDelegate = null;
  public String m_pageRangeIdentifier = null;
  /**
   * When set, this list decides both the page count and which page each position shows.
   */
  public List<Integer> m_pagesIndexes = null;
  /**
   * Overwritten by every render, then read in instantiateItem for the page just rendered.
   */
  public float m_pageScale = 1f;
  public int m_widthPixels;

  /**
   * If opening fails, the renderer stays null and getCount returns 0 unless a page range was set.
   */
  public PdfPagerAdapter(Context context, String filePath) {
    m_context = context;
    try {
      DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
      m_widthPixels = metrics.widthPixels;
      Log.d("Unity", "PdfPageAdapter.construct1");
      File file = new File(filePath);
      Log.i("Unity", file.getAbsolutePath() + " exists " + file.exists());
      mParcelFileDescriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
      mPdfRenderer = new PdfRenderer(mParcelFileDescriptor);
    }
    catch (Exception e) {
      Log.d("Unity", "Cant Read File " + filePath + " : " + e.getMessage());
    }
  }

  public PdfPagerAdapter(Context context, String filePath, IPdfDelegate
      delegate) {
    m_context = context;
    try {
      DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
      m_widthPixels = metrics.widthPixels;
      Log.d("Unity", "PdfPageAdapter.construct2");
      mDelegate = delegate;
      File file = new File(filePath);
      // Parsed separately from the renderer; PdfDocFromFile does not throw and may return fewer
      // pages than the file has.
      mPdfDoc = PdfDoc.PdfDocFromFile(file);
      Log.i("Unity", file.getAbsolutePath() + " exists " + file.exists());
      mParcelFileDescriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
      mPdfRenderer = new PdfRenderer(mParcelFileDescriptor);
    }
    catch (Exception e) {
      Log.d("Unity", "Cant Read File " + filePath + " : " + e.getMessage());
    }
  }

  /**
   * The renderer is closed before the descriptor it reads from; either may be null if construction
   * failed.
   */
  public void cleanUp() {
    try {
      Log.d("Unity", "PdfPageAdapter.cleanup");
      if (mPdfRenderer != null) {
        mPdfRenderer.close();
      }
      if (mParcelFileDescriptor != null) {
        mParcelFileDescriptor.close();
      }
    }
    catch (Exception e) {
      Log.e("Unity", "Error Cant Clean Up PDF: " + e.getMessage());
    }
  }

  public void setPageRange(String pageRangeIdentifier, List<Integer> pagesIndexes) {
    m_pageRangeIdentifier = pageRangeIdentifier;
    m_pagesIndexes = pagesIndexes;
    // The list must hold at least one entry, because its first element is read for the log.
    Log.d("Unity", "Page range " + m_pageRangeIdentifier + " 0: " + String.valueOf(m_pagesIndexes.get(0)));
  }

  public String getPageRangeIdentifier() {
    return m_pageRangeIdentifier;
  }

  @SuppressLint("NewApi")
  Bitmap bitmapForPosition(int position) {
    Bitmap result = null;
    // An out-of-range position, or a missing renderer, gives a null bitmap and an empty view.
    if(mPdfRenderer != null && position < mPdfRenderer.getPageCount()) {
      PdfRenderer.Page rendererPage = mPdfRenderer.openPage(position);
      // The scale fits the page to the screen width: 1080 px over a 612-wide page is about 1.765,
      // so a 792-tall page becomes 1397 px high.
      m_pageScale = (float)m_widthPixels / (float)rendererPage.getWidth();
      final int pageHeight = (int)(rendererPage.getHeight() * m_pageScale);
      result = Bitmap.createBitmap(m_widthPixels,pageHeight
          ,Bitmap.Config.ARGB_8888);
      rendererPage.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      // PdfRenderer allows one open page at a time, so each page is closed right after rendering.
      rendererPage.close();
    }
    return result;
  }

  @Override
  public int getCount() {
    if(m_pagesIndexes != null) {
      return m_pagesIndexes.size();
    }
    else if (mPdfRenderer != null) {
      return mPdfRenderer.getPageCount();
    }
    return 0;
  }

  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    int pageIndex = position;
    if(m_pagesIndexes != null) {
      // E.g. the range [3, 5] at position 1 shows page index 4.
      pageIndex = m_pagesIndexes.get(position) - 1; // page range indexes are 1-based
    }
    Log.d("Unity", "pageIndex " + pageIndex + " position " + position);

    // Rendering comes first because it sets the m_pageScale that is passed to the linked view.
    final Bitmap bitmap = bitmapForPosition(pageIndex);
    TouchImageView imageView = null;
    // A page that PDFBox did not list, when its parse stopped early, gets no links.
    if (mPdfDoc == null || pageIndex >= mPdfDoc.pages.size()) {
      imageView = new TouchImageView(container.getContext());
    }
    else {
      imageView = new TouchImageView(container.getContext(), mPdfDoc.pages.get(pageIndex), mDelegate, m_pageScale);
    }
    imageView.setImageBitmap(bitmap);
    container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    return imageView;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ImageView imageView = (ImageView) object;
    // The bitmap is dropped before removal, so the detached view no longer holds the page pixels.
    imageView.setImageBitmap(null);
    container.removeView(imageView);
  }
}
