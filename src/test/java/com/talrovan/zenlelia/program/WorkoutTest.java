/*
 * Robolectric tests for WorkoutActivity, which plays one exercise of a workout chosen by the
 * workout JSON and the exercise index in its intent. The activity starts another copy of itself
 * for the next or the previous exercise and, on the last one, finishes and sets the static
 * workoutCompleted flag. Timing tests pause the Choreographer so animations move with the clock,
 * then idle through the BEGIN, DONE and SHRINK waits before checking the big button's drawable,
 * the tips text and the ring's duration. The exercise fixtures are also used by ProgramTest.
 */
package com.talrovan.zenlelia.program;

import android.animation.Animator;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.talrovan.zenlelia.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest
{
    /**
     * A reps exercise: two sets of 12 with 45 s rest. The set's instruction is shown as its tip,
     * "Slowly" for set one and "Fast" for set two.
     */
    static final String PUSH_UPS = "{'title':'Push Ups','tips':'Keep your back straight','sets':2,'reps':12,'rest':45,"
            + "'instruction':['Slowly','Fast'],'video-url':'file:///videos/push.mp4'}";
    /**
     * A timed exercise: "times" holds two durations for three sets, and the test expects the third
     * set to reuse the last, 40 s. Its 150 reps are expected to show as "MAX".
     */
    static final String PLANK = "{'title':'Plank','tips':'Hold still','sets':3,'reps':150,'rest':5,'times':[20,40],"
            + "'instruction':['Hold low','Hold high','Hold last'],'video-url':'file:///videos/plank.mp4'}";
    /**
     * The long title checks that the title shrinks to fit on one line; 90 s of rest is expected to
     * show as "1:30".
     */
    static final String SQUAT = "{'title':'Squats with a very long name that cannot fit on one line at all','tips':'Knees out',"
            + "'sets':1,'reps':10,'rest':90,'instruction':['Deep'],'video-url':'file:///videos/squat.mp4'}";

    // Waits for the view animations after a press, with frames to spare: Begin (shrink, grow,
    // 1.5 s ring), Done (shrink, grow) and a timed set's shrink.
    static final long BEGIN = 4000;
    static final long DONE = 2500;
    static final long SHRINK = 1000;

    /**
     * The same string is passed on to the next or previous exercise, so tests compare it
     * unchanged.
     */
    static String workout(String... exercises)
    {
        return ("{'title':'Upper Body','identifier':'w1','day':1,'exercises':[" + String.join(",", exercises) + "]}").replace('\'', '"');
    }

    static Intent intent(String workoutJson, int exerciseIndex)
    {
        Intent intent = new Intent();
        intent.putExtra(WorkoutActivity.WORKOUT_PARAM, workoutJson);
        intent.putExtra(WorkoutActivity.INDEX_PARAM, exerciseIndex);
        return intent;
    }

    /** Frames follow the clock, so the rings take their real time. */
    static void framesFollowTheClock()
    {
        ShadowChoreographer.setPaused(true);
    }

    static WorkoutActivity start(Intent intent)
    {
        // The 50 ms idle lets work posted during setup run before the test looks at the screen.
        WorkoutActivity player = Robolectric.buildActivity(WorkoutActivity.class, intent).setup().get();
        Host.idle(50);
        return player;
    }

    static String tips(WorkoutActivity player)
    {
        return player.m_tipsText.getText().toString();
    }

    /** The ring's duration now, in milliseconds. */
    static long ring(WorkoutActivity player)
    {
        // The progress set's first child is the ring; its duration is the set time or the rest in
        // milliseconds.
        Animator ring = player.m_progressAnimation.getChildAnimations().get(0);
        return ring.getDuration();
    }

    @Before
    public void startUnity()
    {
        Host.start();
        // The flag is static, so it is cleared before each test.
        WorkoutActivity.workoutCompleted = false;
    }

    @Test
    public void repsSetsRunThroughBeginDoneRestAndSkipThenTheNextExerciseAndTheLastEndsCompleted()
    {
        framesFollowTheClock();
        String workout = workout(PUSH_UPS, SQUAT);
        WorkoutActivity player = start(intent(workout, 0));
        assertSame(player.m_beginDrawable, player.m_bigButton.getDrawable());

        player.m_bigButton.performClick();
        Host.idle(BEGIN);
        assertSame(player.m_doneDrawable, player.m_bigButton.getDrawable());
        assertEquals("Slowly", tips(player));

        player.m_bigButton.performClick();
        Host.idle(DONE);
        assertEquals("Well Done. Have a rest", tips(player));
        // 45 s of rest becomes a 45000 ms ring.
        assertEquals(45000, ring(player));
        assertEquals(View.VISIBLE, player.m_countDownLeft.getVisibility());
        // Skip during a rest ends the rest early, hides the skip button and moves to set two's
        // instruction.
        player.m_skipButton.performClick();
        Host.idle(600);
        assertEquals(View.GONE, player.m_skipButton.getVisibility());
        assertEquals("Fast", tips(player));

        player.m_bigButton.performClick();
        Host.idle(DONE);
        // Skipping the last set's rest finishes the exercise, hides the big button and, after 2 s,
        // starts index 1 with the same workout JSON.
        player.m_skipButton.performClick();
        assertEquals("Well Done. Exercise Complete.", tips(player));
        assertEquals(View.GONE, player.m_bigButton.getVisibility());
        Host.idle(2000);
        ShadowActivity.IntentForResult next = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(WorkoutActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.intent.getIntExtra(WorkoutActivity.INDEX_PARAM, -1));
        assertEquals(workout, next.intent.getStringExtra(WorkoutActivity.WORKOUT_PARAM));

        WorkoutActivity last = start(next.intent);
        last.m_bigButton.performClick();
        Host.idle(BEGIN);
        last.m_bigButton.performClick();
        Host.idle(DONE);
        last.m_skipButton.performClick();
        // On the last exercise, finishing waits 2 s after the skip, then the flag is set.
        assertFalse(last.isFinishing());
        Host.idle(2000);
        assertTrue(last.isFinishing());
        assertTrue(WorkoutActivity.workoutCompleted);
    }

    @Test
    public void timedExerciseRunsEverySetForItsTimeWithItsInstructionAndSkipEndsASet()
    {
        framesFollowTheClock();
        WorkoutActivity player = start(intent(workout(PLANK), 0));

        player.m_bigButton.performClick();
        Host.idle(SHRINK);
        // Set one runs for times[0], 20 s, then the 5 s rest starts on its own.
        assertEquals(20000, ring(player));
        assertEquals("Hold low", tips(player));
        Host.idle(20000);
        assertEquals("Well Done. Have a rest", tips(player));
        assertEquals(5000, ring(player));
        player.m_bigButton.performClick();
        Host.idle(SHRINK);
        assertEquals(5000, ring(player));
        // SHRINK plus 4600 ms gives 5600 ms from the press, so the rest ends and set two's
        // instruction appears.
        Host.idle(4600);
        assertEquals("Hold high", tips(player));

        player.m_bigButton.performClick();
        Host.idle(SHRINK);
        assertEquals(40000, ring(player));
        assertEquals("Hold high", tips(player));
        // Skip during a timed set ends the set and goes to rest; a second skip ends the rest.
        player.m_skipButton.performClick();
        assertEquals("Well Done. Have a rest", tips(player));
        player.m_skipButton.performClick();
        Host.idle(600);

        player.m_bigButton.performClick();
        Host.idle(SHRINK);
        assertEquals(40000, ring(player));
        assertEquals("Hold last", tips(player));
        // The third set's 40 s plus the 5 s rest end the exercise.
        Host.idle(40000);
        Host.idle(5000);
        assertEquals("Well Done. Exercise Complete.", tips(player));
    }

    @Test
    public void backFromTheFirstExerciseClosesNotCompletedAndFromALaterOneOpensThePrevious()
    {
        String workout = workout(PUSH_UPS, PLANK);
        // Set beforehand so the assert shows that going back clears it.
        WorkoutActivity.workoutCompleted = true;
        WorkoutActivity first = start(intent(workout, 0));
        first.onBackPressed();
        assertTrue(first.isFinishing());
        assertFalse(WorkoutActivity.workoutCompleted);

        WorkoutActivity second = start(intent(workout, 1));
        second.onBackPressed();
        // Back from index 1 starts index 0 with the same workout.
        Intent previous = shadowOf(second).getNextStartedActivity();
        assertEquals(0, previous.getIntExtra(WorkoutActivity.INDEX_PARAM, -1));
        assertEquals(workout, previous.getStringExtra(WorkoutActivity.WORKOUT_PARAM));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShowsTheCircleTextsTheTitleOnOneLineAndThePausedVideo()
    {
        String workout = workout(PUSH_UPS, PLANK, SQUAT);
        WorkoutActivity first = start(intent(workout, 0));
        // Reps, sets and rest seconds are shown in the circles.
        assertTrue(Host.texts(first.m_rootLayout).containsAll(java.util.Arrays.asList("12", "2", "45")));
        AutoResizeTextView shortTitle = Host.find(first.m_rootLayout, AutoResizeTextView.class).get(0);
        assertEquals(1, shortTitle.getLineCount());
        assertTrue(shortTitle.getLayout().getHeight() <= shortTitle.getHeight());
        // Text larger than half the view's height shows a short title is grown to fill the view.
        assertTrue(shortTitle.getTextSize() > shortTitle.getHeight() / 2f);
        assertTrue(Host.texts(start(intent(workout, 1)).m_rootLayout).containsAll(java.util.Arrays.asList("MAX", "3", "5")));
        WorkoutActivity player = start(intent(workout, 2));
        assertTrue(Host.texts(player.m_rootLayout).contains("1:30"));

        AutoResizeTextView title = Host.find(player.m_rootLayout, AutoResizeTextView.class).get(0);
        assertEquals(1, title.getLineCount());
        // m_maxTextSize is in sp, so scaledDensity turns it into pixels; the long title must end
        // up below this size.
        float largest = player.getResources().getDisplayMetrics().scaledDensity * title.m_maxTextSize;
        assertTrue(title.getTextSize() < largest);

        // Once prepared, the video shows paused with the play button; a touch starts it and hides
        // the button.
        shadowOf(player.m_video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.VISIBLE, player.m_videoLayout.getVisibility());
        assertFalse(player.m_video.isPlaying());
        assertEquals(View.VISIBLE, player.m_playButton.getVisibility());
        player.m_video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player.m_video.isPlaying());
        assertEquals(View.INVISIBLE, player.m_playButton.getVisibility());
    }

    @Test
    public void countdownShowsMinutesAndSecondsOfTheMillisecondsLeft()
    {
        WorkoutActivity player = start(intent(workout(PUSH_UPS), 0));

        // 89500 ms is 89 whole seconds, which is 1 minute 29 seconds, so the two fields read "01"
        // and "29".
        player.new ButtonCountDown(90000, 1000).onTick(89500);

        assertEquals("01", player.m_countDownLeft.getText().toString());
        assertEquals("29", player.m_countDownRight.getText().toString());
    }

    @Test
    public void recreatedPlayerKeepsItsWorkoutAndExercise()
    {
        ActivityController<WorkoutActivity> controller = Robolectric.buildActivity(WorkoutActivity.class,
                intent(workout(PUSH_UPS, PLANK), 1)).setup();

        // Recreate rebuilds from the same intent, so the index and the exercise are kept.
        controller.recreate();

        assertEquals(1, controller.get().m_exerciseIndex);
        assertEquals("Plank", controller.get().m_exercise.title);
    }
}
