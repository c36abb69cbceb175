/*
 * Drives a screen that takes x and y expressions, a t field and bottom and top values, sends them
 * as one JSON request through KrApiInput and shows what the checker and rendering report back. The
 * keyboard, KrApiConf and KrApiExamples belong to the host activity and are reconfigured on each
 * onCreateView, and the rendering built here is also stored on the activity. Only the last full
 * HTML result is restored from the activity's cache. Unlike the other two screens, field text is
 * neither cached nor restored. solveButtonClicked relies on rootView, the keyboard and krApiInput
 * from onCreateView.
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

public class ParameterFragment extends Fragment {

    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private KrApiRendering krApiRendering;
    private ExamappActivity mHostActivity;
    private View rootView;
    private Button noAdsButton;
    private KrApiConf krApiConf;
    private static boolean show_ads;
    /**
     * The host activity's shared keyboard. The layout and flags set in onCreateView apply to the
     * whole activity.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_parameter, container, false);
        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        final EditText x = (EditText) rootView.findViewById(R.id.x);
        final EditText y = (EditText) rootView.findViewById(R.id.y);
        final EditText t = (EditText) rootView.findViewById(R.id.t);
        final EditText bottom = (EditText) rootView.findViewById(R.id.bottom);
        final EditText top = (EditText) rootView.findViewById(R.id.top);

        mHostActivity = (ExamappActivity) getActivity();
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.xy_keyboard);
        Bundle bundle = getArguments();
        // Arguments are optional. With no bundle, or no hideKeyboard key, the keyboard is not
        // hidden by default.
        boolean hideKeyboard = false;
        if (bundle!=null) {
            hideKeyboard = bundle.getBoolean("hideKeyboard",false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        // The custom keyboard is off by default, as on the limit screen.
        calculatorKeyboard.defaultCustomKeyBoard = false;
        // All five fields are registered with the keyboard, which uses the xy layout set above.
        calculatorKeyboard.registerEditText(x);
        calculatorKeyboard.registerEditText(y);
        calculatorKeyboard.registerEditText(t);
        calculatorKeyboard.registerEditText(bottom);
        calculatorKeyboard.registerEditText(top);
        // Puts the cursor at the end of x, the field that is handed to the rendering below.
        x.setSelection(x.length());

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
        // The rule is set before getBasePod() is read. That base pod is the key for the HTML cache
        // and the examples.
        krApiConf.setRule("funcgraphs.parameter");

        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // x is passed to the rendering as its input field, together with the go button and the
        // result grid.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, button, x);

        final String loadHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A cached full HTML result rebuilds the previous session before the listeners are
        // attached.
        if (loadHtml !=null) {
            krApiRendering.createSessionFromHtml(loadHtml);
        }

        // Replaces whatever rendering the host activity held with this screen's rendering.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Examples fill only x or y. t, bottom, top and any other field name are left
                // unchanged.
                if (example_field.equals("x"))
                    x.setText(example);
                else if (example_field.equals("y"))
                    y.setText(example);
            }

            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            @Override
            public void closeSessionButton() {
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

            @Override
            public void onCountProgressBar(int count) {
                // Sets the scale that onNext's completed pod count fills. For example, a max of 5
                // with 5 pods done shows a full bar.
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }
        });

        // The checker reports on a running request. onTick fills the rendering with partial
        // sessions, onNext advances the bar and onSessionSuccess shows the result. onComplete and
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
            public void onChoicer() {}
        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {

                krApiRendering.showExamples(pod_name,examples);
                // Examples arriving also end the wait, so the bar is hidden here as well.
                hideProgressBar();
            }
        });

        return rootView;
    }

    /**
     * Submits only when x and y are both non-blank after trimming. t, bottom and top are sent even
     * when empty. For example, x "cos(t)" and y "sin(t)" with the rest blank send empty strings
     * for the other three.
     */
    public void solveButtonClicked (View v) {

        JSONObject data = null;
        
        // The keyboard is hidden before the fields are read, and only x has its focus cleared.
        calculatorKeyboard.hideCalculatorKeyboard();

        EditText x = (EditText) rootView.findViewById(R.id.x);
        EditText y = (EditText) rootView.findViewById(R.id.y);
        EditText t = (EditText) rootView.findViewById(R.id.t);
        EditText bottom = (EditText) rootView.findViewById(R.id.bottom);
        EditText top = (EditText) rootView.findViewById(R.id.top);
        x.clearFocus();

        // Every value is trimmed and lowercased with Locale.ROOT, so the result does not depend on
        // the device locale.
        String xval = x.getText().toString().trim().toLowerCase(Locale.ROOT);
        String yval = y.getText().toString().trim().toLowerCase(Locale.ROOT);
        String tval = t.getText().toString().trim().toLowerCase(Locale.ROOT);
        String bottomval = bottom.getText().toString().trim().toLowerCase(Locale.ROOT);
        String topval = top.getText().toString().trim().toLowerCase(Locale.ROOT);

        if (!xval.equals("") && !yval.equals("")) {
            try {
                data = new JSONObject().put("x", xval).put("y", yval).put("t",tval).put("bottom",bottomval).put("top",topval);
            } catch (JSONException e) {
                // On a JSON error, data stays null. The invalid-input toast appears and nothing is
                // sent.
                String invalid = this.getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, invalid, Toast.LENGTH_SHORT).show();
            }
            // No field cache is written on this screen, so the typed text is not restored on a
            // recreated view.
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
