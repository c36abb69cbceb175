/*
 * Runs the single-equation screen, which sends one equation in the variable x to be solved through
 * the krapi classes. onCreateView sets up the keyboard, configuration and examples objects that
 * the host activity shares, restores the cached input and rendered HTML for this screen's base
 * pod, and connects rendering, checker and examples listeners to the progress bars, the caches and
 * the input field. solveButtonClicked builds a small JSON payload and passes it to KrApiInput, and
 * the last two methods show and hide the progress bars.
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

public class EquationFragment extends Fragment {
    /**
     * Shared with the host activity; the layout and flags set in onCreateView override those left
     * by other screens.
     */
    CalculatorKeyboard calculatorKeyboard;
    private static boolean show_ads;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private ExamappActivity mHostActivity;
    private View rootView;
    private Button noAdsButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_equation, container, false);
        GridLayout layout = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button)rootView.findViewById(R.id.noads_button);
        mHostActivity =(ExamappActivity) getActivity();
        final EditText solve = (EditText)rootView.findViewById(R.id.solve);
        calculatorKeyboard = mHostActivity.calculatorKeyboard;

        calculatorKeyboard.setLayout(R.layout.equation_keyboard);

        // An optional "hideKeyboard" argument is passed to the keyboard; with no arguments, or
        // without the key, it is false.
        Bundle arguments = getArguments();
        Boolean hideKeyboard = false;
        if(arguments!=null){
            hideKeyboard = arguments.getBoolean("hideKeyboard",false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        // Unlike the differential-equation screen, this one always starts with the custom keyboard
        // on and has no toggle for it.
        calculatorKeyboard.defaultCustomKeyBoard = true;
        calculatorKeyboard.registerEditText(solve);


        Button button = (Button)rootView.findViewById(R.id.solve_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;

        progressbar =  (ProgressBar)rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar)rootView.findViewById(R.id.progressbarbottom);

        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // Setting the rule before any getBasePod call means the caches and examples below are all
        // keyed for this screen.
        krApiConf.setRule("equation.one");
        String solve_cache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if(solve_cache!=null){
            solve.setText(solve_cache);
        }
        solve.setSelection(solve.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, layout, button, solve);

        // A cached result is rebuilt into a session, so returning to the screen shows the last
        // answer without a new request.
        String full_html_cache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if(full_html_cache!=null){
            krApiRendering.createSessionFromHtml(full_html_cache);
        }
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                if(example_field.equals("solve")){
                    solve.setText(example);
                }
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
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            @Override
            public void onCountProgressBar(int count) {
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String full_html) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), full_html);
            }
        });


        KrApiChecker krApiChecker = new KrApiChecker();

        krApiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onNext(KrApiSession krApiSession) {
                // The bar advances by completed pods toward the maximum set in onCountProgressBar.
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
            public void onTick(KrApiSession session) {
                krApiRendering.fillSession(session);
            }

            @Override
            public void onStopAttempts() {
                // When retries stop, the bars are hidden and a short server error toast is shown.
                hideProgressBar();
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Requests go through the rendering and checker built above, whose listeners update the
        // screen while a solve runs.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krApiChecker);

        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onChoicer() {

            }

            @Override
            public void onAddOk() {

            }
        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                // The arriving examples also hide the progress bars.
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();
            }
        });

        return rootView;
    }

    public void solveButtonClicked(View view) {
        // Found through rootView, so only this fragment's own view tree is searched.
        EditText solveEditText = (EditText)rootView.findViewById(R.id.solve);
        solveEditText.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        // Locale.ROOT keeps lowercasing independent of the device locale; "  X^2=4 " becomes
        // "x^2=4".
        String solve = solveEditText.getText().toString().trim().toLowerCase(Locale.ROOT);

        if(!solve.equals("")) {

            JSONObject json_ob = null;
            try {
                // The payload is the equation plus the variable name, for example
                // {"solve":"x^2=4","x":"x"}.
                json_ob = new JSONObject().put("solve",solve).put("x","x");
            } catch (JSONException e) {
                String error_input = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, error_input, Toast.LENGTH_SHORT).show();
            }

            // The equation is cached whether or not the payload was built, and it is restored the
            // next time the view is created.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), solve);

            if(json_ob!=null) {

                // The bar is reset and shown just before sending; onComplete, onStopAttempts or
                // the examples callback hides it.
                showProgressBar();
                krApiInput.addIfPossible(json_ob, null);
            }
        }
    }


    /**
     * Resetting progress here leaves a clean bar for the next request.
     */
    public void hideProgressBar(){
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar(){
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }
}
