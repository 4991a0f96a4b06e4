/*
 * Builds a program zip in a temporary folder and checks what FitProgramActivity shows when the zip
 * is opened through Plugin. Every test starts from makeProgramZip, which starts the host, clears
 * the static WorkoutActivity.workoutCompleted flag and writes the zip from PROGRAM. openProgram
 * then turns the intent that the plugin starts into a live activity. The shown and section helpers
 * read which view fills the container and find a tab by title, so each test can assert what is on
 * screen after a tab click, a list tap, a link or an activity result.
 */
package com.talrovan.zenlelia.program;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovan.zenlelia.BillingActivity;
import com.talrovan.zenlelia.Host;
import com.talrovan.zenlelia.Plugin;
import com.talrovan.zenlelia.pdf.PdfPage;
import com.talrovan.zenlelia.pdf.PdfPageLink;
import com.talrovan.zenlelia.pdf.PdfTest;
import com.talrovan.zenlelia.pdf.TouchImageView;
import com.talrovan.zenlelia.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest
{
    /**
     * Passed to Host.pdf when the seven-page guide is made; the PDF tap test expects a link on the
     * first page to open this "tips" webpage.
     */
    static final String TIPS_LINK = "{\"link_type\":\"webpage\",\"link_identifier\":\"tips\"}";
    /**
     * Written with single quotes and turned into JSON by the final replace. The page ranges are
     * chosen for worked examples: "guide" is [4,5,6,7], so bookmark page 6 sits at pager index 2,
     * and "extra" is [1,3,2], out of order, so the pager must follow the list rather than sort it.
     * The "upper" workout lists PUSH_UPS twice so the list row can be checked for duplicates, and
     * the "done" webpage is not local, so it loads its path as given.
     */
    static final String PROGRAM = ("{'pdf_document':'guide.pdf','startup':{'link_type':'workout','link_identifier':'workout'},"
            + "'sections':[{'title':'Workouts','icon':'icons/a.png','link_type':'workout','link_identifier':'workout'},"
            + "{'title':'Guide','icon':'icons/b.png','link_type':'menu','link_identifier':'contents'},"
            + "{'title':'Tips','icon':'icons/c.png','link_type':'webpage','link_identifier':'tips'},"
            + "{'title':'Intro','icon':'icons/d.png','link_type':'video','link_identifier':'intro'}],"
            + "'pageranges':[{'identifier':'guide','pages':[4,5,6,7]},{'identifier':'extra','pages':[1,3,2]}],"
            + "'menus':[{'identifier':'contents','link_type':'pagerange','link_identifier':'guide','bookmarks':["
            + "{'title':'Basics','page_number':4,'heading':true},{'title':'Stretching','page_number':6},{'title':'Appendix','page_number':2}]}],"
            + "'workout':[{'title':'Upper Body','identifier':'upper','day':1,'completion_link_type':'webpage','completion_link_identifier':'done',"
            + "'exercises':[" + WorkoutTest.PUSH_UPS + "," + WorkoutTest.PLANK + "," + WorkoutTest.PUSH_UPS + "]},"
            + "{'title':'Legs','identifier':'legs','day':2,'completion_link_type':'menu','completion_link_identifier':'contents',"
            + "'exercises':[" + WorkoutTest.SQUAT + "]}],"
            + "'webpages':[{'identifier':'tips','path':'pages/tips.html','is_local':true},"
            + "{'identifier':'done','path':'https://example.org/done','is_local':false}],"
            + "'videos':[{'identifier':'intro','path':'videos/intro.mp4','is_local':true}]}").replace('\'', '"');

    /**
     * The zip, and the fitprog folder it unpacks into beside it, both live here, so the escape
     * checks look at this folder's root and its parent.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Host activity whose shadow records the intent that OpenPogram starts; openProgram reads that
     * intent from it.
     */
    BillingActivity unity;
    File zip;

    /**
     * closeEntry ends this entry before the caller can put the next one.
     */
    static void entry(ZipOutputStream out, String name, byte[] data) throws Exception
    {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /**
     * workoutCompleted is static, so a value left by an earlier test would change which section
     * appears after a workout.
     */
    @Before
    public void makeProgramZip() throws Exception
    {
        unity = Host.start();
        WorkoutActivity.workoutCompleted = false;
        zip = folder.newFile("program.zip");
        writeZip(PROGRAM);
    }

    /**
     * Rewrites the same zip file, so a test can call it again with an edited program before
     * openProgram. The "../outside.txt" entry has a path that climbs above the unpack folder; the
     * escape tests assert that it is never written there.
     */
    void writeZip(String program) throws Exception
    {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        entry(out, "fitprog/program.json", program.getBytes("UTF-8"));
        // Seven pages, so every page named in the "guide" range [4,5,6,7] exists.
        entry(out, "fitprog/guide.pdf", Files.readAllBytes(Host.pdf(folder.newFile(), 7, TIPS_LINK).toPath()));
        for (String icon : new String[] { "a", "b", "c", "d" })
        {
            // All four icons reuse one drawable; the tab test only needs each icon to decode to a
            // bitmap.
            entry(out, "fitprog/icons/" + icon + ".png", Files.readAllBytes(Paths.get("src/main/res/drawable/pluginplay.png")));
        }
        entry(out, "fitprog/pages/tips.html", "<html><body>Tips</body></html>".getBytes("UTF-8"));
        entry(out, "../outside.txt", "escaped".getBytes("UTF-8"));
        out.close();
    }

    /**
     * setup runs create, start and resume with the plugin's intent, which carries the zip path,
     * and the 1000 ms idle lets work queued during setup finish before any assert.
     */
    ActivityController<FitProgramActivity> openProgram()
    {
        Plugin.Instance().OpenPogram(zip.getPath());
        Intent intent = shadowOf(unity).getNextStartedActivity();
        ActivityController<FitProgramActivity> controller = Robolectric.buildActivity(FitProgramActivity.class, intent).setup();
        Host.idle(1000);
        return controller;
    }

    /**
     * The container holds one visible child at a time, so index 0 is whatever section is showing.
     */
    static View shown(FitProgramActivity program)
    {
        return program.m_containerLayout.getChildAt(0);
    }

    /**
     * Returns null when no title matches; callers pass only titles that exist in PROGRAM.
     */
    static Section section(FitProgramActivity program, String title)
    {
        for (Section section : program.m_programData.sections)
        {
            if (section.title.equals(title)) return section;
        }
        return null;
    }

    @Test
    public void openPogramToastsUnpacksBesideTheZipAndBuildsTabsShowingTheStartup()
    {
        FitProgramActivity program = openProgram().get();

        assertEquals("Loading Program, please wait...", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertTrue(new File(folder.getRoot(), "fitprog/pages/tips.html").exists());
        // The zip sits in the folder root, so the escaping entry would land in the root's parent
        // if it were written.
        assertFalse(new File(folder.getRoot().getParentFile(), "outside.txt").exists());
        assertEquals(4, program.m_programData.sections.size());
        for (Section section : program.m_programData.sections)
        {
            assertEquals(section.title, ((TextView) section.tab.getChildAt(1)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) section.tab.getChildAt(0)).getDrawable()).getBitmap());
            // Only the startup section's tab, Workouts, is expected to be shaded; the other three
            // stay white.
            int shade = section.title.equals("Workouts") ? Color.parseColor("#F0F0F0") : Color.WHITE;
            assertEquals(shade, ((ColorDrawable) section.tab.getBackground()).getColor());
            // The tab text is sized at 30% of the tab bar's height, with 1 px allowed for
            // rounding; a 100 px bar gives 30 px text.
            assertEquals(((View) section.tab.getParent()).getLayoutParams().height * 30 / 100, ((TextView) section.tab.getChildAt(1)).getTextSize(), 1);
        }
        assertSame(program.m_workoutListView, shown(program));
        // The program data's JSON form is expected to begin with the sections array, in file
        // order.
        assertTrue(program.m_programData.toString().startsWith("{\"sections\":[{\"title\":\"Workouts\""));
    }

    @Test
    public void workoutListRowsShowEachExerciseOnceAndATappedRowOrALinkStartsTheWorkout()
    {
        FitProgramActivity program = openProgram().get();
        WorkoutListAdapter list = (WorkoutListAdapter) program.m_workoutListView.getAdapter();

        // Push Ups appears twice in the "upper" workout but once in the row.
        assertEquals(Arrays.asList("Upper Body", "Day 1", "Push Ups", "Plank"), Host.texts(list.getView(0, null, null)));
        // Position 1 is the second workout, "Legs"; the intent starts it at exercise index 0.
        program.m_workoutListView.performItemClick(null, 1, 1);
        Intent started = shadowOf(program).getNextStartedActivity();
        assertEquals("Legs", Workout.fromJson(started.getStringExtra(WorkoutActivity.WORKOUT_PARAM)).title);
        assertEquals(0, started.getIntExtra(WorkoutActivity.INDEX_PARAM, -1));

        // Selecting a Workout-type item by identifier starts that workout as well, just as a list
        // tap does.
        program.setSelectedSection("upper", DataType.Workout);
        started = shadowOf(program).getNextStartedActivity();
        assertEquals("upper", Workout.fromJson(started.getStringExtra(WorkoutActivity.WORKOUT_PARAM)).identifier);
    }

    @Test
    public void menuListsBookmarksAndATappedBookmarkShowsItsPageInTheRange()
    {
        FitProgramActivity program = openProgram().get();
        Menu menu = (Menu) program.m_programData.getItem("contents", DataType.Menu);
        section(program, "Guide").tab.performClick();
        assertSame(menu.listView, shown(program));
        View heading = menu.listView.getAdapter().getView(0, null, null);
        assertEquals(Arrays.asList("Basics", "4"), Host.texts(heading));
        // Only a bookmark marked heading is expected to be drawn bold.
        assertTrue(bold(Host.find(heading, TextView.class).get(0)));
        assertFalse(bold(Host.find(menu.listView.getAdapter().getView(1, null, null), TextView.class).get(0)));

        // "Stretching" is page 6, which is index 2 in the "guide" range [4,5,6,7].
        menu.listView.performItemClick(null, 1, 1);
        assertSame(program.m_viewPager, shown(program));
        assertEquals(2, program.m_viewPager.getCurrentItem());

        // The tap above replaced the menu with the pager, so the tab is clicked again to bring the
        // list back.
        section(program, "Guide").tab.performClick();
        // "Appendix" is page 2, which is not in the "guide" range; the test expects the pager at
        // index 0.
        menu.listView.performItemClick(null, 2, 2);
        assertEquals(0, program.m_viewPager.getCurrentItem());
    }

    static boolean bold(TextView view)
    {
        // A null typeface counts as not bold.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void pageRangeShowsItsPagesInOrderAndKeepsTheLastViewedPage()
    {
        FitProgramActivity program = openProgram().get();

        // The 10 ms idle lets the pager build its first page views.
        program.setSelectedSection("extra", DataType.PageRange);
        Host.idle(10);
        assertEquals(3, program.m_viewPager.getAdapter().getCount());
        List<Integer> pages = new ArrayList<Integer>();
        // Only the current page and its neighbour have views at item 0; page indexes are
        // zero-based, so PDF pages 1 and 3 give [0, 2].
        for (TouchImageView page : Host.find(program.m_viewPager, TouchImageView.class)) pages.add(pageIndex(page));
        assertEquals(Arrays.asList(0, 2), pages);

        // Leaving "extra" at item 2 and switching to "guide" starts that range at 0, while
        // returning to "extra" brings back item 2, so each range keeps its own last page.
        program.m_viewPager.setCurrentItem(2);
        program.setSelectedSection("guide", DataType.PageRange);
        assertEquals(0, program.m_viewPager.getCurrentItem());
        program.setSelectedSection("extra", DataType.PageRange);
        assertEquals(2, program.m_viewPager.getCurrentItem());
    }

    static int pageIndex(TouchImageView page)
    {
        // m_page is private to TouchImageView, so it is read by reflection.
        return ((PdfPage) ReflectionHelpers.getField(page, "m_page")).pageIndex;
    }

    @Test
    public void webPageLoadsAndItsLinksOpenSectionsTheGroupPageOrLoadInPlace()
    {
        FitProgramActivity program = openProgram().get();
        section(program, "Tips").tab.performClick();
        assertSame(program.m_webview, shown(program));
        // A local webpage is loaded as a file URL built from the unpack folder and its path.
        assertEquals("file:///" + new File(folder.getRoot(), "fitprog") + "/pages/tips.html", shadowOf(program.m_webview).getLastLoadedUrl());

        // This link carries percent-encoded link JSON after the path; it must open the "contents"
        // menu and return true. The next call passes the same kind of link unencoded.
        assertTrue(program.m_webview.getWebViewClient().shouldOverrideUrlLoading(program.m_webview,
                "file:///x/%7B%22link_type%22%3A%22menu%22%2C%22link_identifier%22%3A%22contents%22%7D"));
        assertSame(((Menu) program.m_programData.getItem("contents", DataType.Menu)).listView, shown(program));
        program.m_webview.getWebViewClient().shouldOverrideUrlLoading(program.m_webview, "file:///x/{\"link_type\":\"webpage\",\"link_identifier\":\"done\"}");
        // A link to a non-local webpage loads that page's path into the same web view.
        assertEquals("https://example.org/done", shadowOf(program.m_webview).getLastLoadedUrl());

        // A plain web link loads in place, while the custom-scheme link below starts an
        // ACTION_VIEW intent for a web host.
        program.m_webview.getWebViewClient().shouldOverrideUrlLoading(program.m_webview, "https://example.org/more");
        assertEquals("https://example.org/more", shadowOf(program.m_webview).getLastLoadedUrl());
        program.m_webview.getWebViewClient().shouldOverrideUrlLoading(program.m_webview, "fb://group/1");
        Intent browser = shadowOf(program).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.facebook.com", browser.getData().getHost());
    }

    @Test
    public void videoPlaysTheLocalFileAndARecreatedPlayerKeepsIt()
    {
        FitProgramActivity program = openProgram().get();
        section(program, "Intro").tab.performClick();
        // A video section starts VideoActivity for a result instead of replacing the container's
        // view.
        ShadowActivity.IntentForResult started = shadowOf(program).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, started.intent).setup();
        String url = "file:///" + new File(folder.getRoot(), "fitprog") + "/videos/intro.mp4";
        assertEquals(url, shadowOf(player.get().m_videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player.get().m_videoView).getCurrentVideoState());
        // After recreate the player still has the same URI, so it comes from the intent rather
        // than from state lost on recreate.
        player.recreate();
        assertEquals(url, shadowOf(player.get().m_videoView).getVideoURIString());

        // A second click starts the player again rather than being ignored.
        section(program, "Intro").tab.performClick();
        assertEquals(started.intent.getComponent(), shadowOf(program).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void tappedPdfLinksMoveThePagerWithinTheRangeOrOpenTheLinkedSection() throws Exception
    {
        FitProgramActivity program = openProgram().get();
        program.setSelectedSection("extra", DataType.PageRange);
        Host.idle(10);
        TouchImageView first = Host.find(program.m_viewPager, TouchImageView.class).get(0);
        // Scales PDF points to bitmap pixels, taking the page as 612 points wide; a 1224 px wide
        // bitmap gives 2 px per point.
        float pointsToPixels = ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() / 612f;

        // A link near the top of the first page moves the pager to item 1, a tap at the middle
        // hits no link and leaves it there, and a link near the bottom opens the tips webpage.
        tapPagePoint(first, 100 * pointsToPixels, 70 * pointsToPixels);
        assertEquals(1, program.m_viewPager.getCurrentItem());
        tapPagePoint(first, 400 * pointsToPixels, 400 * pointsToPixels);
        assertEquals(1, program.m_viewPager.getCurrentItem());
        tapPagePoint(first, 100 * pointsToPixels, 670 * pointsToPixels);
        assertSame(program.m_webview, shown(program));
        PdfTest.assertReadOnly(program.m_pdfPagerAdapter);

        // Calling linkExecuted directly with a web link keeps the web view shown.
        program.linkExecuted(new PdfPageLink("https://example.org/", null));
        assertSame(program.m_webview, shown(program));
    }

    /** Taps the view where the bitmap pixel (x, y) is shown. */
    static void tapPagePoint(ImageView view, float x, float y)
    {
        // The image matrix holds the view's scale and offset for the bitmap; mapPoints rewrites
        // the array in place with view coordinates.
        float[] point = { x, y };
        view.getImageMatrix().mapPoints(point);
        Host.tap(view, point[0], point[1]);
    }

    @Test
    public void finishedWorkoutShowsItsCompletionSectionOnceOnly()
    {
        FitProgramActivity program = openProgram().get();
        // Position 1 is "Legs", whose only exercise is SQUAT, so one startNextExercise call ends
        // the workout.
        program.m_workoutListView.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(program).getNextStartedActivityForResult();
        WorkoutActivity player = Robolectric.buildActivity(WorkoutActivity.class, started.intent).setup().get();

        player.startNextExercise();
        assertTrue(player.isFinishing());
        // Even though the result is RESULT_CANCELED, the "contents" menu, which is Legs'
        // completion link, is expected to show.
        shadowOf(program).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertSame(((Menu) program.m_programData.getItem("contents", DataType.Menu)).listView, shown(program));

        // A later result, here from the video player, must not bring the completion section back,
        // so the web view stays.
        section(program, "Tips").tab.performClick();
        section(program, "Intro").tab.performClick();
        started = shadowOf(program).getNextStartedActivityForResult();
        shadowOf(program).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertSame(program.m_webview, shown(program));
    }

    @Test
    public void startupPageRangeShowsOnceTheViewerIsMade() throws Exception
    {
        // Matches the startup object exactly as it appears in PROGRAM once the quotes have been
        // replaced, so the replace swaps the workout startup for the "extra" page range.
        String startup = "\"startup\":{\"link_type\":\"%s\",\"link_identifier\":\"%s\"}";
        writeZip(PROGRAM.replace(String.format(startup, "workout", "workout"), String.format(startup, "pagerange", "extra")));
        FitProgramActivity program = openProgram().get();

        // The pager is shown only once its adapter has been made; the adapter is expected to hold
        // the startup range.
        assertSame(program.m_viewPager, shown(program));
        assertEquals("extra", program.m_pdfPagerAdapter.getPageRangeIdentifier());
    }

    @Test
    public void programThatCannotBeReadCloses()
    {
        // The filename points to a zip that was never written, so loading fails and the activity
        // is expected to finish.
        Intent intent = new Intent().putExtra(FitProgramActivity.FILENAME_PARAM, new File(folder.getRoot(), "missing.zip").getPath());

        assertTrue(Robolectric.buildActivity(FitProgramActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void recreatedProgramLoadsItsZipAgain()
    {
        ActivityController<FitProgramActivity> controller = openProgram();

        // Recreate builds a new activity from the same intent, and it is expected to load the zip
        // again and rebuild all four sections.
        controller.recreate();

        assertEquals(4, controller.get().m_programData.sections.size());
    }

    @Test
    public void programDataFindsEachTypeByIdentifierAndNothingElse()
    {
        ProgramData data = ProgramData.fromJson(PROGRAM);

        assertEquals("contents", ((Menu) data.getItem("contents", DataType.Menu)).identifier);
        assertEquals("pages/tips.html", ((Webpage) data.getItem("tips", DataType.Webpage)).path);
        // Pages keep their JSON order; they are not sorted.
        assertEquals(Arrays.asList(1, 3, 2), ((PageRange) data.getItem("extra", DataType.PageRange)).pages);
        assertEquals("videos/intro.mp4", ((Video) data.getItem("intro", DataType.Video)).path);
        assertEquals("Legs", ((Workout) data.getItem("legs", DataType.Workout)).title);
        // An unknown type string and an unknown identifier both return null rather than throwing.
        assertNull(data.getItem("contents", "book"));
        assertNull(data.getItem("missing", DataType.Menu));
    }

    @Test
    public void unpackZipFindsProgramJsonAndSkipsAnEntryThatEscapes() throws Exception
    {
        File output = folder.newFolder("out");

        // The result is the program.json file inside the unpacked fitprog folder.
        File programJson = Utils.unpackZip(zip, output);

        assertEquals(new File(output, "fitprog/program.json"), programJson);
        assertTrue(programJson.exists());
        // The output folder is "out" under the root, so "../outside.txt" would land in the root if
        // it were written.
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
    }
}
