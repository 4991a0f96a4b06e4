package com.talrovan.zenlelia.program;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that takes the largest text size between its min and max text sizes (in the unit of
 * setTextSize(float)) at which the text fits its width within its max lines and its height.
 */
public class AutoResizeTextView extends TextView
{
    float m_minTextSize;
    float m_maxTextSize;
    // Kept here, since a later setMaxHeight makes getMaxLines() return -1.
    int m_maxLines = Integer.MAX_VALUE;

    public AutoResizeTextView(Context context)
    {
        super(context);
    }

    @Override
    public void setMaxLines(int maxLines)
    {
        super.setMaxLines(maxLines);
        m_maxLines = maxLines;
        resizeText(getWidth(), getHeight());
    }

    public void setMinTextSize(float minTextSize)
    {
        m_minTextSize = minTextSize;
        resizeText(getWidth(), getHeight());
    }

    public void setMaxTextSize(float maxTextSize)
    {
        m_maxTextSize = maxTextSize;
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    void resizeText(int width, int height)
    {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0 || m_maxTextSize <= 0)
        {
            return;
        }
        // Halves the gap between a size that fits and one that doesn't until it is under 0.5.
        float size = m_maxTextSize;
        if (!fits(size, availableWidth, availableHeight))
        {
            float low = m_minTextSize;
            float high = m_maxTextSize;
            while (high - low > 0.5f)
            {
                float middle = (low + high) / 2f;
                if (fits(middle, availableWidth, availableHeight)) low = middle;
                else high = middle;
            }
            size = low;
        }
        setTextSize(size);
    }

    boolean fits(float size, int availableWidth, int availableHeight)
    {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        StaticLayout layout = new StaticLayout(getText(), paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getLineCount() <= m_maxLines && layout.getHeight() <= availableHeight;
    }
}
