package com.talrovan.zenlelia.program;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that takes the largest text size between its min and max text sizes (in the unit of
 * setTextSize(float)) at which the text fits its width within its max lines.
 */
public class AutoResizeTextView extends TextView
{
    float m_minTextSize;
    float m_maxTextSize;

    public AutoResizeTextView(Context context)
    {
        super(context);
    }

    public void setMinTextSize(float minTextSize)
    {
        m_minTextSize = minTextSize;
        resizeText(getWidth());
    }

    public void setMaxTextSize(float maxTextSize)
    {
        m_maxTextSize = maxTextSize;
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth());
    }

    void resizeText(int width)
    {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (availableWidth <= 0 || m_maxTextSize <= 0)
        {
            return;
        }
        // Halves the gap between a size that fits and one that doesn't until it is under 0.5.
        float size = m_maxTextSize;
        if (!fits(size, availableWidth))
        {
            float low = m_minTextSize;
            float high = m_maxTextSize;
            while (high - low > 0.5f)
            {
                float middle = (low + high) / 2f;
                if (fits(middle, availableWidth)) low = middle;
                else high = middle;
            }
            size = low;
        }
        setTextSize(size);
    }

    boolean fits(float size, int availableWidth)
    {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        StaticLayout layout = new StaticLayout(getText(), paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return layout.getLineCount() <= getMaxLines();
    }
}
