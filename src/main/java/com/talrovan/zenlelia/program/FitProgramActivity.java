package com.talrovan.zenlelia.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovan.zenlelia.Plugin;
import com.talrovan.zenlelia.pdf.IPdfDelegate;
import com.talrovan.zenlelia.pdf.PdfPageLink;
import com.talrovan.zenlelia.pdf.PdfPagerAdapter;
import com.talrovan.zenlelia.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Shows one unpacked program: top bar with back button, a content container, and a bottom tab bar
 * built from sections. Receives pdf link taps as IPdfDelegate.
 */
@SuppressLint("NewApi")
public class FitProgramActivity extends Activity implements IPdfDelegate
{
	public static final String FILENAME_PARAM = "PdfActivity.FileName";
	public static final int ActivityRequestCode = 1000;
	
	FrameLayout m_rootLayout;
	// zip file of the program, kept for saved state
	String m_fileName;
	// root folder for program
	File m_rootProgramDirectory;
	// loaded program data
	ProgramData m_programData;
	Context m_context;
	// layout element to hold content based on tab selected
	FrameLayout m_containerLayout;
	// identifier and type of the current section and of the section to show after a workout
	String m_currentIdentifier = "";
	String m_currentType = "";
	/**
	 * Set in startWorkoutActivity and read in onActivityResult once a workout completes.
	 */
	String m_nextIdentifier = "";
	String m_nextType = "";
	// last viewed pdf page index per page range
	HashMap<String, Integer> m_previousPdfIndexes = new HashMap<String, Integer>();
	TextView m_requireUpdateLabel;
	
	// webview for hyperlinks
	WebView m_webview;
	private WebViewClient m_webViewClient = new WebViewClient()
    {
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d("Unity", "Load url error " + failingUrl);
        }

        // called when user clicks hyperlink in webview
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	Log.d("Unity", "Load url " + url);
        	
        	// decode url
        	try{
	        	// Decoding turns percent-encoded braces back into json that the check below can
	        	// find.
	        	String result = URLDecoder.decode(url, "UTF-8");  
	        	
	        	// try to parse json from url
	        	if(result.contains("{") && result.contains("}"))
	        	{
		        	int from = result.indexOf("{");
		        	int length = result.length();
		        	
		        	// Keeps everything from the first brace to the end; text before it is dropped.
		        	String jsonString = result.substring(from, length);
		        	Log.d("Unity", "jsonString " + jsonString);
		        	HyperLink hyperLink = HyperLink.fromJson(jsonString);
		        	
		        	// if we can parse then go to data
		        	if (hyperLink != null)
		        		setSelectedSection(hyperLink.link_identifier, hyperLink.link_type);
	        	}
	        	// special case for facebook
	        	else if (url.startsWith("fb"))
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/example/"));
					startActivity(browserIntent); 
				}
	        	// else load url
	        	else
	        	{
	        		view.loadUrl(url);
	        	}
        	}
        	catch(UnsupportedEncodingException e)
        	{
        		e.printStackTrace();
        		view.loadUrl(url);
        	}
            // Returning true stops the WebView's own loading; each branch above handles navigation
            // itself.
            return true;
        }
    };
    
    // list view to display workouts in program
    ListView m_workoutListView;
    AdapterView.OnItemClickListener m_workoutSelectListener = new AdapterView.OnItemClickListener() 
    {
    	// on workout click
    	// - set selected workout for activity
    	// - start workout activity
    	@Override
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    	{
    		// Clearing choices keeps the tapped row from staying highlighted after the workout
    		// returns.
    		m_workoutListView.clearChoices();
    		((WorkoutListAdapter)m_workoutListView.getAdapter()).notifyDataSetChanged();
    		m_workoutListView.requestLayout();
    		
    		// Position indexes the workout list in the order it was handed to the adapter.
    		Workout workout = m_programData.workout.get(position);
    		Log.d("Unity", "workout pos: " + position + " " + workout.title); 
    		
    		startWorkoutActivity(workout);
    	}
		
	};
	
	// activity pdf viewer 
	PdfPagerAdapter m_pdfPagerAdapter;
	ViewPager m_viewPager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_context = this;
		
		// load program data
		String filename = getFileName(savedInstanceState);
		m_fileName = filename;
		// Must run before initLayout, which reads m_programData; on failure it stays null and the
		// activity closes, as there is nothing to show.
		setProgramData(filename);
		if(m_programData == null)
		{
			finish();
			return;
		}
		
		// init layout
		initLayout();
		
		// show startup start
		setSelectedSection(m_programData.startup.link_identifier, m_programData.startup.link_type);
	}
	
	// when the workout activity returns go to the completion section
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Unity", "onActivityResult");		
		// requestCode and resultCode are not checked; only the static flag decides, and videos
		// start with the same request code, so the flag is cleared once acted on.
		if(WorkoutActivity.workoutCompleted)
		{
			WorkoutActivity.workoutCompleted = false;
			setSelectedSection(m_nextIdentifier, m_nextType);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(FILENAME_PARAM, m_fileName);
	}

	// get filename from intent
	String getFileName(Bundle savedInstanceState)
	{
		String filename = null;
		if (savedInstanceState == null) 
		{
            Bundle extras = getIntent().getExtras();
            if(extras != null) 
            	filename = extras.getString(FILENAME_PARAM);
        } 
        else 
        {
        	// On recreation the name comes from saved state instead of the intent.
        	filename = (String) savedInstanceState.getSerializable(FILENAME_PARAM);
        }
		
		return filename;
	}
	
	// open zip file and load json
	void setProgramData(String filename)
	{
		try
		{
			// open zip file
			File zip = new File(filename);
			Log.d("Unity", "zip " + zip.getAbsolutePath() + " exists " + zip.exists());
			
			// unpack zip
			File workingDirectory = new File(zip.getParent());
			Log.d("Unity", "workingDirectory " + workingDirectory.getAbsolutePath() + " exists " + workingDirectory.exists());
			
			// Unpacks into the zip's own folder; the returned file is the program json.
			File file = Utils.unpackZip(zip, workingDirectory);
			
			// store root program directory for loading webpages and videos
			m_rootProgramDirectory = file.getParentFile();
			Log.d("Unity", "success " + file.exists() + file.toString());
		
			// load json
			String json = Utils.getFileContents(file);
			
			m_programData = ProgramData.fromJson(json);
			Log.d("Unity", m_programData.pdf_document);
			
		}
		catch(Exception e)
		{
			// Any failure is only logged.
			e.printStackTrace();
		}		
	}
	
	// set up layout for activity
	void initLayout()
	{
		// get device screen size
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new  Point();
		display.getSize(size);
		int tab_count = m_programData.sections.size();
		
		// tab bar height and container for pages height
		int tabbarheight = (int) (size.y * 0.08f);
		int navheight = (int) (size.y * 0.08f);
		// Example: a 1920 px tall screen gives 153 px for each bar and 1614 px for content.
		int containerheight = size.y - tabbarheight - navheight;
		
		// set to match parent
		FrameLayout.LayoutParams matchparentparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		// background for whole activity
		m_rootLayout = new FrameLayout(this);
		m_rootLayout.setVisibility(View.VISIBLE);
		m_rootLayout.setBackgroundColor(Color.WHITE);
		setContentView(m_rootLayout);
		
		// add navigation bar to the top
		FrameLayout nav = new FrameLayout(this);
		nav.setBackgroundDrawable(Plugin.Instance().drawable(this, "pluginmenubar"));
		FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navheight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		m_rootLayout.addView(nav, navParams);
		
		// back button
		FrameLayout.LayoutParams backparams = new FrameLayout.LayoutParams((int)(0.2f * size.x), FrameLayout.LayoutParams.MATCH_PARENT);
		// Top and bottom margins of a fifth of the bar height inset the back image.
		backparams.setMargins((int)(0.03f*size.x), navheight/5, 0, navheight/5);
		ImageView back = new ImageView(this);
		back.setScaleType(ImageView.ScaleType.FIT_START);
		back.setImageDrawable(Plugin.Instance().drawable(this, "pluginback"));
		back.setOnTouchListener(m_backListener);	
		nav.addView(back, backparams);
		
		// background for container for page content
		m_containerLayout = new FrameLayout(this);
		m_containerLayout.setBackgroundColor(Color.WHITE);
		m_containerLayout.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams pageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerheight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// The top margin puts the container just below the nav bar; its height already leaves room
		// for both bars.
		pageLayoutParams.setMargins(0, navheight, 0, 0);
		m_rootLayout.addView(m_containerLayout, pageLayoutParams);
			
		// tab bar at bottom
		LinearLayout tabbar = new LinearLayout(this);
		tabbar.setBackgroundColor(Color.WHITE);
		tabbar.setOrientation(LinearLayout.HORIZONTAL);
		m_rootLayout.addView(tabbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabbarheight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));	
		
		// for each program section
		for(final Section section : m_programData.sections)
		{
			Log.d("Unity", "section " + section.title);
			
			// calculating width for each button in tab bar
			int button_width = (int) ((float)size.x / tab_count);
			
			// button layout
			LinearLayout button = new LinearLayout(this);
			button.setBackgroundColor(Color.WHITE);
			button.setOrientation(LinearLayout.VERTICAL);
			button.setLayoutParams(new FrameLayout.LayoutParams(button_width, FrameLayout.LayoutParams.MATCH_PARENT));
			tabbar.addView(button);
	
			// button image
	    	ImageView image = new ImageView(this);
	    	image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	
	    	// load icon bitmap from program folder
	    	String imagepath = m_rootProgramDirectory.getAbsolutePath() + "/" + section.icon;
	    	image.setImageBitmap(BitmapFactory.decodeFile(imagepath));
	    	
	    	// image layout
	    	LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , (int)(tabbarheight * 0.4));
	    	// Icon is 40% of the bar height below a 10% top margin; the label reuses these params.
	    	imageLayout.setMargins(0, (int)(tabbarheight * 0.1), 0, 0);
	    	image.setLayoutParams(imageLayout);
	    	button.addView(image);
	    	
	    	// button label
	    	TextView label = new TextView(this);
	    	label.setText(section.title);
	    	label.setTextColor(Color.parseColor("#333333"));
	    	// 30% of the bar height: a 153 px bar gives 45 px text.
	    	label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (tabbarheight*30/100));
	    	label.setGravity(Gravity.CENTER);
	    	label.setLayoutParams(imageLayout);
	    	button.addView(label);
	    	
	    	// identifier and type to open when button is clicked
	    	final String linkIdentifier = section.link_identifier;
	    	final String linkType = section.link_type;
	    	
	    	// button click listener
	    	button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					setSelectedSection(linkIdentifier, linkType);
				}
			});
	    	
	    	// keep instace of button
	    	section.tab = button;
		}
		
		// create workout list
    	m_workoutListView = new ListView(this);
    	m_workoutListView.setSelector(android.R.color.holo_red_light);
    	m_workoutListView.setLayoutParams(matchparentparams);
    	// The array keeps the order of m_programData.workout, which the select listener relies on.
    	m_workoutListView.setAdapter(new WorkoutListAdapter(this, m_programData.workout.toArray(new Workout[0]), size));
    	m_workoutListView.setOnItemClickListener(m_workoutSelectListener);
    	
    	// for each menu item in program data
    	for(final Menu menu : m_programData.menus)
    	{
    		// create bookmark list
    		menu.listView = new ListView(this);
    		menu.listView.setLayoutParams(matchparentparams);
    		menu.listView.setAdapter(new BookmarkListAdapter(this, menu.bookmarks.toArray(new Bookmark[0]), size));
    		menu.listView.setSelector(android.R.color.holo_red_light);
    		menu.listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// go to the specified back page for the selected menu item
					setSelectedSection(menu.link_identifier, menu.link_type);

					// setSelectedSection above has already given the pager this range, so the
					// bookmark page is looked up within it; indexOf returns -1 when the page is
					// not in the range.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						// go to the page in pdf that is the same as menu selection 
						Integer pageNumberBookmark = menu.bookmarks.get(position).page_number;
						PageRange pageRange = (PageRange) m_programData.getItem(menu.link_identifier, menu.link_type);
						
						int pdfShowPageIndex = pageRange.pages.indexOf(pageNumberBookmark);
						
						m_viewPager.setCurrentItem(pdfShowPageIndex);
					}
			     }
            });
    		}
    	
    	// webview for hyperlinks
    	m_webview = new WebView(this);
    	m_webview.setBackgroundColor(Color.WHITE);
    	m_webview.setLayoutParams(matchparentparams);
    	m_webview.setWebViewClient(m_webViewClient);
    	m_webview.getSettings().setJavaScriptEnabled(true);
    	    	
    	// label to ask user to update to lollipop
    	m_requireUpdateLabel = new TextView(this);
    	m_requireUpdateLabel.setText("Android 5.0 or above required.\nPlease update to the latest Android version.");
    	// No unit given, so this is sp: 1080 px wide gives 16.2.
    	m_requireUpdateLabel.setTextSize(size.x * 0.015f);
    	m_requireUpdateLabel.setGravity(Gravity.CENTER);
    	m_requireUpdateLabel.setLayoutParams(matchparentparams);
    	
    	// view is only supported by lollipop
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
    		addPdfViewer();
    	}
    	
	}
	
	// set selected tab and load content
	void setSelectedSection(String identifier, String type)
	{
		Log.d("Unity", "setSection "  + identifier + " " + type);

		// Reselecting the current section does nothing, except webpages, which always reload, and
		// videos and single workouts, which open their activity again. As they open another
		// activity, the container keeps its content for them.
		if(!m_currentIdentifier.equals(identifier) || !m_currentType.equals(type) || type.equals(DataType.Webpage)
				|| type.equals(DataType.Video) || type.equals(DataType.Workout))
		{
			m_currentIdentifier = identifier;
			m_currentType = type;
			
			// get data from program.json for type and identifier
			Object item = m_programData.getItem(identifier, type);

			// reset colour of all tabs
			for(Section section : m_programData.sections)
			{
				// determine if section should be selected
				boolean selected = section.link_identifier.equals(identifier) && section.link_type.equals(type);
				
				// set selected or deselected colour
				section.tab.setBackgroundColor(selected?Color.parseColor("#F0F0F0"):Color.WHITE);
			}
			// remove wrapper so we can add new content
			if(!type.equals(DataType.Video) && !type.equals(DataType.Workout))
				m_containerLayout.removeAllViews();
			
			// special case special workout identifer for all workouts view
			if(type.equals(DataType.Workout) && identifier.equals(type))
			{
				// load workout list view
				m_containerLayout.removeAllViews();
				// Type and identifier both "workout" means the full list, not one workout.
				m_containerLayout.addView(m_workoutListView);
			}
			// single workout link
			else if(type.equals(DataType.Workout))
			{
				// start workout activity
				startWorkoutActivity((Workout) item);
			}
			// menu link
			else if(type.equals(DataType.Menu))
			{
				// load list view to display bookmarks and page numbers
				m_containerLayout.addView(((Menu)item).listView);
			}
			// pdf link
			else if(type.equals(DataType.PageRange) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// a range chosen before the delayed viewer setup, such as the startup one, is shown
				// when the viewer is made
				if(m_pdfPagerAdapter == null)
					return;

				// if we were just viewing another pdf page range
				if(m_pdfPagerAdapter.getPageRangeIdentifier() != null)
				{
					// store the page index in a dictionary
					m_previousPdfIndexes.put(m_pdfPagerAdapter.getPageRangeIdentifier(), m_viewPager.getCurrentItem());
				}
				
				// set the adapter to display right page range
				m_pdfPagerAdapter.setPageRange(((PageRange) item).identifier, ((PageRange) item).pages);
				
				// set the view pager adapter again
				m_viewPager.setAdapter(m_pdfPagerAdapter);
			
				// if we have a location for the new pdf page range 
				if(m_previousPdfIndexes.containsKey(((PageRange) item).identifier))
				{
					// set that index
					m_viewPager.setCurrentItem(m_previousPdfIndexes.get(((PageRange) item).identifier));
				}

				// The leaving range's index is saved before setPageRange replaces it; setAdapter
				// again makes the pager rebuild, and the saved index is set only after that.
				m_containerLayout.addView(m_viewPager);
			}
			else if(type.equals(DataType.PageRange))
			{
				m_containerLayout.addView(m_requireUpdateLabel);
			}
			// webpage hyperlink
			else if(type.equals(DataType.Webpage))
			{
				// open webpage
				Webpage webpage = (Webpage) item;
				m_containerLayout.addView(m_webview);
				
				String url;
				// Local paths resolve under the unpacked program folder.
				if(webpage.is_local)
					url = "file:///" + m_rootProgramDirectory + "/" + webpage.path;
				else
					url = webpage.path;
				
				m_webview.loadUrl(url);
			}
			
			// video hyperlink
			else if(type.equals(DataType.Video))
			{
				// get video
				Video video = (Video) item;
				
				// get url
				String url;
				if(video.is_local)
					url = "file:///" + m_rootProgramDirectory + "/" + video.path;
				else
					url = video.path;
				
				// Played in a separate activity; its return also goes through onActivityResult.
				Intent intent = new Intent(this, VideoActivity.class);
				intent.putExtra(VideoActivity.URL_PARAM, url);
				startActivityForResult(intent, ActivityRequestCode);
			}
		}
	}
	
	// add pdf viewer to activity
	// only on lollipop (android 5.0 and above)
	void addPdfViewer()
	{
		// get pdf file path
		final String filePath = m_rootProgramDirectory + "/" + m_programData.pdf_document;
		final FitProgramActivity activity = this;
		
		// Posting on the UI thread binds the Handler to the main looper.
		this.runOnUiThread(new Runnable() 
	    {
	         public void run() 
	         {
	        	 // create the pdf viewer after a short delay
	    		 Handler handler = new Handler();
	    		 // m_pdfPagerAdapter and m_viewPager stay null until this runs one second later.
	    		 handler.postDelayed(new Runnable() 
	    		 {
	    	         public void run() 
	    	         {
						// an activity left within the delay makes no viewer, so none is left open
						if(isDestroyed())
							return;
						// init view page
						m_pdfPagerAdapter = new PdfPagerAdapter(activity, filePath, activity);
						// view pager to snap between pdf pages
						m_viewPager = new ViewPager(activity);
						m_viewPager.setAdapter(m_pdfPagerAdapter);
						m_viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						// show the page range chosen while the viewer was missing
						if(m_currentType.equals(DataType.PageRange))
						{
							String identifier = m_currentIdentifier;
							m_currentIdentifier = "";
							setSelectedSection(identifier, DataType.PageRange);
						}
	    	         }
	         }, 1000);
	         }
	     });
	}

	// back button click action
	View.OnTouchListener m_backListener = new View.OnTouchListener() 
	{
		public boolean onTouch(View view, MotionEvent event)
		{
			// close activity on the press only, not again on the move and release of one tap
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				((Activity)m_context).onBackPressed();
			return true;
		}
	};
	
	// start workout activity with json parameter
	void startWorkoutActivity(Workout workout)
	{
		// store completion action for current workout
		m_nextIdentifier = workout.completion_link_identifier;
		m_nextType = workout.completion_link_type;
		
		// start activity for resul to view workout results
		Intent intent = new Intent(this, WorkoutActivity.class);
		// CLEAR_TOP removes activities above an existing WorkoutActivity instead of stacking
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The workout travels as json and always starts at exercise 0.
		intent.putExtra(WorkoutActivity.WORKOUT_PARAM, workout.toJson());
		intent.putExtra(WorkoutActivity.INDEX_PARAM, 0);
		this.startActivityForResult(intent, ActivityRequestCode);
	}
	
	// handle link clicks inside the pdf
	@Override
	public void linkExecuted(PdfPageLink link)
	{
		// if this link should go to another page in the current pdf
		if(link.isPageLink && m_viewPager!=null)
		{
			Log.d("annotation", "gotoPage: " + link.pageIndex + " set");
			// The pager shows a page range, so its positions index the range's 1-based page list.
			m_viewPager.setCurrentItem(m_pdfPagerAdapter.m_pagesIndexes.indexOf(link.pageIndex + 1));
		}
		else
		{
			// parse json link and set section
			Log.d("annotation", "uri: " + link.uri);
			HyperLink hyperLink = HyperLink.fromJson(link.uri);
			if(hyperLink != null)
				setSelectedSection(hyperLink.link_identifier, hyperLink.link_type);
		}
	}
	
	// cleanup pdf viewer 
	@Override
	public void onDestroy()
	{
		// The pdf adapter is null if the delayed setup never ran.
		if(m_pdfPagerAdapter!=null)
			m_pdfPagerAdapter.cleanUp();
		super.onDestroy();
	}
}
