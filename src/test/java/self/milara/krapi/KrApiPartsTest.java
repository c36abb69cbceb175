/*
 * Robolectric tests that drive the exam app through the Device helper. Each test launches
 * ExamappActivity, types into views by id and taps buttons, then reads what came out: the query
 * string of the started browser Intent, the card or cached HTML, new toasts, a dialog or listener
 * counts. Some tests build KrApiConf, KrApiSession, KrApiPod or KrApiChecker by hand instead. This
 * reaches branches that the screens rarely hit: a hand-made set of pods, an unreachable base URL,
 * or a checker that runs out of attempts. Device.ensureServer runs once, before any test launches
 * the activity.
 */
package self.milara.krapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.milara.limits.Device;
import org.robolectric.RobolectricTestRunner;

import self.milara.examapp.ExamappActivity;

/** The rules, branches and error paths that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class KrApiPartsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, ahead of every Device.launch below.
        Device.ensureServer();
    }

    @Test
    public void confReadsEachRuleAndKeepsBlurOffOnceCleared() {
        ExamappActivity activity = Device.launch().activity;
        KrApiConf conf = new KrApiConf(activity);
        // For this rule the test expects all three switches on and four fields, with the first
        // field, function, as the example field.
        conf.setRule("integral.definite");
        assertEquals("integral.definite", conf.getBasePod());
        assertEquals("integral", conf.getShortName());
        assertTrue(conf.withChoicer() && conf.withRedirector() && conf.withBlurred());
        assertArrayEquals(new String[]{"function", "bottom", "top", "x"}, conf.getFields());
        assertEquals("function", conf.getExampleField());

        conf.setRule("mathlog.logic");
        assertEquals("mathlog.logic", conf.getBasePod());
        assertFalse(conf.withChoicer() || conf.withRedirector());
        assertArrayEquals(new String[]{"expr"}, conf.getFields());

        // Blur is turned off before the rule changes, so the assert below checks that setRule for
        // another rule leaves that choice off.
        conf.setUseBlurred(false);
        conf.setRule("equation.one");
        assertFalse(conf.withBlurred());
    }

    private static String sent(Device device) {
        device.tap("browser_button");
        // The regex strips everything up to and including the first '?', and Uri.decode undoes
        // percent escapes. For example, "...?function=1%2Fx&x=x" gives "function=1/x&x=x". A
        // string with no '?' passes through unchanged.
        return Uri.decode(device.startedActivity().getDataString().replaceAll("^[^?]*\\?", ""));
    }

    @Test
    public void screensFillBlankFieldsWithTheirDefaults() {
        Device device = Device.launch();
        device.type("limit", "1/x");
        device.tap("go_button");
        // Only the limit field was typed, so x, x0 and infinity are the screen's defaults.
        assertEquals("function=1/x&x=x&x0=oo&infinity=1", sent(device));
        device.type("x0", "-oo");
        device.tap("go_button");
        // With x0 typed as -oo, infinity is expected to follow its sign and become -1.
        assertEquals("function=1/x&x=x&x0=-oo&infinity=-1", sent(device));

        device.open(1);
        device.tap("toggle_limits_link");
        device.type("function", "X^2");
        device.tap("go_button");
        // Typed "X^2" is expected to go out lowercased as x^2, with bottom 0 and top 1 filled in
        // once the limits are shown.
        assertEquals("function=x^2&x=x&bottom=0&top=1", sent(device));

        device.open(8);
        device.type("function", "1/n^2");
        device.tap("go_button");
        assertEquals("function=1/n^2&x=n&bottom=1&top=oo", sent(device));

        device.open(10);
        device.type("function", "exp(x)");
        device.tap("go_button");
        assertEquals("function=exp(x)&x=x&x0=0&n=12", sent(device));

        device.open(11);
        device.type("function", "x");
        device.tap("go_button");
        assertEquals("function=x&x=x&a=-pi&b=pi", sent(device));

        device.open(13);
        device.type("x", "cos(t)");
        device.type("y", "sin(t)");
        device.tap("go_button");
        // Unlike the screens above, blank t, bottom and top go out as empty values rather than
        // defaults.
        assertEquals("x=cos(t)&y=sin(t)&t=&bottom=&top=", sent(device));
    }

    @Test
    public void systemRowsWithoutEqualsAreEqualToZeroAndEmptySidesAreSkipped() {
        Device device = Device.launch();
        device.open(5);
        // Two taps add the rows solve_list.1 and solve_list.2 under solve1.
        device.tap("plus_button");
        device.tap("plus_button");
        device.type("solve1", "x - y");
        device.type("solve_list.1", "= 5");
        device.type("solve_list.2", "x + y = 4");
        device.tap("solve_button");
        String html = device.cardHtml();
        // "x - y" has no '=', so it is expected as "x - y = 0". The row "= 5" has an empty left
        // side and is expected to be left out. The answer x = y, 2x = 4, gives x = y = 2.
        String input = "<h3>Input</h3><div class=\"subpod\">$x - y = 0$</div><hr/><div class=\"subpod\">$x + y = 4$</div><hr/>";
        // The input block may be followed by another pod heading or may close the card.
        assertTrue(html, html.contains(input + "<h3>") || html.endsWith(input + "</div>"));
        assertTrue(html, html.contains("$x = 2,\\ y = 2$"));
    }

    @Test
    public void aPodThatFailsOnTheServerShowsItsErrorAndNoResult() {
        Device device = Device.launch();
        device.open(7);
        device.type("solve", "x = 1");
        device.tap("solve_button");
        // The server's message for "x = 1" on this screen is expected as a toast, with no HTML
        // cached for the pod's rule and the progress bar hidden.
        assertTrue(device.newToasts().contains("An inequation needs <, >, <= or >="));
        assertNull(device.activity.getFullHtmlCache("inequation.one"));
        assertFalse(device.view("progressbar").isShown());
    }

    @Test
    public void aStatusThatTheInputDoesNotTakeEndsInTryAgain() {
        Device device = Device.launch();
        device.open(1);
        device.type("function", "x^2");
        // performClick is used rather than tap, and a KrApiInput for derivative.one is created
        // before device.settle runs the queued work. The integral run is then expected to end in
        // err_try_again and cache nothing.
        device.view("go_button").performClick();
        KrApiConf derivative = new KrApiConf(device.activity);
        derivative.setRule("derivative.one");
        new KrApiInput(device.activity, derivative);
        device.settle();
        assertTrue(device.newToasts().contains(device.activity.getString(R.string.err_try_again)));
        assertNull(device.activity.getFullHtmlCache("integral.definite"));
    }

    @Test
    public void renderingPrefersImageThenLatexHtmlPprintPrettyAndBlursLongLatex() throws Exception {
        Device device = Device.launch();
        device.open(4);
        device.type("solve", "x = 1");
        device.tap("solve_button");
        ExamappActivity activity = device.activity;
        KrApiConf conf = new KrApiConf(activity.krApiConf);
        // Session pods are limited to the three names filled below.
        conf.setAvailPods(new String[]{"kinds", "short", "long"});
        KrApiSession session = new KrApiSession(activity, KrApiSession.input, conf);
        // Nine <br>-separated lines; the "Long" pod adds a tenth.
        String nine = "1<br>2<br>3<br>4<br>5<br>6<br>7<br>8<br>9";
        // Each "Kinds" subpod pairs two forms, so the expected HTML shows which one wins. img
        // beats latex, latex beats android, android beats pprint, and pprint beats pretty; pretty
        // alone still shows.
        String[][] pods = {
                {"kinds", "{title: 'Kinds', subpods: [{img: 'p.png', latex: '$a$'}, {latex: '$b$', android: '<i>c</i>'},"
                        + " {android: '<i>d</i>', pprint: 'e'}, {pprint: 'f<g', pretty: 'h'}, {pretty: 'k'}]}"},
                {"short", "{title: 'Short', subpods: [{latex: '" + nine + "'}]}"},
                {"long", "{title: 'Long', subpods: [{latex: '" + nine + "<br>10'}]}"}};
        for (String[] pod : pods) {
            KrApiPod krApiPod = new KrApiPod(pod[0], "s");
            krApiPod.fillFromRemoteData(new JSONObject(pod[1]));
            krApiPod.setStatusOK();
            session.appendPod(krApiPod);
        }
        activity.krApiRendering.fillSession(session);
        String html = activity.getFullHtmlCache("equation.one");
        // The pprint text "f<g" is expected inside <pre> with '<' escaped as &lt;.
        assertTrue(html, html.contains("<h3>Kinds</h3><p align=\"center\"><img width=\"100%\" "
                + "src=\"http://localhost:8765/v1/krcore-images/p.png\" ></p><hr/><div class=\"subpod\">$b$</div><hr/>"
                + "<i>d</i><hr/><pre>f&lt;g</pre><hr/><pre>k</pre><hr/>"));
        // Nine lines stay as sent, with no blur.
        assertTrue(html, html.contains("<h3>Short</h3><div class=\"subpod\">" + nine + "</div>"));
        // Ten lines are split after the sixth, each <br> becomes "<br/>\n", and a warning div
        // follows.
        assertTrue(html, html.contains("<h3>Long</h3><div class=\"subpod\"><p>1<br/>\n2<br/>\n3<br/>\n4<br/>\n5<br/>\n6<br/>\n"
                + "<div align=\"center\" class=\"warning-text\""));
        assertTrue(html, html.contains("<span class=\"blurry-text\" onClick=\"javascript:KrApi.removeBlurred()\">7<br/>\n"
                + "8<br/>\n9<br/>\n10<br/>\n</span></p></div>"));
        assertTrue(shadowOf((WebView) device.view("latex_view")).getLastLoadDataWithBaseURL().data
                .contains("<script type='text/javascript' src='https://"));
        // A second loader is made before the first's URL is read, to check that it does not change
        // the first one's.
        KrApiImageLoader first = new KrApiImageLoader(activity, "p.png");
        new KrApiImageLoader(activity, "q.png");
        assertEquals("http://localhost:8765/v1/krcore-images/p.png", first.getFullImgUrl());
    }

    @Test
    public void statusesAreReadAlikeInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under Turkish case rules 'I' lowercases to dotless 'ı' and 'i' uppercases to 'İ'. The
        // test expects a dialog anyway, and the finally block restores the old default so later
        // tests are unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Device device = Device.launch();
            device.open(4);
            device.type("solve", "2x = 4");
            device.tap("solve_button");
            assertNotNull(device.dialog());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aSessionWhosePodsCannotBeCreatedStillLoads() {
        Device device = Device.launch();
        final Resources real = device.activity.getResources();
        // Only krapi_base_url is swapped, for "localhost:1", where no server is expected to
        // listen; every other string comes from the real resources.
        final Resources unreachable = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.krapi_base_url ? "localhost:1" : super.getString(id);
            }
        };
        // Just the session gets the swapped resources; KrApiConf and KrApiInput below use the real
        // activity.
        Context context = new ContextWrapper(device.activity) {
            @Override
            public Resources getResources() {
                return unreachable;
            }
        };
        KrApiConf conf = new KrApiConf(device.activity);
        KrApiSession session = new KrApiSession(context, new KrApiInput(device.activity, conf), conf);
        session.createAll();
        device.settle();
        // Failed pod creation is expected to still mark the session complete and to show
        // err_try_again.
        assertTrue(session.isComplete());
        assertTrue(device.newToasts().contains(device.activity.getString(R.string.err_try_again)));
    }

    @Test
    public void checkerGivesUpAfterItsAttempts() {
        ExamappActivity activity = Device.launch().activity;
        KrApiConf conf = new KrApiConf(activity);
        // Counters for onNext, onComplete and onStopAttempts, in that order.
        final int[] calls = new int[3];
        KrApiChecker checker = new KrApiChecker();
        checker.setCheckListener(new KrApiCheckerListener() {
            public void onNext(KrApiSession krApiSession) { calls[0]++; }
            public void onSessionSuccess() { }
            public void onComplete() { calls[1]++; }
            public void onTick(KrApiSession krApiSession) { }
            public void onStopAttempts() { calls[2]++; }
        });
        checker.runChecker(activity, new KrApiSession(activity, null, conf));
        int attempts = activity.getResources().getInteger(R.integer.krapi_checker_attempts);
        int timeout = activity.getResources().getInteger(R.integer.krapi_checker_timeout);
        // The product is cast to long so that large resource values cannot overflow int. If
        // attempts were 3 and timeout 1000, this idles 4000 ms, after which no stop is expected
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) timeout * (attempts + 1)));
        assertEquals(0, calls[2]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) timeout * 5));
        // After five more timeouts, onNext is expected attempts + 1 times, onComplete never and
        // onStopAttempts once.
        assertArrayEquals(new int[]{attempts + 1, 0, 1}, calls);
    }
}
