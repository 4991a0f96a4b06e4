package com.talrovan.zenlelia.program;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the view based on the content of the list. Each list item will be a layout with multiple
 * textviews contained within it
 */
public class WorkoutListAdapter extends ArrayAdapter<Workout>
{
    Point m_screenSize;
    Context m_context;

    /**
     * Important for view ids
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public WorkoutListAdapter(Context context, Workout[] data, Point screenSize)
    {
        // The -1 resource and text-view ids are not used, because getView builds every row in
        // code.
        super(context, -1, -1, data);
        m_context = context;
        m_screenSize = screenSize;

    }

    /**
     * Important for assigning view ids
     * @return A currently unused identifier that can be assigned to a view.  This will
     * be between 1 and 0x00FFFFFF, inclusive.
     */
    public static int generateViewId() {
        // Lock-free: retries until compareAndSet claims the current value, so concurrent callers
        // get distinct ids. Values run 1 to 16,777,215, then repeat from 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is built on every call; convertView is not reused.
        RelativeLayout listLayout = new RelativeLayout(m_context);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        listLayout.setLayoutParams(layoutParams);

        // relative sizes
        int baseTextSize        = (int)( 0.02 * m_screenSize.x);
        int titleTextWidth      = (int)(0.85 * m_screenSize.x) - (baseTextSize * 3); // relativeSize without using padding (make the title fill that space)
        int dayTextWidth        = m_screenSize.x - titleTextWidth - (baseTextSize * 2); // what's left
        int exerciseTextWidth  = (int)(0.80 * m_screenSize.x) - (baseTextSize * 3); // relativeSize without using padding (make the exerciseTitle fill that space)

        // the title
        RelativeLayout.LayoutParams tvparams = new RelativeLayout.LayoutParams(titleTextWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvparams.setMargins(baseTextSize * 2, baseTextSize, 0, baseTextSize);
        tvparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AutoResizeTextView textView = new AutoResizeTextView(m_context);
        // The title needs an id so that the first exercise line can be placed BELOW it.
        int titleTextID = generateViewId();
        textView.setId(            titleTextID);
        textView.setLayoutParams(  tvparams);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(     Color.BLACK);
        // The title shrinks between 0.4 and 0.7 of base to fit one line, e.g. 8.4 to 14.7 at base
        // 21.
        textView.setMinTextSize((baseTextSize * 0.4f));
        textView.setMaxTextSize((baseTextSize * 0.7f));
        textView.setMaxLines(1);

        // day number
        RelativeLayout.LayoutParams dayParams = new RelativeLayout.LayoutParams(dayTextWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dayParams.setMargins(0, baseTextSize, baseTextSize * 2, baseTextSize);
        dayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tvparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TextView dayTextView = new TextView(m_context);
        dayTextView.setTextColor(     Color.BLACK);
        dayTextView.setLayoutParams(dayParams);
        dayTextView.setGravity(Gravity.RIGHT);
        // Pixel units make the text follow the screen width, not the user's font scale: 42 px at
        // base 21.
        dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(baseTextSize * 2f));

        // title views
        textView.          setText(super.getItem(position).title);
        // day is an int, so this always reads like "Day 3".
        dayTextView.setText("Day "+String.valueOf(super.getItem(position).day));

        // save
        listLayout.addView(textView); // save
        listLayout.addView(dayTextView); // save



        // Each exercise line is anchored under the one before it, starting with the title.
        int previousTextViewID = titleTextID;

        // list of exercise titles for this workout
        ArrayList<String> exerciseTitleList = new ArrayList<>();
        for (Exercise exercise : super.getItem(position).exercises)
        {
            // Keeps first-seen order and drops repeated titles; contains() on a list makes this
            // quadratic in the number of exercises.
            if (!exerciseTitleList.contains(exercise.title))
            {
                // This exercise is not in the list yet.
                exerciseTitleList.add(exercise.title);
            }
        }

        // add in exercise titles (each on its own line, with no duplicates)
        for(String exerciseTitle : exerciseTitleList)
        {

            tvparams = new RelativeLayout.LayoutParams(exerciseTextWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvparams.setMargins(baseTextSize * 2, 0, 0, (int)(baseTextSize * 0.3f));
            tvparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvparams.addRule(RelativeLayout.BELOW, previousTextViewID);
            TextView exerciseTextView = new TextView(m_context);
            exerciseTextView.setTextColor(     Color.BLACK);
            int textViewID = generateViewId();
            // Fresh ids from generateViewId keep the BELOW chain unambiguous within the row.
            exerciseTextView.setId(            textViewID); // this allows the next item to specify that is should go below this one
            exerciseTextView.setLayoutParams(  tvparams);
            exerciseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(baseTextSize * 2f));
            exerciseTextView.setText(exerciseTitle);
            previousTextViewID = textViewID;

            // save
            listLayout.addView(exerciseTextView);

        }

        return listLayout;
    }

}
