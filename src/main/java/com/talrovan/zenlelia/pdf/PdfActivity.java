/*
 * Full-screen viewer activity for one PDF file. The file's path arrives as an intent extra, or
 * from the saved state after the activity is recreated. onCreate stores the path and builds a
 * white container with a top bar holding a back button, and a Loading label beneath it. On Android
 * 5.0 and later a ViewPager backed by PdfPagerAdapter is added one second later and the label is
 * removed; earlier versions keep a notice instead. onDestroy releases the adapter's renderer and
 * file if the pager was built.
 */
package com.talrovan.zenlelia.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovan.zenlelia.Plugin;
import com.talrovan.zenlelia.utils.Debug;

public class PdfActivity extends Activity {

  /**
   * Key used both for the intent extra and for the saved-instance bundle, so the path survives
   * recreation.
   */
  public static final String FILENAME_PARAM = "PdfActivity.FileName";

  FrameLayout m_rootLayout;
  FrameLayout m_containerLayout;
  PdfPagerAdapter m_pdfPagerAdapter;
  Context m_context;
  /**
   * Path being shown, written to the saved state; it may be null when the intent carried no
   * extras.
   */
  String m_fileName;

  /**
   * Hands the back button to the activity's own back handling, so it behaves like the system back
   * key, once per tap, on the press. Returning true consumes every touch event the button
   * receives.
   */
  View.OnTouchListener m_backListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch ( View v, MotionEvent event )
    {
      Debug.Log("Back Touched");
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        ((Activity) m_context).onBackPressed();
      }
      return true;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    m_context = this;

    // get file name to view from intent data
    String fileName = null;

    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      if (extras == null) {
        fileName = null;
      }
      else {
        fileName = extras.getString(FILENAME_PARAM);
      }
    }
    else {
      // Reads back the String stored by onSaveInstanceState; getSerializable returns it because
      // String is Serializable.
      fileName = (String) savedInstanceState.getSerializable(FILENAME_PARAM);
    }

    m_fileName = fileName;
    // A null path still reaches the adapter, whose constructor catches the failure, so the pager
    // then shows no pages.
    initLayout(fileName);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(FILENAME_PARAM, m_fileName);
  }

  @Override
  public void onDestroy() {
    // The adapter exists only once the delayed viewer step has run, so a quick exit finds it null.
    if(m_pdfPagerAdapter != null) {
      m_pdfPagerAdapter.cleanUp();
    }
    super.onDestroy();
  }

  void initLayout(final String filePath) {
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);

    m_rootLayout = new FrameLayout(this);
    m_rootLayout.setVisibility( FrameLayout.VISIBLE );
    m_rootLayout.setBackgroundColor(Color.TRANSPARENT);
    setContentView(m_rootLayout);

    m_containerLayout = new FrameLayout(this);
    m_containerLayout.setBackgroundColor(Color.WHITE);
    m_containerLayout.setVisibility(FrameLayout.VISIBLE);
    m_rootLayout.addView(m_containerLayout, layoutParams);

    // top bar
    Display display = getWindowManager().getDefaultDisplay();
    android.graphics.Point size = new android.graphics.Point();
    display.getSize(size);

    // Bar height is 8% of the display height, e.g. 1920 px tall gives 153 px.
    int navHeight = (int) (size.y * 0.08f);
    FrameLayout.LayoutParams navparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navHeight);

    FrameLayout navBar = new FrameLayout(this);
    navBar.setBackgroundDrawable(Plugin.Instance().drawable(this, "pluginmenubar"));
    m_containerLayout.addView(navBar, navparams);

    // The button is a fifth of the display width, with a 3% left margin and a fifth of the bar
    // height above and below: 1080 px wide with a 153 px bar gives 216, 32 and 30 px.
    FrameLayout.LayoutParams backparams = new FrameLayout.LayoutParams ((int)(size.x * 0.2f), ViewGroup.LayoutParams.MATCH_PARENT);
    backparams.setMargins ((int)(size.x * 0.03f), navHeight / 5, 0, navHeight / 5);
    ImageView backButton = new ImageView(this);
    backButton.setScaleType ( ImageView.ScaleType.FIT_START );
    backButton.setImageDrawable (Plugin.Instance().drawable(this, "pluginback"));
    backButton.setOnTouchListener(m_backListener);
    navBar.addView(backButton, backparams);

    FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    // The top margin places the label, and later the pager, just below the bar.
    itemParams.setMargins( 0, navHeight, 0, 0 );

    TextView label = new TextView(this);
    label.setText("Loading...");
    label.setTextSize(size.x * 0.015f);
    label.setGravity(Gravity.CENTER);
    m_containerLayout.addView(label, itemParams);

    // PdfRenderer needs API level 21, so older systems get only the text.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      addPdfViewer(filePath, itemParams, label);
    }
    else {
      Log.d("Unity", "Sdk level: " + Build.VERSION.SDK_INT);
      label.setText("Android 5.0 or above required.\nPlease update to the latest Android version");
    }
  }

  void addPdfViewer(final String filePath, final FrameLayout.LayoutParams itemParams, final TextView label) {
    final PdfActivity activity = this;
    runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        // The pager is built on the UI thread one second later, after the Loading label is already
        // in place.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

          public void run() {
            // If the activity was destroyed during the delay, nothing is built, so no renderer is
            // opened after onDestroy ran its cleanup.
            if (isDestroyed()) {
              return;
            }
            // The two-argument constructor parses no links, so pages here are plain images.
            m_pdfPagerAdapter = new PdfPagerAdapter(activity, filePath);
            ViewPager viewPager = new ViewPager(activity);
            viewPager.setAdapter(m_pdfPagerAdapter);
            m_containerLayout.addView(viewPager, itemParams);

            // remove label
            ViewGroup vg = (ViewGroup) label.getParent();
            // The label was added first and sits under the pager; it is taken out once the pager
            // is in place.
            vg.removeView(label);
          }

        }, 1000);
      }
    });
  }
}
