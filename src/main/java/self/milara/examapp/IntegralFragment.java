/*
 * Builds a definite-integral screen with a function field plus optional variable and limit fields,
 * and sends them to the shared krapi pipeline under the "integral.definite" rule. onCreateView
 * reconfigures the host's shared keyboard, configuration and examples objects, then builds a
 * renderer, checker and input object. Listeners wire these together to drive a progress bar, fill
 * and show the session, or toast a server error. A button and a link toggle the limits panel, and
 * whether it is expanded decides if the typed variable and limits are used. The last function
 * submitted is kept in the host's per-base-pod field cache and restored when the view is created.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class IntegralFragment extends Fragment {

    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private Button noAdsButton;
    private static boolean show_ads;
    private ExamappActivity mHostActivity;
    /**
     * Kept so solveButtonClicked can look the input fields up again from this fragment's own view
     * tree.
     */
    private View rootView;

    /**
     * Points at the keyboard instance held statically by ExamappActivity, shared with the other
     * screens.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_integral, container, false);
        final GridLayout gridContainer = rootView.findViewById(R.id.grid_container);
        this.mHostActivity = (ExamappActivity) getActivity();

        final EditText functionInput = rootView.findViewById(R.id.function);
        final EditText bottomInput = rootView.findViewById(R.id.bottom);
        final EditText topInput = rootView.findViewById(R.id.top);
        final EditText xInput = rootView.findViewById(R.id.x);

        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        // The shared keyboard gets this screen's key layout each time the view is created,
        // replacing the layout set by the previous screen.
        calculatorKeyboard.setLayout(R.layout.integral_keyboard);
        Bundle args = getArguments();
        // False when there are no arguments or the "hideKeyboard" key is missing.
        Boolean hideKeyboard = (args != null) ? args.getBoolean("hideKeyboard", false) : false;

        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.defaultCustomKeyBoard = false;
        // All four inputs are registered, so the calculator keyboard serves the function, variable
        // and both limits.
        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(bottomInput);
        calculatorKeyboard.registerEditText(topInput);

        noAdsButton = rootView.findViewById(R.id.noads_button);


        Button goButton = rootView.findViewById(R.id.go_button);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        // The icon button and the text link both call toggleLimits, so either one expands or
        // collapses the limits panel.
        ImageButton toggleLimitsButton = rootView.findViewById(R.id.toggle_limits_button);
        toggleLimitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLimits();
            }
        });

        TextView toggleLimitsLink = rootView.findViewById(R.id.toggle_limits_link);
        toggleLimitsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLimits();
            }
        });

        show_ads = ExamappActivity.show_ads;
        progressbar = rootView.findViewById(R.id.progressbar);
        progressbarbottom = rootView.findViewById(R.id.progressbarbottom);

        final String serverErrorMessage = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        krApiConf.setRule("integral.definite");

        // Restores the last function submitted for this base pod; null means none was stored, and
        // the field keeps its layout text.
        String function = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if (function != null) {
            functionInput.setText(function);
        }
        // Places the cursor after the restored or existing text.
        functionInput.setSelection(functionInput.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // The renderer gets the go button and the function field, not the limit fields.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, goButton, functionInput);
        String fullHtmlCache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtmlCache != null) {
            krApiRendering.createSessionFromHtml(fullHtmlCache);
        }
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Each example is routed to the field its name matches; any other field name fills
                // nothing.
                if (example_field.equals("function")) {
                    functionInput.setText(example);
                } else if (example_field.equals("bottom")) {
                    bottomInput.setText(example);
                } else if (example_field.equals("top")) {
                    topInput.setText(example);
                } else if (example_field.equals("x")) {
                    xInput.setText(example);
                }
                // The panel is expanded after every example, even a "function" one, because
                // solveButtonClicked reads the variable and limits only while it is expanded.
                showLimits();
            }

            @Override
            public void closeSessionButton() {
                // Dropping the cached HTML keeps a closed session from being rebuilt the next time
                // the view is created.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the bar's maximum; onNext sets progress to the completed pod count, so 2 of
                // 5 pods shows the bar two-fifths full.
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String html) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), html);
            }
        });

        KrApiChecker krApiChecker = new KrApiChecker();

        krApiChecker.setCheckListener(new KrApiCheckerListener() {

            @Override
            public void onNext(KrApiSession krApiSession) {
                progressbar.setProgress(krApiSession.getCompletePodNums());
            }

            @Override
            public void onSessionSuccess() {
                krApiRendering.showSession();
            }

            @Override
            public void onComplete() {
                hideProgressBar();
            }

            @Override
            public void onTick(KrApiSession krApiSession) {
                krApiRendering.fillSession(krApiSession);
            }

            @Override
            public void onStopAttempts() {
                hideProgressBar();
                // serverErrorMessage is a final local resolved earlier so this anonymous listener
                // can reach it.
                Toast.makeText(mHostActivity, serverErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);

        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krApiChecker);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {

            }

            @Override
            public void onChoicer() {

            }
        });

        // Replaces the listener on the examples object shared with the host, rendering the loaded
        // examples and hiding the progress bar.
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
            }
        });

        return rootView;
    }

    /**
     * The link's visibility is the panel's state: a visible link means collapsed, so the panel
     * expands; otherwise it collapses. Views are looked up through the host activity.
     */
    public void toggleLimits() {
        TextView toggleLimitsLink = mHostActivity.findViewById(R.id.toggle_limits_link);
        if (toggleLimitsLink.getVisibility() == View.VISIBLE) {
            showLimits();
        } else {
            hideLimits();
        }
    }

    /**
     * Collapsed state: expand icon, link shown, limits row gone. toggleLimits and
     * solveButtonClicked read this link visibility as the state.
     */
    public void hideLimits() {
        TextView toggleLimitsLink = mHostActivity.findViewById(R.id.toggle_limits_link);
        ImageButton toggleLimitsButton = mHostActivity.findViewById(R.id.toggle_limits_button);
        LinearLayout limits = mHostActivity.findViewById(R.id.limits);

        toggleLimitsButton.setImageResource(R.drawable.ic_action_expand);
        toggleLimitsLink.setVisibility(View.VISIBLE);
        limits.setVisibility(View.GONE);
    }

    /**
     * Expanded state: collapse icon, link gone, limits row shown; the reverse of hideLimits.
     */
    public void showLimits() {
        TextView toggleLimitsLink = mHostActivity.findViewById(R.id.toggle_limits_link);
        ImageButton toggleLimitsButton = mHostActivity.findViewById(R.id.toggle_limits_button);
        LinearLayout limits = mHostActivity.findViewById(R.id.limits);

        toggleLimitsButton.setImageResource(R.drawable.ic_action_collapse);
        toggleLimitsLink.setVisibility(View.GONE);
        limits.setVisibility(View.VISIBLE);
    }

    public void solveButtonClicked(View view) {
        EditText functionInput = rootView.findViewById(R.id.function);
        functionInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        EditText xInput = rootView.findViewById(R.id.x);
        EditText bottomInput = rootView.findViewById(R.id.bottom);
        EditText topInput = rootView.findViewById(R.id.top);

        // Trims and lowercases with Locale.ROOT, so " Sin(X) " becomes "sin(x)" on any device
        // locale.
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        // the limits are expanded while the toggle link is hidden
        boolean limits_shown = ((TextView) mHostActivity.findViewById(R.id.toggle_limits_link)).getVisibility() == View.GONE;
        // Defaults used while the panel is collapsed: variable "x", limits 0 and 1.
        String x = "x";
        String bottom = "0";
        String top = "1";
        if (limits_shown) {
            x = xInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            bottom = bottomInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            top = topInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        }
        // Blank fields fall back to the defaults even when expanded; with bottom "2" and top left
        // blank, the request carries bottom "2" and top "1".
        if (x.equals("")) x = "x";
        if (bottom.equals("")) bottom = "0";
        if (top.equals("")) top = "1";

        // A blank function does nothing: no request is made and the field cache is left unchanged.
        if (!function.equals("")) {
            JSONObject inputJson = null;
            try {
                // The function and variable are always sent; bottom and top are added only when
                // the panel is expanded. Collapsed input " Sin(X) " gives
                // {"function":"sin(x)","x":"x"}, and the default limits are not sent.
                inputJson = (new JSONObject())
                        .put("function", function)
                        .put("x", x);
                if (limits_shown) {
                    inputJson = inputJson
                            .put("bottom", bottom)
                            .put("top", top);
                }
            } catch (JSONException e) {
                // A toast reports the failure; the request below goes out only if inputJson was
                // assigned.
                String errorMessage = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, errorMessage, Toast.LENGTH_SHORT).show();
            }
            // The function is cached for the base pod whenever it is non-blank, before the JSON
            // check, so it is restored the next time the view is created.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), function);
            if (inputJson != null) {
                // The bar is shown at zero before the request so the checker's progress updates
                // start from empty.
                showProgressBar();
                krApiInput.addIfPossible(inputJson, null);
            }
        }
    }

    /**
     * Progress is reset to zero as well as hidden, so the next request starts with an empty bar.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
