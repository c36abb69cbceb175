/*
 * Drives a screen that takes a single expression, sends it as a JSON request through KrApiInput
 * and shows the results that the checker and rendering report back. The keyboard, KrApiConf and
 * KrApiExamples belong to the host activity and are reconfigured on each onCreateView, and the
 * rendering built here is also stored on the activity. The expression and the last full HTML
 * result are cached in the activity under the base pod, so a recreated view restores them.
 * solveButtonClicked relies on rootView, the keyboard and krApiInput, which are all set up in
 * onCreateView.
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

public class MathlogicFragment extends Fragment {

    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private ExamappActivity mHostActivity;
    private View rootView;
    private KrApiRendering krApiRendering;
    private Button noAdsButton;
    private KrApiConf krApiConf;
    private static boolean show_ads;
    /**
     * The host activity's shared keyboard. Setting its layout and flags here affects the whole
     * activity.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_mathlogic, container, false);
        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        final EditText expr = (EditText) rootView.findViewById(R.id.expr);

        mHostActivity = (ExamappActivity) getActivity();
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.mathlogic_keyboard);
        Bundle bundle = getArguments();
        // Arguments are optional. With no bundle, or no hideKeyboard key, the keyboard is not
        // hidden by default.
        boolean hideKeyboard = false;
        if (bundle!=null) {
            hideKeyboard = bundle.getBoolean("hideKeyboard",false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        // Unlike the limit and parameter screens, this screen turns the custom keyboard on by
        // default.
        calculatorKeyboard.defaultCustomKeyBoard = true;

        calculatorKeyboard.registerEditText(expr);

        final Button button = (Button) rootView.findViewById(R.id.go_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked (v);
            }
        });

        show_ads = mHostActivity.show_ads;

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        final String error_text = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set before getBasePod() is read. That base pod is the key for the caches and
        // the examples below.
        krApiConf.setRule("mathlog.logic");

        final String exprCache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if (exprCache!=null) {
            expr.setText(exprCache);
        }
        // Puts the cursor after any restored expression.
        expr.setSelection(expr.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, button, expr);

        final String loadHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Rebuilds the previous session from cached HTML before the listeners are attached.
        if (loadHtml !=null) {
            krApiRendering.createSessionFromHtml(loadHtml);
        }

        // Replaces whatever rendering the host activity held, so the activity now refers to this
        // screen's rendering.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Only examples for the expr field are applied. Any other field name leaves the
                // input unchanged.
                if (example_field.equals("expr"))
                    expr.setText(example);
            }

            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            @Override
            public void closeSessionButton() {
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the scale for the checker's completed pod count, which onNext writes as
                // progress.
                progressbar.setMax(count);
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }
        });

        // The checker reports on a running request. onTick fills the rendering with each partial
        // session, onNext advances the bar and onSessionSuccess shows the result. onComplete and
        // onStopAttempts both hide the bar, and onStopAttempts also shows the server-error toast.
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
                Toast.makeText(mHostActivity, error_text, Toast.LENGTH_SHORT).show();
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

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {

                krApiRendering.showExamples(pod_name,examples);
                // Examples arriving also end the wait, so the bar is hidden here too.
                hideProgressBar();
            }
        });

        return rootView;
    }

    /**
     * If the input is blank after trimming, nothing is sent and the cache is left as it was.
     */
    public void solveButtonClicked (View v) {

        JSONObject data = null;

        EditText expr = (EditText) rootView.findViewById(R.id.expr);
        expr.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        // Locale.ROOT keeps lowercasing the same under every device locale. For example, " A AND B
        // " becomes "a and b".
        String exprval = expr.getText().toString().trim().toLowerCase(Locale.ROOT);

        if (!exprval.equals("")) {
            try {
                data = new JSONObject().put("expr", exprval);
            } catch (JSONException e) {
                // On a JSON error, data stays null. Only the invalid-input toast appears and no
                // request is made.
                String invalid = this.getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, invalid, Toast.LENGTH_SHORT).show();
            }

            // The expression is cached even when building the request failed, so it is restored on
            // the next view.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), exprval);
            if (data!=null) {
                showProgressBar();
                krApiInput.addIfPossible(data, null);
            }
        }
    }

    public void hideProgressBar() {

        progressbar.setVisibility(View.GONE);
        // Resetting progress to 0 keeps the next run from starting at the old value.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
