/*
 * Overlay that shows the first page of a PDF above an activity's existing content, without
 * starting a new activity. Init adds a transparent layer to the content view holding a white
 * container with a top bar, a back button and an image, then renders the page into the image.
 * Tapping back slides the container off to the right over 300 ms. When the slide ends, the overlay
 * is removed from the content view.
 */
package com.talrovan.zenlelia.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrovan.zenlelia.utils.Debug;

import java.io.File;

public class PdfScreen {

  ViewGroup m_rootView;
  Activity m_activity;
  String m_url;
  FrameLayout m_rootLayout;
  FrameLayout m_containerLayout;
  ImageView m_imageView;
  ImageView m_backButton;

  /**
   * Returning true consumes every touch event the back button receives.
   */
  View.OnTouchListener m_backListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch ( View v, MotionEvent event )
    {
      Debug.Log("Back Touched");
      // One slide-out per tap: the press starts it, the move and release do not restart it.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        DestoryPdfScreen();
      }
      return true;
    }
  };

  /**
   * Sizes come from the content view's current width and height, so the view must already be laid
   * out; before layout both are 0, and the bar and button get no size.
   */
  public void Init(final Activity activity, final String filePath) {
    Debug.Log("Init WebView");

    m_activity = activity;
    // Added as the last child of the content frame, the overlay draws above everything already
    // there.
    m_rootView = (ViewGroup) m_activity.getWindow().getDecorView().findViewById(android.R.id.content);
    m_rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    Debug.Log("RootView.size: " + m_rootView.getWidth() + " " + m_rootView.getHeight());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);

    m_rootLayout = new FrameLayout(m_activity);
    m_rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    m_rootLayout.setVisibility( FrameLayout.VISIBLE );
    m_rootLayout.setBackgroundColor(Color.TRANSPARENT);
    m_rootView.addView(m_rootLayout, layoutParams);

    m_containerLayout = new FrameLayout(m_activity);
    m_containerLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    m_containerLayout.setBackgroundColor(Color.WHITE);
    m_containerLayout.setVisibility(FrameLayout.VISIBLE);
    m_rootLayout.addView(m_containerLayout, layoutParams);

    // top bar

    int navHeight = (int) (m_rootView.getHeight() * 0.08f);
    // Bar height is 8% of the content view's height, e.g. 1920 px gives 153 px; the button below
    // is 20% of its width with a 3% left margin.
    FrameLayout.LayoutParams navparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navHeight);

    FrameLayout navBar = new FrameLayout(m_activity);
    navBar.setBackgroundResource(drawable("pluginmenubar"));
    m_containerLayout.addView(navBar, navparams);

    FrameLayout.LayoutParams backparams = new FrameLayout.LayoutParams (
        (int)(m_rootView.getWidth() * 0.2f), ViewGroup.LayoutParams.MATCH_PARENT);
    backparams.setMargins((int)(m_rootView.getWidth() * 0.03f), navHeight / 5, 0, navHeight / 5);
    m_backButton = new ImageView(m_activity);
    m_backButton.setScaleType ( ImageView.ScaleType.FIT_START );
    m_backButton.setImageResource ( drawable ( "pluginback" ));
    m_backButton.setOnTouchListener(m_backListener);
    navBar.addView(m_backButton, backparams);

    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    // The top margin places the page image just below the bar.
    imageParams.setMargins( 0, navHeight, 0, 0 );

    m_imageView = new ImageView(activity);
    m_imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    m_containerLayout.addView(m_imageView, imageParams);

    // Rendering runs synchronously inside Init.
    genPDF(activity, filePath);
  }

  /**
   * Looks up a drawable by name in the activity's package; getIdentifier returns 0 when no such
   * resource exists.
   */
  int drawable(String name) {
    return m_activity.getResources().getIdentifier(name, "drawable", m_activity.getPackageName());
  }

  void genPDF(Context context, String filePath) {

    try {
      File file = new File(filePath);
      Log.i("Unity", file.getAbsolutePath() + " exists " + file.exists());
      ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
      // Only the first page is rendered, at the page's native size.
      int position = 0;
      if(pdfRenderer != null && position < pdfRenderer.getPageCount()) {
        PdfRenderer.Page rendererPage = pdfRenderer.openPage(position);
        // Native size means one pixel per page unit: a 612 by 792 page gives a 612 by 792 bitmap,
        // which the ImageView then scales with its default fit-center.
        Bitmap bitmap = Bitmap.createBitmap(rendererPage.getWidth(),rendererPage.getHeight(),Bitmap.Config.ARGB_8888);
        rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        rendererPage.close();
        m_imageView.setImageBitmap(bitmap);
        Log.i("Unity", "wh: " + bitmap.getWidth() + " x " + bitmap.getHeight());
      }
      // The bitmap holds the page now, so the renderer and its file are released.
      pdfRenderer.close();
      fileDescriptor.close();
    }
    catch (Exception e) {
      // Any failure is only logged, leaving the image empty.
      Log.d("Unity", "Cant Read File " + filePath + " : " + e.getMessage());
    }
  }

  public void DestoryPdfScreen() {
    Debug.Log("DestoryPdfScreen");
    // Slides the container right by the full content width over 300 ms; fill-after keeps it
    // off-screen until DestoryAll removes it.
    TranslateAnimation anim = new TranslateAnimation(
        0, m_rootView.getWidth(),
        0, 0);
    anim.setDuration(300);
    anim.setFillAfter(true);
    anim.setAnimationListener ( new Animation.AnimationListener () {

      @Override
      public void onAnimationEnd ( Animation animation ) {
        // Removal happens only after the slide has finished.
        DestoryAll();
      }

      @Override
      public void onAnimationRepeat ( Animation animation ) {
      }

      @Override
      public void onAnimationStart ( Animation animation ) {
      }
    });
    m_containerLayout.startAnimation(anim);
  }

  public void DestoryAll() {
    Debug.Log("Destory");
    // The fields are nulled afterward, so a second call does nothing; Init can build the overlay
    // again.
    if(m_rootLayout != null) {

      m_containerLayout.removeAllViews();
      m_rootLayout.removeAllViews();

      m_rootView.removeView(m_rootLayout);
      m_backButton.setOnClickListener(null);
      m_backButton = null;

      m_containerLayout = null;
      m_rootLayout = null;
    }
  }
}
