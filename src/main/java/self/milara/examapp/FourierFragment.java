/*
 * Shows a Fourier series screen with inputs for the function, the variable and the two bounds. It
 * wires them to the host activity's shared keyboard, configuration and examples objects and to a
 * new rendering, checker and input pipeline. Go reads the fields, fills in defaults for empty
 * ones, and hands a JSON request to krApiInput. The checker callbacks then fill the rendering and
 * move the progress bar. The rendered HTML is cached in the activity's preferences by base pod, so
 * a session can be restored when the view is created again. The protected fields let a subclass
 * reuse this flow with its own layout, rule, field ids and defaults.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.milara.krapi.KrApiChecker;
import self.milara.krapi.KrApiCheckerListener;
import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiExamplesListener;
import self.milara.krapi.KrApiInput;
import self.milara.krapi.KrApiInputListener;
import self.milara.krapi.KrApiRendering;
import self.milara.krapi.KrApiRenderingListener;
import self.milara.krapi.KrApiSession;

public class FourierFragment extends Fragment {

    /**
     * Kept so that solveButtonClicked can find the input fields again.
     */
    private View rootView;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private ExamappActivity mHostActivity;
    CalculatorKeyboard calculatorKeyboard;
    private KrApiExamples krApiExamples;
    private KrApiConf krApiConf;
    /**
     * A static copy of the activity's flag, taken each time the view is created.
     */
    private static boolean show_ads;
    private Button noAdsButton;
    // The screen's layout, keyboard and rule, its two bound fields with their keys, and the defaults of
    // the variable and the bounds: SumofSeriesFragment sets its own.
    protected int layoutId = R.layout.fragment_fourier;
    protected int keyboardId = R.layout.fourier_keyboard;
    protected String rule = "series.fourier";
    protected int aId = R.id.a;
    protected int bId = R.id.b;
    protected String aKey = "a";
    protected String bKey = "b";
    protected String xDefault = "x";
    protected String aDefault = "-pi";
    protected String bDefault = "pi";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout and get the root view
        rootView = inflater.inflate(layoutId, container, false);
        final GridLayout gridLayout = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();

        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);

        final EditText xInput = (EditText) rootView.findViewById(R.id.x);

        final EditText aInput = (EditText) rootView.findViewById(aId);

        final EditText bInput = (EditText) rootView.findViewById(bId);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        // The keyboard is shared by all screens, so each fragment has to set its own layout when
        // its view is built.
        calculatorKeyboard.setLayout(keyboardId);

        Bundle args = getArguments();
        // A missing argument bundle or key means the keyboard is not hidden by default.
        Boolean hideKeyBoard = args != null ? args.getBoolean("hideKeyboard", false) : false;
        calculatorKeyboard.defaultHideKeyboard = hideKeyBoard;
        calculatorKeyboard.defaultCustomKeyBoard = false;

        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(aInput);
        calculatorKeyboard.registerEditText(bInput);

        // Puts the cursor after any existing text in the function field.
        functionInput.setSelection(functionInput.length());
        final Button goButton = (Button) rootView.findViewById(R.id.go_button);

        goButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        solveButtonClicked(v);
                    }
                }
        );

        show_ads = mHostActivity.show_ads;

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule on the shared configuration is set before its short name and base pod are read.
        // Those values choose the icon, the examples and the HTML cache key.
        krApiConf.setRule(rule);
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridLayout, goButton, functionInput);

        String full_html = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Restores the last session shown for this base pod, if one was cached.
        if (full_html != null)
            krApiRendering.createSessionFromHtml(full_html);

        // Published on the activity so that other code can reach the current screen's rendering.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(
                new KrApiRenderingListener() {
                    @Override
                    public void fullHtmlComplete(String fullhtml)
                    {
                        // Saves the complete HTML so the session can be restored when the view is
                        // recreated.
                        mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullhtml);
                    }

                    @Override
                    public void closeSessionButton() {
                        // Closing a session forgets its cached HTML, so it does not come back when
                        // the view is rebuilt.
                        mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
                    }

                    @Override
                    public void onChoiceExample(String pod, String field, String[] list) {}

                    @Override
                    public void onChoiceExample(String pod, String field, String example) {
                        // The field names from the examples are matched to inputs. The bound keys
                        // come from aKey and bKey, so a subclass can rename them.
                        if (field.equals("function")) {
                            functionInput.setText(example);
                        } else if (field.equals("x")) {
                            xInput.setText(example);
                        } else if (field.equals(aKey)) {
                            aInput.setText(example);
                        } else if (field.equals(bKey)) {
                            bInput.setText(example);
                        }
                    }

                    @Override
                    public void removeBlurredClicked() {
                        mHostActivity.removeBlurredClickedBase();
                    }

                    @Override
                    public void onCountProgressBar(int count) {
                        // Sets the maximum to the number of pods, so the progress shows completed
                        // pods out of that number.
                        progressbar.setMax(count);
                    }
                }
        );

        KrApiChecker krApiChecker = new KrApiChecker();
        krApiChecker.setCheckListener(
                new KrApiCheckerListener() {
                    @Override
                    public void onTick(KrApiSession session) {
                        // Each tick passes the current session state to the rendering.
                        krApiRendering.fillSession(session);
                    }

                    @Override
                    public void onComplete() {
                        // Both normal completion and giving up hide the progress bars. Only giving
                        // up also shows the server error.
                        hideProgressBar();
                    }

                    @Override
                    public void onSessionSuccess() {
                        krApiRendering.showSession();
                    }

                    @Override
                    public void onStopAttempts() {
                        hideProgressBar();
                        Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(KrApiSession session) {
                        // Progress is the number of pods completed so far, against the maximum set
                        // in onCountProgressBar.
                        progressbar.setProgress(session.getCompletePodNums());
                    }
                }
        );

        // The input is tied to this rendering and checker, so a request made through it reports
        // through the listeners above.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krApiChecker);
        krApiInput.setInputListener(
                new KrApiInputListener()
                {
                    @Override
                    public void onAddOk()
                    {}

                    @Override
                    public void onChoicer() {
                    }
                }
        );

        krApiExamples.setExamplesListener(
                new KrApiExamplesListener() {
                    @Override
                    public void onComplete(String pod_name, JSONArray examples) {
                        krApiRendering.showExamples(pod_name, examples);
                        // The examples request also hides the progress bars, which share the same
                        // views as a solve request.
                        hideProgressBar();
                    }
                }
        );

        return this.rootView;
    }

    public void solveButtonClicked(View view)
    {
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        functionInput.clearFocus();

        calculatorKeyboard.hideCalculatorKeyboard();

        // Read the remaining input fields
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);

        final EditText aInput = (EditText) rootView.findViewById(aId);

        final EditText bInput = (EditText) rootView.findViewById(bId);

        // Each value is trimmed and lowercased with the root locale, so "  Sin(X) " becomes
        // "sin(x)" on any device language.
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String x = xInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String a = aInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String b = bInput.getText().toString().trim().toLowerCase(Locale.ROOT);

        // Empty fields fall back to the defaults. For example, a function with blank x and bounds
        // is sent as x over -pi to pi.
        if (x.equals("")) x = xDefault;
        if (a.equals("")) a = aDefault;
        if (b.equals("")) b = bDefault;

        // Without a function nothing is sent, even if the other fields are filled.
        if (function.equals("")) return;
        JSONObject data = null;

        try {
            // The bound keys come from aKey and bKey, so the request uses the names a subclass
            // sets.
            data = (new JSONObject()).put("function", function).put("x", x).put(aKey, a).put(bKey, b);
        } catch(JSONException e) {
            String err_input = getString(R.string.err_invalid_input);
            Toast.makeText(mHostActivity, err_input, Toast.LENGTH_SHORT).show();
        }

        // data stays null only when building the JSON failed. In that case the toast has already
        // been shown and no request is made.
        if (data != null) {
            showProgressBar();
            krApiInput.addIfPossible(data, null);
        }
    }

    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        // The progress is reset to 0 so the next run starts from zero.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }

    public void removeBlurredClicked() {
        mHostActivity.removeBlurredClickedBase();
    }
}
