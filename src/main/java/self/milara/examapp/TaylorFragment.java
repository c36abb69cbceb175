/*
 * Collects the inputs for a Taylor series (function, x, x0 and n) and sends them as one request
 * through the krapi classes under the rule "series.taylor". onCreateView wires the shared
 * keyboard, configuration, examples and cache from the host activity as SystemOfEquationsFragment
 * does, and rendering callbacks fill single fields from examples by field name. solveButtonClicked
 * reads the fields again by id, uses defaults for an empty x0 or n, and sends nothing when the
 * function is empty.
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

/**
 * A fragment containing a simple view.
 */
public class TaylorFragment extends Fragment {
    /**
     * Host activity, which owns the keyboard, krapi objects and result cache this fragment uses.
     */
    private ExamappActivity mHostActivity;

    /**
     * Shared with the host, so the layout and defaults set here replace those of the previous
     * screen.
     */
    CalculatorKeyboard calculatorKeyboard;

    /**
     * Kept so solveButtonClicked can look the input fields up again by id.
     */
    private View rootView; // here for the go_button link
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;

    private Button noAdsButton;

    private static boolean show_ads;

    // KRAPI
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_taylor, container, false);

        // html result
        final GridLayout grid_container = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);


        // The cast throws ClassCastException if the host is any other activity.
        mHostActivity = (ExamappActivity)getActivity();

        final EditText function = (EditText) rootView.findViewById(R.id.function);
        final EditText x = (EditText) rootView.findViewById(R.id.x);
        final EditText x0 = (EditText) rootView.findViewById(R.id.x0);
        final EditText n = (EditText) rootView.findViewById(R.id.n);


        // keyboard
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.taylor_keyboard);

        Bundle b = getArguments();
        Boolean hide_keyboard = false;
        // Without arguments the keyboard stays shown by default.
        if (b != null) {
            hide_keyboard = b.getBoolean("hideKeyboard", false);

        }
        calculatorKeyboard.defaultHideKeyboard = hide_keyboard;
        calculatorKeyboard.defaultCustomKeyBoard = false;

        // All four fields use the calculator keyboard.
        calculatorKeyboard.registerEditText(function);
        calculatorKeyboard.registerEditText(x);
        calculatorKeyboard.registerEditText(x0);
        calculatorKeyboard.registerEditText(n);




        // Places the cursor after any preset text in the function field.
        function.setSelection(function.length());

        final Button go_button = (Button) rootView.findViewById(R.id.go_button);
        go_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        // Copied from the host each time the view is created.
        show_ads = mHostActivity.show_ads;

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // krapi init
        String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set on the shared configuration first; the calls that follow read the short
        // name and base pod from it.
        krApiConf.setRule("series.taylor");
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());
        // The rendering object receives the result container, the go button and the function
        // field.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, grid_container, go_button, function);
        // sessionFromCache
        String cachedHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A page cached under this base pod is redrawn, so a recreated view shows the previous
        // result.
        if (cachedHtml != null) {
            krApiRendering.createSessionFromHtml(cachedHtml);
        }
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Maps the example's field name to the matching EditText; an unknown name changes
                // nothing.
                if (example_field.equals("function")) {
                    function.setText(example);
                } else if (example_field.equals("x")) {
                    x.setText(example);
                } else if (example_field.equals("x0")) {
                    x0.setText(example);
                } else if (example_field.equals("n"))  {
                    n.setText(example);
                }

            }

            @Override
            public void closeSessionButton() {
                // Clearing the cache stops the next onCreateView from restoring a closed session.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }


            @Override
            public void onCountProgressBar(int count) {
                // Sets the bar's maximum to the number of pods counted by the rendering object.
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                // Saved under the base pod, the key that onCreateView reads back.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }
            // Does nothing here, because this screen fills one field per example through the other
            // overload.
            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }
        });

        // onTick redraws partial results, onNext advances the bar, and onComplete or
        // onStopAttempts hides it.
        KrApiChecker checker = new KrApiChecker();
        checker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onSessionSuccess() {
                krApiRendering.showSession();
            }

            @Override
            public void onComplete() {
                hideProgressBar();
            }

            @Override
            public void onTick(KrApiSession tickedKrApiSession) {
                krApiRendering.fillSession(tickedKrApiSession);
            }

            @Override
            public void onNext(KrApiSession tickedKrApiSession) {
                progressbar.setProgress(tickedKrApiSession.getCompletePodNums());
            }
            @Override
            public void onStopAttempts() {
                hideProgressBar();
                // server_error is read once in onCreateView and captured by this callback.
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(checker);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
            }

            @Override
            public void onChoicer() {
            }
        });

        // krApiExamples is shared with the host, so this replaces the previous screen's listener.
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
            }
        });

        return rootView;
    }


    public void solveButtonClicked(View view){
        EditText function = (EditText) rootView.findViewById(R.id.function);
        function.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        EditText n = (EditText) rootView.findViewById(R.id.n);
        EditText x0 = (EditText) rootView.findViewById(R.id.x0);

        // Lowercased with Locale.ROOT so the result does not depend on the device language.
        String functionval = function.getText().toString().trim().toLowerCase(Locale.ROOT);
        String x0val = x0.getText().toString().trim().toLowerCase(Locale.ROOT);
        String nval = n.getText().toString().trim().toLowerCase(Locale.ROOT);

        // An empty x0 becomes "0" and an empty n becomes "12".
        if (x0val.equals("")) {
            x0val = "0";
        }
        if (nval.equals("")) {
            nval = "12";
        }

        // Without a function no request is sent and no progress bar appears.
        if (functionval.equals("")) {
            return;
        }

        JSONObject input = null;

        try {
            input = new JSONObject()
                    .put("function", functionval)
                    .put("x", "x")
                    .put("x0", x0val)
                    .put("n", nval);
        } catch (JSONException e) {
            String err_invalid_input = getString(R.string.err_invalid_input);
            Toast.makeText(mHostActivity,err_invalid_input,Toast.LENGTH_SHORT).show();
        }
        // input is null only when building the JSON failed, and that failure has already been
        // reported.
        if (input != null) {
            showProgressBar();
            // The single object goes in the first argument, with no array.
            krApiInput.addIfPossible(input, null);
        }

    }

    public void hideProgressBar() {
        progressbar.setVisibility(ProgressBar.GONE);
        // Resets the progress so the next request starts from zero.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(ProgressBar.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(ProgressBar.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(ProgressBar.VISIBLE);
    }

}
