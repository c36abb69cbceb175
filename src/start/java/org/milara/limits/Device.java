/*
 * Drives the app under Robolectric the way a user and a phone would. ensureServer must run before
 * launch so that the app's requests find the local KrApi server on port 8765. launch binds
 * StandInBillingStore to the billing intent, then follows MainActivity's start request into
 * ExamappActivity. Every user action (open, type, tap, key, menu, pick, button, back) ends with
 * settle(), so the screen has caught up before the caller reads it. view() turns the names the
 * caller uses into views, and newToasts, startedActivity and cardHtml read back what the app
 * showed.
 */
package org.milara.limits;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.StandInBillingStore;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import self.milara.examapp.ExamappActivity;

/**
 * Plays the phone for the app under Robolectric: starts it as the launcher would, hands the
 * billing intent the stand-in store, does what a user does on the screen, and runs the device
 * (main looper, clock, WebView page loads) until the app is quiet.
 */
public class Device {
    public final ExamappActivity activity;
    /**
     * Each WebView whose page load has already been reported; identity keys keep two distinct
     * WebViews apart even if they compare equal.
     */
    private final Set<WebView> loadedPages = Collections.newSetFromMap(new IdentityHashMap<WebView, Boolean>());
    /**
     * Number of toasts that newToasts has already returned, so that each toast is reported only
     * once.
     */
    private int toastsSeen;

    /** Starts the stand-in KrApi server from stubs/ unless something already listens on its port. */
    public static void ensureServer() throws IOException, InterruptedException {
        if (listening())
            return;
        // The log file is redirected into target/, and a process cannot be started with its output
        // going to a directory that does not exist.
        new File("target").mkdirs();
        final Process server = new ProcessBuilder("/usr/bin/python3", "stubs/krapi_server.py")
                .redirectErrorStream(true).redirectOutput(new File("target/krapi-server.log")).start();
        // The server process is destroyed when the JVM exits, so it does not outlive the run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms, up to 600 times, which is about a minute. If the port never opens,
        // the loop simply ends and the method returns without throwing.
        for (int i = 0; i < 600 && !listening(); i++) {
            // A server that has already died fails at once and points to its log, instead of
            // waiting out the full minute.
            if (!server.isAlive())
                throw new IOException("the KrApi stand-in stopped, see target/krapi-server.log");
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // Each probe waits at most 500 ms. A refused connection and a timeout both raise
            // IOException, and either one counts as not listening.
            socket.connect(new InetSocketAddress("localhost", 8765), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Taps the launcher icon: MainActivity starts, and the activity it asks for is started. */
    public static Device launch() {
        // The app binds this intent for billing. The shadow application answers that bind with
        // StandInBillingStore instead of a real service.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", "BillingService"), new StandInBillingStore());
        // setup() runs the activity through create, start and resume; MainActivity then records
        // the activity it asks to start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // ExamappActivity is built from MainActivity's own intent, so any extras that MainActivity
        // set reach it.
        Device device = new Device(Robolectric.buildActivity(ExamappActivity.class, next).setup().get());
        device.settle();
        return device;
    }

    public Device(ExamappActivity activity) {
        this.activity = activity;
    }

    /** Runs the device until no request is in flight and nothing is left on the main looper. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Wall-clock cap of 120 s, so a request that never finishes cannot hang the run.
        long deadline = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        // The device counts as settled only after three passes in a row find no work. Any work
        // found sets the count back to zero.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            looper.idle();
            // Page loads are reported between two idles: the first idle runs the tasks that load
            // pages, and the second runs whatever onPageFinished posts.
            finishPageLoads(activity.getWindow().getDecorView());
            looper.idle();
            // getNextScheduledTaskTime is zero when nothing is scheduled, which is why only a
            // positive value leads to the waiting branch.
            long next = looper.getNextScheduledTaskTime().toMillis();
            // Ajax threads run in real time, outside the looper. The code sleeps in real time and
            // then advances the looper clock by the same 20 ms, keeping the two clocks together.
            if (requestsInFlight()) {
                quiet = 0;
                sleep(20);
                looper.idleFor(Duration.ofMillis(20));
            } else if (next > 0) {
                quiet = 0;
                // Example: a task due at 5300 ms with uptime at 5000 ms gives a 300 ms sleep and a
                // 300 ms advance. A task that is already due gives a wait of 0.
                long wait = Math.max(0, next - SystemClock.uptimeMillis());
                sleep(wait);
                looper.idleFor(Duration.ofMillis(wait));
            } else {
                quiet++;
                sleep(20);
            }
        }
    }

    private static boolean requestsInFlight() {
        // Requests are recognised only by live threads named "droidQuery-ajax".
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("droidQuery-ajax") && thread.isAlive())
                return true;
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** A real WebView tells its client when the page it was given has loaded. */
    private void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = shadowOf(webView);
            // loadedPages.add returns false for a WebView already seen, so each WebView gets
            // onPageFinished at most once, even if it loads new data later. The call receives the
            // base URL of the last loadDataWithBaseURL.
            if (shadow.getLastLoadDataWithBaseURL() != null && shadow.getWebViewClient() != null
                    && loadedPages.add(webView))
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadDataWithBaseURL().baseUrl);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                finishPageLoads(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A view by its id name, or "container.N" for the N-th child of a container. */
    public View view(String name) {
        // Example: "solve_list.1" splits into "solve_list" and "1", which names child 1 of
        // solve_list.
        String[] parts = name.split("\\.");
        // getIdentifier returns 0 for an unknown name; that case is treated as no view rather than
        // passed to findViewById.
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + parts[0] + " on this screen");
        if (parts.length > 1)
            view = firstEditText(((ViewGroup) view).getChildAt(Integer.parseInt(parts[1])));
        return view;
    }

    /**
     * Only direct children are searched. If the view is not a group, or has no EditText child, the
     * view itself is returned.
     */
    private static View firstEditText(View view) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i) instanceof EditText)
                    return ((ViewGroup) view).getChildAt(i);
        return view;
    }

    public void open(int row) {
        ListView drawer = (ListView) view("left_drawer");
        // The row's view comes from the adapter itself, and the row number serves as both position
        // and id.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        settle();
    }

    public void type(String name, String text) {
        ((EditText) view(name)).setText(text);
        settle();
    }

    /** Clicks a view; an EditText gets a finger's touch, which focuses it. */
    public void tap(String name) {
        View view = view(name);
        if (view instanceof EditText) {
            // DOWN then UP at point (1,1) in the view's own coordinates, followed by an explicit
            // focus request.
            touch(view, MotionEvent.ACTION_DOWN, 1, 1);
            touch(view, MotionEvent.ACTION_UP, 1, 1);
            view.requestFocus();
        } else {
            view.performClick();
        }
        settle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool only after dispatch has finished with it.
        event.recycle();
    }

    /** Presses the key with this label on the custom keyboard, as a touch at its centre. */
    public void key(String label) {
        KeyboardView keyboardView = (KeyboardView) view("keyboardview");
        // A hidden keyboard throws instead of taking touches the user could not make.
        if (keyboardView.getVisibility() != View.VISIBLE)
            throw new IllegalStateException("the custom keyboard is hidden");
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            // String.valueOf turns a key with a null label into "null", so that key matches only
            // that text. The first key that matches wins.
            if (label.equals(String.valueOf(key.label))) {
                // Key coordinates start inside the padding. Example: key.x 100, width 50,
                // paddingLeft 4 gives a touch at x = 129.
                float x = key.x + key.width / 2f + keyboardView.getPaddingLeft();
                float y = key.y + key.height / 2f + keyboardView.getPaddingTop();
                touch(keyboardView, MotionEvent.ACTION_DOWN, x, y);
                touch(keyboardView, MotionEvent.ACTION_UP, x, y);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no key " + label);
    }

    public void menu(String name) {
        // An unknown menu name resolves to id 0.
        shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        settle();
    }

    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was ever shown or the latest one is dismissed; pick and
        // button then fail on that null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void pick(int item) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        settle();
    }

    public void button(String which) {
        // Any text other than "positive" clicks the negative button.
        dialog().getButton(which.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        settle();
    }

    public void back() {
        activity.onBackPressed();
        settle();
    }

    /** Texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> texts = new ArrayList<>();
        // Only toasts after the last call are returned. Example: 5 shown with 3 seen returns the
        // last 2 and sets the count to 5. Math.min keeps the start inside a list that is shorter
        // than the count.
        for (Toast toast : toasts.subList(Math.min(toastsSeen, toasts.size()), toasts.size()))
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")));
        toastsSeen = toasts.size();
        return texts;
    }

    /** The next activity that the app asked to start, or null. */
    public Intent startedActivity() {
        // Each call takes one intent off the shadow's queue, so repeated calls return the later
        // ones in turn.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The HTML of the result card on top of the screen, or null when the screen shows none. */
    public String cardHtml() {
        View grid = activity.findViewById(activity.getResources().getIdentifier("grid_container", "id",
                activity.getPackageName()));
        // Null is returned when grid_container is missing, has no children, or its first child is
        // empty.
        if (grid == null || ((ViewGroup) grid).getChildCount() == 0
                || ((ViewGroup) ((ViewGroup) grid).getChildAt(0)).getChildCount() == 0)
            return null;
        // The HTML comes from the activity's cache, keyed by the base pod, not from the WebView.
        return activity.getFullHtmlCache(activity.krApiConf.getBasePod());
    }

    /** The visible EditTexts, as "name: text" lines. */
    public List<String> fields() {
        List<String> lines = new ArrayList<>();
        // The walk starts at the content root, so the app's own views are included.
        collectFields(activity.findViewById(android.R.id.content), "", lines);
        return lines;
    }

    private void collectFields(View view, String container, List<String> lines) {
        // A view that is not shown ends the walk for its whole subtree.
        if (!view.isShown())
            return;
        String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof EditText)
            lines.add((name != null ? name : container) + ": " + ((EditText) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectFields(((ViewGroup) view).getChildAt(i),
                        name != null ? name + "." + i : container, lines);
    }
}
