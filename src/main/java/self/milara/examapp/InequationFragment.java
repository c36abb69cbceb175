/*
 * Builds a one-field inequation screen that sends the typed expression to the shared krapi
 * pipeline and shows the results in a grid. onCreateView borrows the host activity's shared
 * keyboard, configuration and examples objects and switches the configuration to the
 * "inequation.one" rule. It then builds a new renderer, checker and input object and wires them
 * together through listeners. A tap on the solve button packs the lowercased input into JSON and
 * hands it to the input object. The checker callbacks move the progress bar, fill and show the
 * session, or stop with a toast. Finished HTML is cached per base pod in the host, so the result
 * can be rebuilt when the view is created again.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.content.Context;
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

public class InequationFragment extends Fragment {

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
     * Holds the keyboard instance owned statically by ExamappActivity, not a private one, so every
     * screen reconfigures the same object.
     */
    CalculatorKeyboard calculatorKeyboard;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept because solveButtonClicked looks the input field up again rather
        // than capturing it.
        rootView = inflater.inflate(R.layout.fragment_inequation, container, false);
        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);
        this.mHostActivity = (ExamappActivity) getActivity();

        final EditText solveInput = (EditText) rootView.findViewById(R.id.solve);

        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        // The shared keyboard is switched to this screen's key layout each time the view is
        // created, replacing whatever layout the previous screen set.
        calculatorKeyboard.setLayout(R.layout.inequation_keyboard);
        Bundle args = getArguments();
        // Falls back to false both when there are no arguments and when the "hideKeyboard" key is
        // absent.
        Boolean hideKeyboard = (args != null) ? args.getBoolean("hideKeyboard", false) : false;

        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.defaultCustomKeyBoard = false;
        calculatorKeyboard.registerEditText(solveInput);

        // Puts the cursor after any existing text.
        solveInput.setSelection(solveInput.length());

        Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });
        show_ads = ExamappActivity.show_ads;
        progressbar = (ProgressBar)rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar)rootView.findViewById(R.id.progressbarbottom);

        final String serverErrorMessage = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The configuration is shared with the host, so setting the rule changes it for every
        // holder; the short name and base pod are read only after this call.
        krApiConf.setRule("inequation.one");
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, solveButton, solveInput);
        // A non-null cache means an earlier result exists for this base pod, and the renderer
        // rebuilds the session from that HTML instead of waiting for a new request.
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
                // Only examples for the "solve" field are copied into the input; examples for any
                // other field are ignored.
                if (example_field.equals("solve")) {
                    solveInput.setText(example);
                }
            }

            @Override
            public void closeSessionButton() {
                // Dropping the cached HTML keeps a closed session from being rebuilt the next time
                // this view is created.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the bar's maximum; onNext later sets progress to the count of completed
                // pods, so 3 of 8 pods shows the bar three-eighths full.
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
                // serverErrorMessage was resolved up front as a final local so this anonymous
                // listener can use it.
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

        // Replaces the listener on the examples object shared with the host; loaded examples are
        // rendered for the base pod and the progress bar is hidden.
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String basePod, JSONArray examples) {
                krApiRendering.showExamples(basePod, examples);
                hideProgressBar();
            }
        });

        return rootView;
    }

    public void solveButtonClicked(View view) {
        EditText solveInput = (EditText) rootView.findViewById(R.id.solve);
        solveInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        // Trims and lowercases with Locale.ROOT, so "  X^2 > 4 " becomes "x^2 > 4" regardless of
        // device locale.
        String solve = solveInput.getText().toString().trim().toLowerCase(Locale.ROOT);

        // An empty or all-blank input does nothing: no request is made and the progress bar stays
        // hidden.
        if (!solve.equals("")) {
            JSONObject solveJson = null;
            try {
                // The variable is always the fixed "x"; on a JSONException a toast is shown and
                // solveJson stays null, so nothing is sent.
                solveJson = (new JSONObject()).put("solve", solve).put("x", "x");
            } catch (JSONException e) {
                Context context = mHostActivity;
                CharSequence text = getString(R.string.err_invalid_input);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
            if (solveJson != null) {

                // The bar is shown at zero before the request so checker callbacks start from an
                // empty bar.
                showProgressBar();
                krApiInput.addIfPossible(solveJson, null);

            }
        }
    }

    /**
     * Progress is reset to zero as well as hidden, so a later showProgressBar starts clean.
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
