/*
 * Builds each row of the bookmark list in code. Each row is a horizontal container with the
 * bookmark title on the left, in bold when it marks a heading, and its page number on the right.
 * All widths, margins and text sizes come from the screen width passed to the constructor. getView
 * ignores convertView and makes fresh views on every call.
 */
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
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class BookmarkListAdapter extends ArrayAdapter<Bookmark>
{
	Context m_context;
	Point m_screenSize;
	
	// constructor
	public BookmarkListAdapter(Context context, Bookmark[] objects, Point screenSize) 
	{
		// The -1 layout and text ids are never used to inflate anything, because getView below
		// builds every row itself.
		super(context, -1, -1, objects);
		
		// set context and screen size
		m_context = context;
		m_screenSize = screenSize;
	}

	
	// when android is rendering the view for a cell
	@Override 
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// container for both labels
		LinearLayout listLayout = new LinearLayout( m_context);
		// Rows are placed in a list, which expects AbsListView layout params on its children.
		listLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// margin size
		int padding = (int)(m_screenSize.x * 0.02);
		
		// label for bookmark title
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(m_screenSize.x / 100 * 88, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.LEFT);
		// Integer division runs first in the width above. A 1080 px screen gives 1080 / 100 * 88 =
		// 880 px for the title and 120 px for the page number, with padding 21 px and text 42 px.
		layoutparams.setMargins(padding * 2, padding, 0, padding);
		TextView listText = new TextView(m_context);
    	listText.setLayoutParams(layoutparams);
    	listText.setTextColor(Color.BLACK);
    	listText.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * 2);
    	listLayout.addView(listText);
    	listText.setText(super.getItem(position).title);
		if(super.getItem(position).heading)
			listText.setTypeface(null, Typeface.BOLD);
		else
			listText.setTypeface(null, Typeface.NORMAL);
		
		// label for page number
		layoutparams = new LinearLayout.LayoutParams(m_screenSize.x / 100 * 12, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
		layoutparams.setMargins(0, padding, padding, padding);
		TextView pagenumberText = new TextView(m_context);
		pagenumberText.setLayoutParams(layoutparams);
    	pagenumberText.setTextColor(Color.BLACK);
		pagenumberText.setGravity(Gravity.RIGHT);
		pagenumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * 2);
		listLayout.addView(pagenumberText);
    	// The int is joined to a string first, because setText with a plain int would look up a
    	// string resource.
    	pagenumberText.setText(""+super.getItem(position).page_number);
		pagenumberText.setTypeface(null, Typeface.NORMAL);
    	
    	return listLayout;
	}


}
