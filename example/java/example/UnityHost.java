// The start, playing Unity's part (no registry serves Unity): it starts BillingActivity under
// Robolectric, then makes the Plugin calls given on the command line, by method name with their
// arguments, as Unity's AndroidJavaObject.Call does, from a thread of its own:
//   ShowToast("Hello", true); IsWebViewVisible()
// AddListing("id", "title", price, "currency") puts a product on the billing stand-in's store.
// After each call it runs the main looper, starts any activity that the call started (as Android
// would) and prints what a player would see.
package example;

import android.app.Activity;

import com.talrovan.zenlelia.BillingActivity;
import com.talrovan.zenlelia.Plugin;
import com.talrovan.zenlelia.iab.v3.BillingProcessor;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class UnityHost
{
    // PDFBox's font fallbacks are no part of what a player sees.
    static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    public static void main(String[] args)
    {
        PDFBOX_LOG.setLevel(Level.SEVERE);
        System.setProperty("unityhost.calls", String.join(" ", args));
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session
    {
        static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\(((?:\"[^\"]*\"|[^\")])*)\\)");
        static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|([^,\\s]+)");

        /** An activity on the stack, with the one that started it and the request code. */
        static class Screen
        {
            final ActivityController<? extends Activity> controller;
            final ShadowActivity starter;
            final int requestCode;

            Screen(ActivityController<? extends Activity> controller, ShadowActivity starter, int requestCode)
            {
                this.controller = controller;
                this.starter = starter;
                this.requestCode = requestCode;
            }
        }

        final Deque<Screen> screens = new ArrayDeque<>();
        int messagesShown = 0;
        int toastsShown = 0;

        @Test
        public void run() throws Exception
        {
            screens.push(new Screen(Robolectric.buildActivity(BillingActivity.class).setup(), null, -1));
            settle();
            System.out.println("in front: " + front().getClass().getSimpleName());
            Matcher call = CALL.matcher(System.getProperty("unityhost.calls"));
            while (call.find())
            {
                List<String> arguments = new ArrayList<>();
                Matcher argument = ARGUMENT.matcher(call.group(2));
                while (argument.find())
                {
                    arguments.add(argument.group(1) != null ? argument.group(1) : argument.group(2));
                }
                System.out.println("> " + call.group());
                report(callOnUnityThread(call.group(1), arguments));
            }
        }

        String callOnUnityThread(final String name, final List<String> arguments) throws Exception
        {
            final String[] returned = { null };
            Thread unityThread = new Thread(() -> returned[0] = call(name, arguments), "Unity");
            unityThread.start();
            unityThread.join();
            settle();
            return returned[0];
        }

        static String call(String name, List<String> arguments)
        {
            Object target = Plugin.Instance();
            Class<?> type = Plugin.class;
            if (name.equals("AddListing"))
            {
                target = null;
                type = BillingProcessor.class;
                name = "addListing";
            }
            for (Method method : type.getMethods())
            {
                if (!method.getName().equals(name) || method.getParameterCount() != arguments.size()) continue;
                Object[] values = new Object[arguments.size()];
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = value(method.getParameterTypes()[i], arguments.get(i));
                }
                try
                {
                    Object result = method.invoke(target, values);
                    return method.getReturnType() == void.class ? null : String.valueOf(result);
                }
                catch (IllegalAccessException | InvocationTargetException e)
                {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    return "error: " + cause;
                }
            }
            return "error: no call " + name + " taking " + arguments.size() + " arguments";
        }

        static Object value(Class<?> type, String text)
        {
            if (type == boolean.class) return Boolean.parseBoolean(text);
            if (type == int.class) return Integer.parseInt(text);
            if (type == float.class) return Float.parseFloat(text);
            if (type == double.class) return Double.parseDouble(text);
            return text;
        }

        Activity front()
        {
            return screens.peek().controller.get();
        }

        // Runs the main looper; starts what was started, and closes the front activity when it
        // finished, handing its result to its starter, until nothing changes. Robolectric records
        // starts without their starter: Plugin starts from Unity's activity, and the activities
        // it opens start theirs while in front.
        void settle() throws ClassNotFoundException
        {
            ShadowActivity starter = shadowOf(UnityPlayer.currentActivity);
            boolean changed = true;
            while (changed)
            {
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                ShadowActivity.IntentForResult started = starter.getNextStartedActivityForResult();
                changed = started != null || (front().isFinishing() && screens.size() > 1);
                if (started != null && started.intent.getComponent() == null)
                {
                    // A browser or the store's purchase screen: nothing here pays, so a purchase
                    // screen closes unpaid.
                    System.out.println("  opened outside the app: " + started.intent);
                    if (started.requestCode >= 0) starter.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
                }
                else if (started != null)
                {
                    Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.push(new Screen(Robolectric.buildActivity(type, started.intent).setup(), starter, started.requestCode));
                    starter = shadowOf(front());
                }
                else if (changed)
                {
                    Screen finished = screens.pop();
                    ShadowActivity shadow = shadowOf(finished.controller.get());
                    finished.controller.pause().stop().destroy();
                    if (finished.requestCode >= 0) finished.starter.callOnActivityResult(finished.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                    starter = shadowOf(front());
                }
            }
        }

        void report(String returned)
        {
            if (returned != null) System.out.println("  returned: " + returned);
            List<String[]> messages = UnityPlayer.sentMessages;
            for (; messagesShown < messages.size(); messagesShown++)
            {
                String[] message = messages.get(messagesShown);
                System.out.println("  to Unity: " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
            }
            if (ShadowToast.shownToastCount() > toastsShown)
            {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("  in front: " + front().getClass().getSimpleName());
        }
    }
}
