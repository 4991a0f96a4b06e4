/*
 * Gives the tests Unity's side of the plugin and ways to drive Android views under Robolectric.
 * start resets the static Plugin instance and the recorded Unity messages before setting up
 * BillingActivity, so each test begins clean. messages, find, texts and tap read and poke the view
 * tree, and idle advances the main looper in frame-sized steps. pdf writes PDFBox documents whose
 * band and link layout the PDF tests depend on.
 */
package com.talrovan.zenlelia;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Unity's side for the tests: starts BillingActivity with a fresh Plugin, and makes PDFs. */
public class Host
{
    public static BillingActivity start()
    {
        // The instance is static, so it is cleared to keep an earlier test's Plugin from being
        // reused. sentMessages is static too and is cleared for the same reason.
        Plugin.m_instance = null;
        UnityPlayer.sentMessages.clear();
        return Robolectric.buildActivity(BillingActivity.class).setup().get();
    }

    /** The messages sent to Unity, as "object.method(message)". */
    public static List<String> messages()
    {
        List<String> messages = new ArrayList<String>();
        for (String[] message : UnityPlayer.sentMessages)
        {
            // For example, {"Obj", "method", "x"} becomes Obj.method(x). The message is not
            // quoted, so an empty one reads as method().
            messages.add(message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        return messages;
    }

    /** The views of that type in the tree, in drawing order. */
    public static <T extends View> List<T> find(View root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // The root is listed first, then each child's subtree in child index order (depth-first
        // pre-order). Tests rely on this order when they pick views by index.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts of the shown text views in the tree. */
    public static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<String>();
        for (TextView view : find(root, TextView.class))
        {
            // Only each view's own visibility is checked, so INVISIBLE or GONE views are skipped,
            // but a visible view under a hidden parent is still listed.
            if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** A finger put down at (x, y) and lifted. */
    public static void tap(View view, float x, float y)
    {
        // A down at time 0 and an up at 10 ms, both sent through dispatchTouchEvent, so listeners
        // and onTouchEvent see a whole tap. x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper for that long, a frame (16 ms) at a time. */
    public static void idle(long milliseconds)
    {
        // For example, 40 ms runs steps of 16, 16 and 8; a value of 0 or less runs nothing.
        for (long frame = 0; frame < milliseconds; frame += 16)
        {
            ShadowLooper.idleMainLooper(Math.min(16, milliseconds - frame), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A letter-size PDF whose pages each have a blue band at the top. With three pages or more,
     * page 1 has links: (72,700)-(272,750) goes to page 3, (72,100)-(272,150) opens uri, and
     * (300,100)-(500,150) goes to the named destination "last" (the last page).
     */
    public static File pdf(File file, int pages, String uri) throws Exception
    {
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++)
        {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            content.setNonStrokingColor(0f, 0f, 1f);
            // The band spans y 600 to 750 in PDF points from the bottom of a 792-point page, which
            // is 42 to 192 from the top. PdfTest samples 100 from the top and expects blue there.
            content.addRect(50, 600, 500, 150);
            content.fill();
            content.close();
        }
        // The page link targets index 2, so links need three pages; with one or two pages the file
        // has no links at all.
        if (pages >= 3)
        {
            PDPageFitDestination third = new PDPageFitDestination();
            third.setPage(document.getPage(2));
            PDPageFitDestination last = new PDPageFitDestination();
            last.setPage(document.getPage(pages - 1));
            PDDestinationNameTreeNode names = new PDDestinationNameTreeNode();
            // "last" is reachable only through the catalog's name tree, so a reader has to look
            // the name up to find the last page.
            names.setNames(Collections.singletonMap("last", last));
            PDDocumentNameDictionary nameDictionary = new PDDocumentNameDictionary(document.getDocumentCatalog());
            nameDictionary.setDests(names);
            document.getDocumentCatalog().setNames(nameDictionary);
            PDActionURI uriAction = new PDActionURI();
            uriAction.setURI(uri);
            // This PDRectangle takes x, y, width and height, so (72, 700, 200, 50) spans 72 to 272
            // across and 700 to 750 up from the bottom.
            link(document, new PDRectangle(72, 700, 200, 50), goTo(third));
            link(document, new PDRectangle(72, 100, 200, 50), uriAction);
            link(document, new PDRectangle(300, 100, 200, 50), goTo(new PDNamedDestination("last")));
        }
        // The file is returned so that callers can chain into getPath().
        document.save(file);
        document.close();
        return file;
    }

    static PDActionGoTo goTo(PDDestination destination)
    {
        PDActionGoTo action = new PDActionGoTo();
        action.setDestination(destination);
        return action;
    }

    static void link(PDDocument document, PDRectangle rectangle, org.apache.pdfbox.pdmodel.interactive.action.PDAction action) throws Exception
    {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(rectangle);
        link.setAction(action);
        // Every link goes on the first page, in the order added. PdfTest relies on that order when
        // it reads pageLinks by index.
        document.getPage(0).getAnnotations().add(link);
    }
}
