/*
 * Drives the limit-solving screen. It collects a function, a variable and a target point, packs
 * them into a JSON request and hands it to a KrApiInput, whose checker and rendering report
 * progress and results back to this fragment. The calculator keyboard, KrApiConf and KrApiExamples
 * belong to the host activity and are reconfigured on every onCreateView, so the fragment that
 * built its view last decides their layout, rule and base pod. The entered function text and the
 * last full HTML result are cached in the activity under the base pod, so a recreated view can
 * restore both. solveButtonClicked relies on rootView, the keyboard and krApiInput, all of which
 * onCreateView sets.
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
import android.widget.LinearLayout;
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

public class LimitFragment extends Fragment {

    /**
     * This is the determinate bar. Its maximum comes from the rendering's pod count and its
     * progress from the checker's completed pod count. progressbarbottom is only shown and hidden
     * alongside it.
     */
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private KrApiRendering krApiRendering;
    private ExamappActivity mHostActivity;
    private View rootView;
    private static LinearLayout bannerPanel;
    private Button noAdsButton;
    private KrApiConf krApiConf;
    private static boolean show_ads;
    /**
     * The host activity's own keyboard instance, so the layout and flags set in onCreateView
     * change the keyboard for the whole activity.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_limit, container, false);
        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();
        final EditText limit = (EditText) rootView.findViewById(R.id.limit);
        final EditText x = (EditText) rootView.findViewById(R.id.x);
        final EditText x0 = (EditText) rootView.findViewById(R.id.x0);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.limit_keyboard);
        // Both defaults are cleared for this screen, whereas the mathlogic screen turns its custom
        // keyboard on by default.
        calculatorKeyboard.defaultHideKeyboard = false;
        calculatorKeyboard.defaultCustomKeyBoard = false;
        calculatorKeyboard.registerEditText(limit);
        calculatorKeyboard.registerEditText(x);
        calculatorKeyboard.registerEditText(x0);

        final Button button = (Button) rootView.findViewById(R.id.go_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked (v);
            }
        });

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        final String error_text = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set before getBasePod() is read below. That base pod is the key for the
        // field cache, the HTML cache and the examples.
        krApiConf.setRule("limit.function");

        final String limitCache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if (limitCache!=null) {
            limit.setText(limitCache);
        }
        // Puts the cursor after any restored text. With no cache the length is 0, so the cursor
        // sits at the start.
        limit.setSelection(limit.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // limit is passed to the rendering as its input field, together with the go button and the
        // grid that holds the results.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, button, limit);

        final String loadHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A cached full HTML result rebuilds the previous session immediately, before any of the
        // listeners below are attached.
        if (loadHtml !=null) {
            krApiRendering.createSessionFromHtml(loadHtml);
        }

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Routes a chosen example into the EditText whose name matches the example's
                // field. Any other field name is ignored.
                if (example_field.equals("function"))
                    limit.setText(example);
                else if (example_field.equals("x"))
                    x.setText(example);
                else if (example_field.equals("x0"))
                    x0.setText(example);
            }

            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            @Override
            public void closeSessionButton() {
                // Dropping the cached HTML means a recreated view starts without the closed
                // session.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the scale that onNext's completed pod count fills. For example, a max of 4
                // with 2 pods done shows half.
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }
        });

        // The checker reports on a running request. onTick passes each partial session to the
        // rendering, onNext advances the bar and onSessionSuccess shows the result. onComplete and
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

        // Ties requests to the rendering and checker built above. addIfPossible in
        // solveButtonClicked is where they are put to use.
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
                // Examples arriving also end the wait, so the bar is hidden here as well as by the
                // checker.
                hideProgressBar();
            }
        });

        return rootView;
    }

    /**
     * Resetting progress to 0 keeps the next run from starting at the previous value.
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

    /**
     * Reads the three fields, fills in defaults, derives the infinity flag and submits the
     * request. If the function field is blank after trimming, nothing is sent or cached.
     */
    public void solveButtonClicked (View v) {

        JSONObject data = null;

        EditText limit = (EditText) rootView.findViewById(R.id.limit);
        limit.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        EditText x = (EditText) rootView.findViewById(R.id.x);
        EditText x0 = (EditText) rootView.findViewById(R.id.x0);

        // Trimming and lowercasing with Locale.ROOT gives the same result under every device
        // locale. For example, "  SIN(X)/X " becomes "sin(x)/x".
        String limitval = limit.getText().toString().trim().toLowerCase(Locale.ROOT);
        String xval = x.getText().toString().trim().toLowerCase(Locale.ROOT);
        String x0val = x0.getText().toString().trim().toLowerCase(Locale.ROOT);

        // A blank variable defaults to x and a blank point to oo. So a function alone asks for the
        // limit as x goes to +infinity.
        if (xval.equals("")) xval = "x";
        if (x0val.equals("")) x0val = "oo";

        // 1 for +infinity, -1 for -infinity, 0 for a finite point
        Integer biginf = 0;
        // The comparison runs after lowercasing, so "+OO" also counts. "+oo" or "oo" gives 1,
        // "-oo" gives -1, and a point such as "2" keeps 0.
        if (x0val.equals("+oo") || x0val.equals("oo")) biginf = 1;
        else if (x0val.equals("-oo")) biginf = -1;

        if (!limitval.equals("")) {
            try {
                data = new JSONObject().put("function", limitval).put("x", xval).put("x0", x0val).put("infinity",biginf);
            } catch (JSONException e) {
                // On a JSON error, data stays null. The user sees the invalid-input toast and no
                // request is sent.
                String invalid = this.getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, invalid, Toast.LENGTH_SHORT).show();
            }
            // The function text is cached even when building the request failed, so it still comes
            // back on the next view.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), limitval);
            if (data!=null) {
                showProgressBar();
                krApiInput.addIfPossible(data, null);

            }
        }
    }
}
