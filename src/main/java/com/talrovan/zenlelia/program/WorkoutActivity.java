/*
 * Shows one exercise of a workout: the workout arrives as a JSON string in the intent extras or in
 * restored state, and the whole screen is built in code, sized from the display. Pressing the big
 * button starts a chain of animations that share m_setIndex, m_canPressButton, m_showCountdown,
 * m_progressAnimation, m_counter and m_ringDrawable. The button shrinks, then runs either a timed
 * set with a countdown ring or an expand-and-fade into a short ring. A rest countdown follows, and
 * then a flip back to a Done button. When the set index reaches the exercise's set count, the
 * activity waits two seconds. It then either launches itself for the next exercise index or
 * finishes with workoutCompleted set. Back steps to the previous index the same way.
 */
package com.talrovan.zenlelia.program;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrovan.zenlelia.Plugin;

public class WorkoutActivity extends Activity {

    /**
     * Static, so its value outlives this instance. It is set to true after the last exercise
     * finishes and to false when backing out of the first exercise.
     */
    public static boolean workoutCompleted = false;
    /**
     * The same two keys serve as intent extras when launching the next or previous exercise and as
     * keys in the saved instance state.
     */
    public static final String WORKOUT_PARAM = "WorkoutActivity.Workout";
    public static final String INDEX_PARAM = "WorkoutActivity.ExerciseIndex";

    /**
     * m_workout and m_exercise are decoded from m_workoutJson. The raw string is kept so it can be
     * handed on unchanged to neighbouring exercises and saved on rotation.
     */
    Workout m_workout;
    Exercise m_exercise;
    String m_workoutJson;
    int m_exerciseIndex;

    /**
     * Counts the sets already done and is compared with m_exercise.sets to end the exercise. It
     * also indexes the times and instruction lists, which fall back to their last entry once the
     * index passes their size.
     */
    int m_setIndex = 0;

    boolean m_canPressButton = true;
    /**
     * False until the first set is done. It decides whether the ring after the expand is a 1.5
     * second filler or a rest countdown, and whether the "Well Done" text is shown.
     */
    boolean m_showCountdown = false;

    /**
     * Both sizes are kept from initLayout so startRotateAnimation can resize the button area when
     * a new instruction changes the height of the tips text.
     */
    int m_maxButtonSize;
    int m_buttonContainerSize;

    /**
     * The current timed-set or ring AnimatorSet. It is held so the skip button can end it early
     * and onDestroy can cancel it.
     */
    AnimatorSet m_progressAnimation;
    CircularProgressDrawable m_ringDrawable;

    Drawable m_doneDrawable;
    Drawable m_beginDrawable;

    FrameLayout m_rootLayout;
    FrameLayout m_videoLayout;
    FrameLayout m_buttonView;

    ImageView m_bigButton;
    ImageView m_playButton;
    TextView m_countDownLeft;
    TextView m_countDownRight;
    TextView m_countDownCenter;
    TextView m_skipButton;
    TextView m_tipsText;

    CustomVideoView m_video;

    /**
     * The timer behind the minute and second texts. It runs beside m_progressAnimation rather than
     * driving it, so skip and onDestroy stop both.
     */
    ButtonCountDown m_counter;

    RelativeLayout m_containerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setExercise has to run before initLayout, because the layout reads m_exercise for the
        // title, video, info circles and tips.
        setExercise(savedInstanceState);
        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WORKOUT_PARAM, m_workoutJson);
        outState.putInt(INDEX_PARAM, m_exerciseIndex);
    }

    @Override
    protected void onDestroy() {
        // A rest or timed set still running must not go on to another exercise once this one is
        // gone. Its listener is dropped first, as cancel() also ends the animation.
        if (m_progressAnimation != null) {
            m_progressAnimation.removeAllListeners();
            m_progressAnimation.cancel();
        }
        if (m_counter != null) m_counter.cancel();
        super.onDestroy();
    }

    /**
     * A fresh start reads the extras, and a re-creation reads the saved bundle. When the extras
     * lack the index, getInt gives 0. An index outside the exercise list makes List.get throw
     * IndexOutOfBoundsException.
     */
    void setExercise(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                m_workoutJson = extras.getString(WORKOUT_PARAM);
                m_exerciseIndex = extras.getInt(INDEX_PARAM);
            }
        } else {
            // The value was stored with putString. String is Serializable, so getSerializable
            // returns it and the cast holds.
            m_workoutJson = (String) savedInstanceState.getSerializable(WORKOUT_PARAM);
            m_exerciseIndex = savedInstanceState.getInt(INDEX_PARAM);
        }

        m_workout = Workout.fromJson(m_workoutJson);
        m_exercise = m_workout.exercises.get(m_exerciseIndex);
    }

    @SuppressLint("NewApi")
    void initLayout() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The screen is a vertical stack of nav bar, 16:9 video, info row and interaction area,
        // and the interaction area gets 92% of what is left. On a 1080x1920 display, nav is 153,
        // info is 213 and video is 607. The interaction area is (1920-153-607-213)*0.92 = 871, and
        // the margin is 19.
        int navHeight = (int) (size.y * 0.08f);
        int infoHeight = (int) (size.y  / 9f);
        int videoHeight = (int) (size.x / 16f * 9f);
        int interactionViewHeight =  (int) ((size.y - navHeight - videoHeight - infoHeight) * 0.92f);
        int verticalMargin = (int) (size.y * 0.01f);
        int infoCircleSize = (int) (infoHeight * 0.58f);
        // The integer division happens before the multiply. With a circle of 123 the text size is
        // 123/10*6 = 72, not 73.8.
        int infoCircleTextSize = infoCircleSize / 10 * 6;
        int titleTextSize = (int) (navHeight * 0.7f);
        int tipsTextSize = interactionViewHeight / 18;

        // The button is capped at 70% of the smaller of the interaction height and the screen
        // width. For the 1080x1920 example that is min(871,1080)*0.7 = 609.
        m_maxButtonSize = (int) (Math.min(interactionViewHeight, size.x) * 0.7f);

        int grayColor = Color.rgb(230,230,230);

        Log.d("Unity", "heights1 navHeight:" + navHeight + " infoHeight:" + infoHeight + " videoHeight:" + videoHeight + " interactionViewHeight:" + interactionViewHeight + " size.y:" + size.y);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Every panel is a direct child of this FrameLayout and is placed by its top margin, not
        // by a vertical layout. Each margin is therefore the sum of the heights of the panels
        // above it.
        m_rootLayout = new FrameLayout(this);
        m_rootLayout.setVisibility(View.VISIBLE);
        m_rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(m_rootLayout);

        FrameLayout navBar = new FrameLayout(this);
        navBar.setBackgroundDrawable(Plugin.Instance().drawable(this, "pluginmenubar"));
        m_rootLayout.addView(navBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navHeight, Gravity.TOP));

        FrameLayout.LayoutParams backparams = new FrameLayout.LayoutParams((int) (size.x * 0.2f), FrameLayout.LayoutParams.MATCH_PARENT);
        backparams.setMargins((int)(size.x * 0.03f), navHeight / 5, 0, navHeight/5);
        ImageView backButton = new ImageView(this);
        backButton.setScaleType(ImageView.ScaleType.FIT_START);
        backButton.setImageDrawable(Plugin.Instance().drawable(this, "pluginback"));
        backButton.setOnClickListener(m_backClickListener);
        navBar.addView(backButton, backparams);

        AutoResizeTextView title = new AutoResizeTextView(this);
        title.setTextColor(Color.GRAY);
        title.setText(m_exercise.title);
        title.setMaxLines(1);
        title.setTextSize(titleTextSize);
        title.setMinTextSize(1.0f);
        title.setMaxTextSize(titleTextSize);
        title.setMinWidth(1);
        title.setMaxWidth((int) (size.x * 0.8f));
        title.setMinHeight(1);
        title.setMaxHeight(titleTextSize);
        title.setGravity(Gravity.CENTER);
        navBar.addView(title, new FrameLayout.LayoutParams(
                (int)(size.x * 0.8f), titleTextSize, Gravity.CENTER));

        Log.d("Unity","vid:" + m_exercise.video_url);

        FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, videoHeight, Gravity.CENTER_HORIZONTAL);
        videoViewParams.setMargins(0, navHeight, 0, 0);
        m_videoLayout = new FrameLayout(this);
        // The video panel stays invisible until the player reports it is prepared, in
        // m_videoPreparedListener.
        m_videoLayout.setVisibility(View.INVISIBLE);
        m_videoLayout.setBackgroundColor(Color.WHITE);
        m_rootLayout.addView(m_videoLayout, videoViewParams);

        m_video = new CustomVideoView(this);
        m_video.setVideoURI(Uri.parse(m_exercise.video_url));
        m_video.setOnPreparedListener(m_videoPreparedListener);
        m_video.setOnTouchListener(m_videoTouchListener);
        m_video.setPlayPauseListener(playPauseListener);
        m_videoLayout.addView(m_video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(
                videoHeight / 3, videoHeight / 3,Gravity.CENTER_HORIZONTAL);
        // The overlay is a third of the video height, and its top margin videoHeight/2 -
        // videoHeight/6 centres it vertically. With a 607 video it is 202 square and starts at
        // 303-101 = 202.
        playButtonParams.setMargins(0, videoHeight/2 - videoHeight/6, 0, 0);
        m_playButton = new ImageView(this);
        m_playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_playButton.setImageDrawable(Plugin.Instance().drawable(this, "pluginplay"));
        m_playButton.setVisibility(View.INVISIBLE);
        m_videoLayout.addView(m_playButton, playButtonParams);

        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, infoHeight, Gravity.TOP);
        infoParams.setMargins(0, navHeight + videoHeight, 0, 0);
        FrameLayout infoView = new FrameLayout(this);
        infoView.setBackgroundColor(grayColor);
        m_rootLayout.addView(infoView, infoParams);

        // One ShapeDrawable instance is the background of all three value circles, so any change
        // to its paint shows on all of them.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.WHITE);
        circle.getPaint().setStyle(Paint.Style.FILL);
        circle.getPaint().setStrokeWidth(1);

        // i = 0 makes the reps circle on the left, i = 1 the sets circle in the centre and i = 2
        // the rest circle on the right. The side circles are centred a fifth of the screen width
        // from their edge.
        for (int i = 0; i < 3; i++) {

            String title_text = "";
            String value_text = "";
            FrameLayout.LayoutParams textParams;
            FrameLayout.LayoutParams textTitleParams;

            if (i == 0) {

                title_text = "REPS";
                value_text = "";
                // A rep count over 100 is shown as the word MAX instead of a number.
                if (m_exercise.reps > 100) value_text = "MAX";
                else value_text += m_exercise.reps;
                textParams = new FrameLayout.LayoutParams(infoCircleSize,infoCircleSize,Gravity.TOP | Gravity.LEFT);
                textParams.setMargins(size.x/5-infoCircleSize/2, verticalMargin, 0, 0);
                textTitleParams = new FrameLayout.LayoutParams(infoCircleSize,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.LEFT);
                textTitleParams.setMargins(size.x/5-infoCircleSize/2, verticalMargin + infoCircleSize, 0, 0);
            }
            else if (i == 2) {

                title_text = "REST";
                value_text = "";
                // Rest seconds become m:ss from one minute up. 75 gives "1:15" and 120 gives
                // "2:00". 45 gives "45". 5 first becomes "05" and is then replaced by "5" on the
                // next line.
                if (m_exercise.rest >= 60) value_text += "" + (m_exercise.rest/60) + ":";
                value_text += String.format("%02d", m_exercise.rest % 60);
                if (m_exercise.rest < 10) value_text = "" + m_exercise.rest;
                textParams = new FrameLayout.LayoutParams(infoCircleSize,infoCircleSize, Gravity.TOP | Gravity.RIGHT);
                textParams.setMargins(0, verticalMargin, size.x/5-infoCircleSize/2, 0);
                textTitleParams = new FrameLayout.LayoutParams(infoCircleSize,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.RIGHT);
                textTitleParams.setMargins(0, verticalMargin + infoCircleSize, size.x/5-infoCircleSize/2, 0);
            }
            else {

                title_text = "SETS";
                value_text = "" + m_exercise.sets;
                textParams = new FrameLayout.LayoutParams(infoCircleSize,infoCircleSize,Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                textParams.setMargins(0, verticalMargin, 0, 0);
                textTitleParams = new FrameLayout.LayoutParams(infoCircleSize,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                textTitleParams.setMargins(0, verticalMargin + infoCircleSize, 0, 0);
            }

            TextView text = new TextView(this);
            text.setTextColor(Color.GRAY);
            float multi = 1;
            // Values longer than two characters, such as "MAX" or "1:15", are drawn at 70% size so
            // they fit inside the circle.
            if (value_text.length() > 2) multi = 0.7f;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(infoCircleTextSize*multi));
            text.setText(value_text);
            text.setBackground(circle);
            text.setGravity(Gravity.CENTER);
            infoView.addView(text, textParams);

            TextView textTitle = new TextView(this);
            textTitle.setTextColor(Color.GRAY);
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(infoCircleTextSize*0.65f));
            textTitle.setText(title_text);
            textTitle.setGravity(Gravity.CENTER);
            infoView.addView(textTitle, textTitleParams);
        }

        FrameLayout interactionView = new FrameLayout(this);
        interactionView.setClipChildren(false);
        FrameLayout.LayoutParams interactionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, interactionViewHeight, Gravity.TOP);
        interactionParams.setMargins(0, navHeight + videoHeight + infoHeight, 0, 0);
        m_rootLayout.addView(interactionView, interactionParams);

        Log.d("Unity", "heights2 navHeight:" + navHeight + " infoHeight:" + infoHeight + " videoHeight:" + videoHeight + " interactionViewHeight:" + interactionViewHeight + " size.y:" + size.y);

        int textWidth = (int)(size.x * 0.9f);
        FrameLayout.LayoutParams tipsParams = new FrameLayout.LayoutParams(
                textWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        tipsParams.setMargins(0,verticalMargin,0,0);
        m_tipsText = new TextView(this);
        m_tipsText.setTextColor(Color.GRAY);
        m_tipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipsTextSize);
        m_tipsText.setText(m_exercise.tips);
        m_tipsText.setGravity(Gravity.CENTER_HORIZONTAL);
        interactionView.addView(m_tipsText, tipsParams);

        // The tips text is measured with an AT_MOST width and an unbounded height to find how many
        // pixels it takes. The button gets what is left of the interaction area.
        int widthMS = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST);
        int heightMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        m_tipsText.measure(widthMS, heightMS);
        int textHeight = m_tipsText.getMeasuredHeight();

        Log.d("Unity", "TextHeight:" + textHeight + " for:" + m_exercise.tips);

        // Three margins are taken from the area. In the example, 871-57 = 814. With tips 120 high
        // the button is min(609, 694) = 609. With tips 300 high it drops to 514.
        m_buttonContainerSize = interactionViewHeight - verticalMargin - verticalMargin - verticalMargin;
        int buttonSize = Math.min(m_maxButtonSize, m_buttonContainerSize-textHeight);
        m_buttonView = new FrameLayout(this);
        m_buttonView.setClipChildren(false);
        FrameLayout.LayoutParams buttonViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonViewParams.setMargins(0, 0, 0, verticalMargin);
        interactionView.addView(m_buttonView, buttonViewParams);

        // With a 609 button, the text size is 609/100*32 = 6*32 = 192. The colon column is then 96
        // wide, each side column is (1080-96)/2 = 492, and the ring width is 192/18 = 10.
        int countDownTextSize = buttonSize / 100 * 32;
        int countDownTextCenterWidth = (int)((float)countDownTextSize / 2);
        int countDownTextWidth = (int)((size.x - countDownTextCenterWidth) / 2f);
        int ringWidth = countDownTextSize / 18;

        m_ringDrawable = new CircularProgressDrawable.Builder()
                .setRingWidth(ringWidth)
                .setRingColor(grayColor)
                .create();
        m_doneDrawable = Plugin.Instance().drawable(this, "plugindonebutton");
        m_beginDrawable = Plugin.Instance().drawable(this, "pluginbeginbutton");
        m_bigButton = new ImageView(this);
        m_bigButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The button starts with the begin image. startRotateAnimation swaps in the done image
        // after each set, and the ring drawable replaces it while a set or rest runs.
        m_bigButton.setImageDrawable(m_beginDrawable);
        m_bigButton.setOnClickListener(bigButtonClickListener);
        m_buttonView.addView(m_bigButton,
                new FrameLayout.LayoutParams(buttonSize, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        FrameLayout.LayoutParams countDownCenterParams = new FrameLayout.LayoutParams(
                countDownTextCenterWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams countDownLeftParams = new FrameLayout.LayoutParams(
                countDownTextWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.LEFT);
        FrameLayout.LayoutParams countDownRightParams = new FrameLayout.LayoutParams(
                countDownTextWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.RIGHT);

        m_countDownCenter = new TextView(this);
        m_countDownCenter.setTextColor(Color.RED);
        m_countDownCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextSize);
        m_countDownCenter.setText(":");
        m_countDownCenter.setGravity(Gravity.CENTER);
        m_countDownCenter.setVisibility(View.GONE);
        m_buttonView.addView(m_countDownCenter, countDownCenterParams);

        m_countDownLeft = new TextView(this);
        m_countDownLeft.setTextColor(Color.RED);
        m_countDownLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextSize);
        m_countDownLeft.setText("02");
        // The minutes are right-aligned and the seconds left-aligned, so both meet at the centred
        // colon. "02" and "00" only show until the timer's first tick.
        m_countDownLeft.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        m_countDownLeft.setVisibility(View.GONE);
        m_buttonView.addView(m_countDownLeft, countDownLeftParams);

        m_countDownRight = new TextView(this);
        m_countDownRight.setTextColor(Color.RED);
        m_countDownRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextSize);
        m_countDownRight.setText("00");
        m_countDownRight.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_countDownRight.setVisibility(View.GONE);
        m_buttonView.addView(m_countDownRight, countDownRightParams);

        m_skipButton = new TextView(this);
        m_skipButton.setTextColor(Color.GRAY);
        m_skipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipsTextSize);
        m_skipButton.setText("skip >> ");
        m_skipButton.setTypeface(null, Typeface.BOLD);
        m_skipButton.setGravity(Gravity.CENTER_VERTICAL);
        m_skipButton.setVisibility(View.GONE);
        m_skipButton.setOnClickListener(m_skipClickListener);
        m_buttonView.addView(m_skipButton,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    View.OnClickListener bigButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This flag blocks further presses from the first press until the set's animation
            // chain hands control back. It is set again only in startRotateAnimation, after the
            // rest.
            if (m_canPressButton) {
                m_canPressButton = false;
                startShrinkAnimation();
            }
        }
    };

    View.OnClickListener m_backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    View.OnClickListener m_skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Calling end() on the animator set fires its onAnimationEnd, so the flow moves on
            // just as if the time had run out. The skip button is shown only on the paths that
            // have created both m_counter and m_progressAnimation.
            m_counter.cancel();
            m_progressAnimation.end();
        }
    };

    MediaPlayer.OnPreparedListener m_videoPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d("Unity", "video prepared");
            m_video.start();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_video.pause();
            m_videoLayout.setVisibility(View.VISIBLE);
        }
    };

    View.OnTouchListener m_videoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch event handed to this listener toggles playback. Returning false leaves
            // the event unconsumed for the view's own handling.
            if (m_video.isPlaying()) m_video.pause();
            else m_video.start();
            return false;
        }
    };

    CustomVideoView.PlayPauseListener playPauseListener = new CustomVideoView.PlayPauseListener() {
        @Override
        public void onPlay() {
            m_playButton.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onPause() {
            m_playButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The button shrinks to nothing about its centre in 120 ms. When that ends, an exercise with a
     * non-empty times list runs a timed set, and any other exercise runs the expand.
     */
    void startShrinkAnimation() {

        ScaleAnimation anim = new ScaleAnimation(1.0f, 0f, 1f, 0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        anim.setDuration(120);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if ((m_exercise.times != null) && (m_exercise.times.size() > 0)) startTimedAnimation();
                else startExpandAnimation();
            }
        });

        m_bigButton.startAnimation(anim);
    }

    void startExpandAnimation() {

        // The full ring grows from 0 to 1.5 times its size while fading out over one second. A
        // view Animation without fillAfter does not keep its end state, so the ring comes back at
        // normal size when startRingAnimation redraws it from progress 0.
        m_ringDrawable.setProgress(1f);
        m_bigButton.setImageDrawable(m_ringDrawable);
        m_tipsText.setText(m_showCountdown ? "Well Done. Have a rest" : "");

        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.5f, 0.0f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        animationSet.setDuration(1000);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                startRingAnimation();
            }
        });
        animationSet.addAnimation(anim);
        animationSet.addAnimation(alphaAnim);
        m_bigButton.startAnimation(animationSet);
    }

    void startTimedAnimation() {

        // The set's length in seconds comes from times at the current set index, or from the last
        // entry once the index passes the list. With times [30, 45] and three sets, the third set
        // lasts 45 s. The list cannot be empty here, because startShrinkAnimation checked it.
        long secCount = 0;
        if (m_exercise.times.size() > m_setIndex) secCount = m_exercise.times.get(m_setIndex);
        else secCount = m_exercise.times.get(m_exercise.times.size() - 1);

        long countMax = secCount * 1000;

        // ObjectAnimator drives the drawable through its setProgress by name, filling the ring
        // from 0 to 1 at a steady rate over the set's length.
        ObjectAnimator progAnim = ObjectAnimator.ofFloat(m_ringDrawable, "progress", 0f, 1f);
        progAnim.setDuration(countMax);
        progAnim.setInterpolator(new LinearInterpolator());

        m_ringDrawable.setProgress(1f);
        m_bigButton.setImageDrawable(m_ringDrawable);

        if (m_exercise.instruction.size() > m_setIndex) m_tipsText.setText(m_exercise.instruction.get(m_setIndex));
        else m_tipsText.setText(m_exercise.instruction.get(m_exercise.instruction.size() - 1));

        m_countDownCenter.setVisibility(View.VISIBLE);
        m_countDownLeft.setVisibility(View.VISIBLE);
        m_countDownRight.setVisibility(View.VISIBLE);
        m_skipButton.setVisibility(View.VISIBLE);

        Log.d("Unity", "Rest " + m_exercise.rest);

        // The timer ticks each second alongside the animator to update the minute and second
        // texts. Its onFinish does nothing, so only the animator's end moves the flow on.
        m_counter = new ButtonCountDown(countMax, 1000);
        m_counter.start();

        m_progressAnimation = new AnimatorSet();
        m_progressAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // A finished timed set counts as done right here and moves straight into the rest,
                // with no Done press. The ring takes no press until the rest ends.
                m_canPressButton = false;
                m_showCountdown = true;
                m_setIndex++;
                m_ringDrawable.setProgress(1f);
                m_tipsText.setText("Well Done. Have a rest");
                startRingAnimation();
            }
        });
        m_progressAnimation.play(progAnim);
        m_progressAnimation.start();
    }

    void startRingAnimation() {

        ObjectAnimator progAnim = ObjectAnimator.ofFloat(m_ringDrawable, "progress", 0f, 1f);
        // The duration is set again below. The final value is rest*1000 ms for a countdown, so a
        // rest of 45 gives 45000. Otherwise it is 1500 ms.
        progAnim.setDuration(m_showCountdown ? 60 * 1000 : 1500);

        if (m_showCountdown) {

            m_countDownCenter.setVisibility(View.VISIBLE);
            m_countDownLeft.setVisibility(View.VISIBLE);
            m_countDownRight.setVisibility(View.VISIBLE);
            m_skipButton.setVisibility(View.VISIBLE);

            Log.d("Unity", "Rest " + m_exercise.rest);

            m_counter = new ButtonCountDown(m_exercise.rest * 1000, 1000);
            m_counter.start();
            progAnim.setDuration(m_exercise.rest * 1000);
        }
        else progAnim.setDuration(1500);

        progAnim.setInterpolator(new LinearInterpolator());
        m_progressAnimation = new AnimatorSet();
        m_progressAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Every ring, whether filler or rest, hides the countdown and skip views when it
                // ends, so they are visible only while a timed set or rest runs.
                m_countDownCenter.setVisibility(View.GONE);
                m_countDownLeft.setVisibility(View.GONE);
                m_countDownRight.setVisibility(View.GONE);
                m_skipButton.setVisibility(View.GONE);

                // In the reps path with sets = 3, the begin press and three Done presses lead here
                // with the index at 0, 1, 2 and then 3. Only the fourth arrival, after the last
                // rest, completes the exercise. In the timed path the index is already incremented
                // when each set ends.
                if (m_setIndex >= m_exercise.sets) {
                    m_bigButton.setVisibility(View.GONE);
                    m_tipsText.setText("Well Done. Exercise Complete.");

                    // The Handler binds to the looper of the thread running this callback, which
                    // is the main thread for animator callbacks. It shows the completion text for
                    // two seconds before moving on.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startNextExercise();
                        }
                    }, 2000);
                }
                else {
                    startRotateAnimation();
                }
            }
        });
        m_progressAnimation.play(progAnim);
        m_progressAnimation.start();
    }

    void startRotateAnimation() {

        m_bigButton.setImageDrawable(m_doneDrawable);

        // Instruction lookup follows the same rule as times: entry at the set index, otherwise the
        // last one.
        if (m_exercise.instruction.size() > m_setIndex) m_tipsText.setText(m_exercise.instruction.get(m_setIndex));
        else m_tipsText.setText(m_exercise.instruction.get(m_exercise.instruction.size() - 1));

        // A height spec of 0 is the same as makeMeasureSpec(0, UNSPECIFIED), because UNSPECIFIED
        // mode is 0. The width is bounded by the text view's fixed layout width set in initLayout.
        m_tipsText.measure(View.MeasureSpec.makeMeasureSpec(m_tipsText.getLayoutParams().width, View.MeasureSpec.AT_MOST), 0);
        int textHeight = m_tipsText.getMeasuredHeight();

        // The button area is resized with the same formula as in initLayout, so a longer
        // instruction leaves a smaller Done button.
        int buttonSize = Math.min(m_maxButtonSize, m_buttonContainerSize-textHeight);
        m_buttonView.getLayoutParams().height = buttonSize;

        // Turning the Done image from 90 degrees, edge-on, to 0 over 500 ms makes it flip into
        // view.
        ObjectAnimator animation = ObjectAnimator.ofFloat(m_bigButton, "rotationY", 90.0f, 0f);
        animation.setDuration(500);
        animation.start();

        // This arms the next press and marks that every later ring is a rest countdown. The set
        // index is bumped here for the reps-based path only; a timed set counted itself when it
        // ended.
        m_canPressButton = true;
        m_showCountdown = true;
        if ((m_exercise.times == null) || (m_exercise.times.size() == 0)) m_setIndex++;
    }

    void startNextExercise() {

        // Finishing after the last index sets workoutCompleted to true. Otherwise the same
        // activity is launched with the next index and the same JSON. FLAG_ACTIVITY_CLEAR_TOP lets
        // the platform clear back to a WorkoutActivity already in the task rather than leaving
        // activities above it.
        if (m_exerciseIndex >= m_workout.exercises.size() - 1) {
            workoutCompleted = true;
            finish();
            return;
        }

        Intent intent = new Intent(this, WorkoutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(WorkoutActivity.WORKOUT_PARAM, m_workoutJson);
        intent.putExtra(WorkoutActivity.INDEX_PARAM, m_exerciseIndex + 1);
        startActivityForResult(intent, FitProgramActivity.ActivityRequestCode);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    void goBack() {

        // Backing out of the first exercise finishes with workoutCompleted set to false. Any later
        // exercise relaunches the activity one index lower, with the same flag as
        // startNextExercise.
        if (m_exerciseIndex == 0) {
            workoutCompleted = false;
            finish();
            return;
        }

        Intent intent = new Intent(this, WorkoutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(WorkoutActivity.WORKOUT_PARAM, m_workoutJson);
        intent.putExtra(WorkoutActivity.INDEX_PARAM, m_exerciseIndex - 1);
        startActivityForResult(intent, FitProgramActivity.ActivityRequestCode);
    }

    /**
     * An inner class, so each tick can write straight into the activity's countdown texts.
     */
    public class ButtonCountDown extends CountDownTimer {

        public ButtonCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {}

        @Override
        public void onTick(long millisUntilFinished) {

            // The remaining milliseconds are truncated to whole seconds and split into two-digit
            // minutes and seconds. 75400 ms shows 01:15, and 44999 ms shows 00:44.
            int seconds = (int)(millisUntilFinished / 1000f);
            int secondsLeft = seconds % 60;
            int minutesLeft = seconds / 60;

            m_countDownLeft.setText(String.format("%02d", minutesLeft));
            m_countDownRight.setText(String.format("%02d", secondsLeft));
        }
    }
}
