/*
 * A console for trying the app by hand. main prepares the JVM: it sets Robolectric's
 * instrumentation, starts the server and installs TLS trust for the server. It then runs Console
 * through JUnit, because RobolectricTestRunner is what supplies the Android environment. Console
 * launches a Device and reads one command per line from standard input, passing each to the
 * matching Device method. After each command it prints the screen. The run ends on quit, on end of
 * input, or when the activity finishes, and the exit status is 0 only if no failure was recorded.
 */
package org.milara.limits;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric, its host here, and drives it from commands typed one a line:
 * open N, type ID TEXT, tap ID, key LABEL, menu ID, pick N, button positive|negative, back, quit.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // With this false, Robolectric instruments the Android jars itself instead of using
        // preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The server is started before the app launches, so the app's first requests can reach it.
        Device.ensureServer();
        // Maven may already have fixed the JVM's TLS defaults, so hand the stand-in's trust store on directly
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream file = new FileInputStream("stubs/.tls/truststore.p12")) {
            store.load(file, "krapistub".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // This affects HttpsURLConnection instances created from now on; other HTTP clients keep
        // the JVM defaults.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // A first socket sets up the JDK's TLS classes now: set up later, under Robolectric's Conscrypt, they fail
        tls.getSocketFactory().createSocket().close();
        // Console is run as a test class, because only the runner gives it a Robolectric Android
        // environment.
        Result result = JUnitCore.runClasses(Console.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // System.exit also triggers the shutdown hook that stops the server.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Console {
        @Test
        public void run() throws Exception {
            Device device = Device.launch();
            show(device);
            // Input is read as UTF-8, so typed text can hold characters such as "⋅".
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.print("> ");
            System.out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                // The line is split into at most three words, so TEXT keeps its spaces. Example:
                // "type solve x + y = 3" gives "type", "solve" and "x + y = 3". A blank line gives
                // one empty word, which matches no command.
                String[] words = line.trim().split("\\s+", 3);
                try {
                    // Returning from the test is a success, so quitting exits with status 0.
                    if (words[0].equals("quit"))
                        return;
                    else if (words[0].equals("open"))
                        device.open(Integer.parseInt(words[1]));
                    else if (words[0].equals("type"))
                        device.type(words[1], words.length > 2 ? words[2] : "");
                    else if (words[0].equals("tap"))
                        device.tap(words[1]);
                    else if (words[0].equals("key"))
                        device.key(words[1]);
                    else if (words[0].equals("menu"))
                        device.menu(words[1]);
                    else if (words[0].equals("pick"))
                        device.pick(Integer.parseInt(words[1]));
                    else if (words[0].equals("button"))
                        device.button(words[1]);
                    else if (words[0].equals("back"))
                        device.back();
                    else if (!words[0].isEmpty())
                        System.out.println("commands: open N, type ID TEXT, tap ID, key LABEL, menu ID, pick N, "
                                + "button positive|negative, back, quit");
                    // The screen is printed after every command, unknown ones included.
                    show(device);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                // A back press on the last screen finishes the activity, and the console stops
                // there instead of driving a closed app.
                if (device.activity.isFinishing()) {
                    System.out.println("The app has closed.");
                    return;
                }
                System.out.print("> ");
                System.out.flush();
            }
        }

        /**
         * Prints, in order: title, visible fields, new toasts, the open dialog, every activity
         * start request, and the card HTML.
         */
        private static void show(Device device) {
            System.out.println("== " + device.activity.getTitle());
            for (String field : device.fields())
                System.out.println("   " + field);
            for (String toast : device.newToasts())
                System.out.println("toast: " + toast);
            AlertDialog dialog = device.dialog();
            if (dialog != null) {
                ListView items = dialog.getListView();
                System.out.println("dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
                // A dialog without a list, such as one that has only buttons, prints just its
                // title.
                for (int i = 0; items != null && i < items.getAdapter().getCount(); i++)
                    System.out.println("   " + i + ". " + items.getAdapter().getItem(i));
            }
            // All pending start requests are printed and consumed, so each one is shown only once.
            for (Intent intent; (intent = device.startedActivity()) != null; ) {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // For a chooser, the data and text of the wrapped intent are printed next to both
                // actions.
                Intent shown = inner != null ? inner : intent;
                System.out.println("starts: " + intent.getAction() + (inner != null ? " of " + inner.getAction() : "")
                        + (shown.getData() != null ? " " + shown.getData() : "")
                        + (shown.getStringExtra(Intent.EXTRA_TEXT) != null ? " \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
            }
            String html = device.cardHtml();
            if (html != null)
                System.out.println("card: " + html);
        }
    }
}
