/*
 * Tests the app's screens end to end against the local KrApi server, which @BeforeClass makes sure
 * is running. Each test launches a fresh Device through MainActivity and stores it in the field
 * that text() reads. The drawer row numbers used throughout follow the services list, with rows 0
 * to 14 as screens and row 15 as the privacy policy. solve opens a row, fills fields, taps a
 * button and lets the device settle. Results are then checked as fragments of the card's HTML, and
 * state is checked through view visibility, toasts, dialogs and start requests.
 */
package org.milara.limits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import self.milara.examapp.ExamappActivity;
import self.milara.examapp.R;

/** One test a job, through the app as MainActivity starts it, against the stand-in KrApi server. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Set by launch or solve in each test; text() and the assertions read this device.
     */
    private Device device;

    @BeforeClass
    public static void server() throws Exception {
        Device.ensureServer();
    }

    /**
     * fieldsAndTexts alternates a view name and its text, for example "limit", "sin(x)/x", "x0",
     * "0". An odd count throws when the last name has no text.
     */
    private Device solve(int row, String button, String... fieldsAndTexts) {
        device = Device.launch();
        device.open(row);
        for (int i = 0; i < fieldsAndTexts.length; i += 2)
            device.type(fieldsAndTexts[i], fieldsAndTexts[i + 1]);
        device.tap(button);
        return device;
    }

    private String text(String id) {
        return ((EditText) device.view(id)).getText().toString();
    }

    private static void assertContains(String expected, String actual) {
        // A null card fails with its own message, instead of a NullPointerException from contains.
        assertNotNull("nothing shown, expected " + expected, actual);
        assertTrue(actual + " should contain " + expected, actual.contains(expected));
    }

    @Test
    public void launchShowsTheLimitScreenOrTheLastOneAndListsTheScreens() {
        device = Device.launch();
        ExamappActivity activity = device.activity;
        // On a first launch the Limit screen shows, with the Limit logo in the toolbar.
        assertEquals("Limit", activity.getTitle().toString());
        assertNotNull(device.view("limit"));
        Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        assertEquals(R.mipmap.ic_limit_launcher, shadowOf(bar.getLogo()).getCreatedFromResId());
        ListView drawer = (ListView) device.view("left_drawer");
        // 16 rows in all: 15 screens and the privacy policy at row 15.
        assertEquals(16, drawer.getAdapter().getCount());
        assertEquals("Integral", drawer.getAdapter().getItem(1));
        assertEquals("Maths logic", drawer.getAdapter().getItem(14));
        assertEquals("Privacy policy", drawer.getAdapter().getItem(15));

        // Opening the equation screen and launching again checks that a launch reopens the last
        // screen, with that screen's logo.
        device.open(4);
        device = Device.launch();
        assertNotNull(device.view("solve_button"));
        assertEquals(R.mipmap.ic_equation_launcher,
                shadowOf(((Toolbar) device.activity.findViewById(R.id.action_bar)).getLogo()).getCreatedFromResId());
    }

    @Test
    public void drawerOpensEachScreenWithItsTitle() {
        device = Device.launch();
        String[] titles = device.activity.getResources().getStringArray(R.array.services_array);
        // Stops before row 15, because that row opens a browser instead of a screen.
        for (int row = 0; row < 15; row++) {
            device.open(row);
            assertEquals(titles[row], device.activity.getTitle().toString());
            assertTrue(device.view("grid_container").isShown());
        }
    }

    @Test
    public void privacyPolicyRowAsksForABrowser() {
        device = Device.launch();
        device.open(15);
        Intent intent = device.startedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.examapp-site.example/s/android-privacy-policy/", intent.getDataString());
    }

    @Test
    public void limit() {
        solve(0, "go_button", "limit", "sin(x)/x", "x0", "0");
        // The limit of sin(x)/x at 0 must show as 1 under the "Limit" heading.
        assertContains("<h3>Limit</h3><div class=\"subpod\">$1$", device.cardHtml());
    }

    @Test
    public void integralDefiniteIndefiniteAndLimitsToggle() {
        solve(1, "go_button", "function", "x^2");
        assertContains("<h3>Antiderivative</h3><div class=\"subpod\">$C + \\frac{x^{3}}{3}$", device.cardHtml());
        // Limits start hidden. The link shows them, and the button hides them and brings the link
        // back.
        assertFalse(device.view("limits").isShown());
        device.tap("toggle_limits_link");
        assertTrue(device.view("limits").isShown());
        device.type("bottom", "0");
        device.type("top", "3");
        device.tap("go_button");
        // With bounds 0 and 3, the integral of x^2 is 9.
        assertContains("<h3>Definite integral</h3><div class=\"subpod\">$9$", device.cardHtml());
        device.tap("toggle_limits_button");
        assertFalse(device.view("limits").isShown());
        assertTrue(device.view("toggle_limits_link").isShown());
    }

    @Test
    public void derivative() {
        solve(2, "go_button", "function", "x^3");
        assertContains("<h3>Derivative</h3><div class=\"subpod\">$3 x^{2}$", device.cardHtml());
    }

    @Test
    public void differentialEquationWithCauchyConditions() {
        device = Device.launch();
        device.open(3);
        // Cauchy conditions start hidden and are shown by toggle_cauchy_link.
        assertFalse(device.view("cauchy").isShown());
        device.tap("toggle_cauchy_link");
        assertTrue(device.view("cauchy").isShown());
        device.type("solve", "y'' + y = 0");
        device.type("cauchy_x_0", "0");
        device.type("cauchy_y_0", "1");
        device.type("cauchy_x_1", "0");
        device.type("cauchy_y_1", "0");
        device.tap("solve_button");
        assertContains("<h3>Solution</h3><div class=\"subpod\">$y{\\left(x \\right)} = \\cos{\\left(x \\right)}$",
                device.cardHtml());
        device.tap("toggle_cauchy_button");
        assertFalse(device.view("cauchy").isShown());
    }

    @Test
    public void equation() {
        solve(4, "solve_button", "solve", "x^2 - 5*x + 6 = 0");
        // Both roots must appear as separate subpods, divided by a rule.
        assertContains("$x = 2$</div><hr/><div class=\"subpod\">$x = 3$", device.cardHtml());
    }

    @Test
    public void systemOfEquationsWithRowsAddedAndRemoved() {
        device = Device.launch();
        device.open(5);
        // With a single row, minus is disabled. Two plus taps give 3 rows, one minus leaves 2, and
        // at the end one more minus leaves 1 with minus disabled again.
        assertFalse(device.view("minus_button").isEnabled());
        device.tap("plus_button");
        device.tap("plus_button");
        assertEquals(3, ((ViewGroup) device.view("solve_list")).getChildCount());
        device.tap("minus_button");
        assertEquals(2, ((ViewGroup) device.view("solve_list")).getChildCount());
        device.type("solve1", "x + y = 3");
        // "solve_list.1" reaches the EditText in the second row of the system.
        device.type("solve_list.1", "x - y = 1");
        device.tap("solve_button");
        // The solution x = 2, y = 1 satisfies both x + y = 3 and x - y = 1.
        assertContains("$x = 2,\\ y = 1$", device.cardHtml());
        device.tap("minus_button");
        assertEquals(1, ((ViewGroup) device.view("solve_list")).getChildCount());
        assertFalse(device.view("minus_button").isEnabled());
    }

    @Test
    public void complexNumber() {
        solve(6, "go_button", "function", "(3+4*i)/(1-2*i)");
        assertContains("$Re = -1$", device.cardHtml());
        assertContains("$Im = 2$", device.cardHtml());
        assertContains("$|z| = \\sqrt{5}$", device.cardHtml());
    }

    @Test
    public void inequation() {
        solve(7, "solve_button", "solve", "x^2 - 4 > 0");
        assertContains("$\\left(-\\infty, -2\\right) \\cup \\left(2, \\infty\\right)$", device.cardHtml());
    }

    @Test
    public void sumOfSeries() {
        solve(8, "go_button", "function", "1/n^2");
        assertContains("<h3>Sum</h3><div class=\"subpod\">$\\frac{\\pi^{2}}{6}$", device.cardHtml());
    }

    @Test
    public void xyGraph() {
        solve(9, "go_button", "function", "sin(x)");
        assertContains("<img width=\"100%\" src=\"http://localhost:8765/v1/krcore-images/", device.cardHtml());
    }

    @Test
    public void taylorSeries() {
        solve(10, "go_button", "function", "exp(x)", "n", "3");
        assertContains("$\\frac{x^{3}}{6} + \\frac{x^{2}}{2} + x + 1$", device.cardHtml());
    }

    @Test
    public void fourierSeries() {
        solve(11, "go_button", "function", "x");
        assertContains("<h3>Fourier series</h3><div class=\"subpod\">$2 \\sin{\\left(x \\right)}", device.cardHtml());
    }

    @Test
    public void polarGraph() {
        solve(12, "go_button", "function", "1 + cos(x)");
        assertContains("<h3>Polar graph</h3><p align=\"center\"><img", device.cardHtml());
    }

    @Test
    public void parametricGraph() {
        solve(13, "go_button", "x", "cos(t)", "y", "sin(t)");
        assertContains("<h3>Parametric graph</h3><p align=\"center\"><img", device.cardHtml());
    }

    @Test
    public void mathsLogic() {
        solve(14, "go_button", "expr", "a & (b | ~a)");
        assertContains("<h3>Simplified</h3><div class=\"subpod\">$a \\wedge b$", device.cardHtml());
        assertContains("<h3>Truth table</h3>", device.cardHtml());
    }

    @Test
    public void examplesFillTheFieldsAndTheRowsOfTheSystem() {
        device = Device.launch();
        device.menu("action_examples");
        // The first example offered on the Limit screen is sin(x)/x, and picking item 1 fills both
        // limit and x0.
        assertEquals("sin(x)/x", device.dialog().getListView().getAdapter().getItem(0));
        device.pick(1);
        assertEquals("(1+1/x)^x", text("limit"));
        assertEquals("oo", text("x0"));

        device.open(5);
        device.menu("action_examples");
        device.pick(1);
        // The system's second example fills three rows, adding rows as needed.
        assertEquals(3, ((ViewGroup) device.view("solve_list")).getChildCount());
        assertEquals("x + y + z = 6", text("solve1"));
        assertEquals("z = 2*x", text("solve_list.2"));
    }

    @Test
    public void choiceOfAnAmbiguousInput() {
        solve(4, "solve_button", "solve", "2x = 4");
        // "2x = 4" is ambiguous, so a choice dialog opens and no card appears until an item is
        // picked.
        assertEquals("2⋅x = 4", device.dialog().getListView().getAdapter().getItem(0));
        assertNull(device.cardHtml());
        device.pick(0);
        // Picking an item writes the chosen form back into the field.
        assertEquals("2*x = 4", text("solve"));
        assertContains("<h3>Solutions</h3><div class=\"subpod\">$x = 2$", device.cardHtml());

        device.type("solve", "3x = 9");
        device.tap("solve_button");
        // Solving another equation and closing its card means the card checked later can only come
        // from the second "2x = 4".
        device.tap("close_session");
        device.type("solve", "2x = 4");
        device.tap("solve_button");
        device.button("negative");
        // The negative button keeps the typed text as it is, and the equation is still solved.
        assertEquals("2x = 4", text("solve"));
        assertContains("<h3>Solutions</h3><div class=\"subpod\">$x = 2$", device.cardHtml());
    }

    @Test
    public void shareAndBrowserButtonsOfACard() {
        solve(2, "go_button", "function", "x^3");
        String link = "https://www.examapp-site.example/solve?function=x%5E3&x=x";
        device.tap("share_button");
        Intent chooser = device.startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is a fixed phrase followed by the link, which encodes "^" as %5E.
        assertEquals("Solved with the maths solver: " + link, share.getStringExtra(Intent.EXTRA_TEXT));
        device.tap("browser_button");
        assertEquals(link, device.startedActivity().getDataString());
    }

    @Test
    public void closeRemovesTheCardAndItsCachedResult() {
        solve(2, "go_button", "function", "x^3");
        // The result is cached under the key "derivative.one", and closing the card removes it
        // from the cache.
        assertNotNull(device.activity.getFullHtmlCache("derivative.one"));
        device.tap("close_session");
        assertNull(device.cardHtml());
        assertNull(device.activity.getFullHtmlCache("derivative.one"));
        device.open(0);
        device.open(2);
        // After a close, going to another screen and back shows no card.
        assertNull(device.cardHtml());
    }

    @Test
    public void comingBackShowsTheLastResultAndInput() {
        solve(2, "go_button", "function", "x^3");
        String html = device.cardHtml();
        device.open(0);
        device.open(2);
        assertEquals("x^3", text("function"));
        // Coming back restores both the input and the same card HTML, and the WebView is asked to
        // re-queue MathJax.
        assertEquals(html, device.cardHtml());
        WebView page = (WebView) device.view("latex_view");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("MathJax.Hub.Queue"));
    }

    @Test
    public void customKeyboardInsertsDeletesClearsAndBackHidesIt() {
        device = Device.launch();
        device.open(4);
        device.tap("solve");
        assertTrue(device.view("keyboardview").isShown());
        device.key("x");
        device.key("^");
        device.key("2");
        device.key("=");
        // The keys build "x^2=", DEL removes the "=", and C clears the field.
        device.key("DEL");
        assertEquals("x^2", text("solve"));
        device.key("C");
        assertEquals("", text("solve"));
        device.back();
        // The first back hides the keyboard without finishing the activity.
        assertFalse(device.view("keyboardview").isShown());
        assertFalse(device.activity.isFinishing());

        device.open(14);
        device.tap("expr");
        device.key("~");
        device.key("d");
        assertEquals("~d", text("expr"));

        device.open(3);
        device.tap("solve");
        // On the differential equation screen the custom keyboard stays hidden until
        // toggle_keyboard is tapped.
        assertFalse(device.view("keyboardview").isShown());
        device.tap("toggle_keyboard");
        device.tap("solve");
        device.key("y'");
        device.key("+");
        device.key("y");
        assertEquals("y'+y", text("solve"));
        device.back();
        // The first back hides the keyboard and the second finishes the activity.
        device.back();
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void unpaidStoreKeepsLongResultsBlurredAndBuysNothing() {
        solve(14, "go_button", "expr", "(a | b) & (c | d) & ~(a & d)");
        // With ads shown and blurring on, a long logic result is blurred behind a span that calls
        // KrApi.removeBlurred.
        assertTrue(ExamappActivity.show_ads && device.activity.use_blurred);
        String html = device.cardHtml();
        assertContains("<span class=\"blurry-text\" onClick=\"javascript:KrApi.removeBlurred()\">", html);
        WebView page = (WebView) device.view("latex_view");
        Object bridge = shadowOf(page).getJavascriptInterface("KrApi");
        // Pending start requests are drained first, so the assertNull below sees only what
        // removeBlurred started.
        while (shadowOf(device.activity).getNextStartedActivityForResult() != null)
            continue;
        ((self.milara.krapi.KrApiWebInterface) bridge).removeBlurred();
        device.settle();
        // removeBlurred starts nothing, and reopening the screen shows the result still blurred.
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());
        device.open(0);
        device.open(14);
        assertContains("blurry-text", device.cardHtml());
    }

    @Test
    public void emptyFieldSendsNothingAndBadInputShowsTheServersError() {
        solve(0, "go_button");
        // With no input, nothing is sent: no toast appears and no card appears.
        assertTrue(device.newToasts().isEmpty());
        assertNull(device.cardHtml());
        device.type("limit", "sin(x");
        device.tap("go_button");
        List<String> toasts = device.newToasts();
        // Unbalanced brackets produce the server's error as the latest toast, and no card is
        // shown.
        assertEquals("Could not read \"sin(x\": check the brackets and the operators", toasts.get(toasts.size() - 1));
        assertNull(device.cardHtml());
    }
}
