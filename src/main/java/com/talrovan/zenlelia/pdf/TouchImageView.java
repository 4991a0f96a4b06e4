package com.talrovan.zenlelia.pdf;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Page view of the PDF pager. Made with a page and a delegate, a tap on one of the page's links is
 * handed to the delegate; made with the context alone, it only shows the page.
 */
public class TouchImageView extends ImageView
{
    PdfPage m_page;
    IPdfDelegate m_delegate;
    float m_pageScale;

    public TouchImageView(Context context)
    {
        super(context);
    }

    public TouchImageView(Context context, PdfPage page, IPdfDelegate delegate, float pageScale)
    {
        super(context);
        m_page = page;
        m_delegate = delegate;
        m_pageScale = pageScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (m_page == null)
        {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // View pixels to bitmap pixels through the image's own scaling, then to page units
            // (y from the top) by the scale the page was rendered at.
            float[] point = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
            Matrix viewToBitmap = new Matrix();
            getImageMatrix().invert(viewToBitmap);
            viewToBitmap.mapPoints(point);
            PdfPageLink link = m_page.getLinkForTouch(point[0] / m_pageScale, point[1] / m_pageScale);
            if (link != null)
            {
                m_delegate.linkExecuted(link);
            }
        }
        return true;
    }
}
