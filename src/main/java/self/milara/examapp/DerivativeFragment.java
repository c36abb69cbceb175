/*
 * Builds the derivative input screen in the same way as the complex screen, with its own layout,
 * key layout and the rule "derivative.one". The shared keyboard, configuration and examples
 * objects come from the host activity, while the rendering, checker and input objects are created
 * here and joined by listeners. On Go the normalised function is cached and sent as JSON with an
 * extra "x" entry; checker callbacks then move the progress bar, fill and show the session, and
 * hide the bars or report a server error. Input text and result HTML are cached per base pod and
 * restored when the view is rebuilt.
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

public class DerivativeFragment extends Fragment {


    /**
     * Static, so every instance of this fragment shares the value last read from the host.
     */
    private static boolean show_ads;

    //Screen
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    /**
     * The host's single keyboard instance; this screen only changes its layout and flags and
     * registers its field.
     */
    CalculatorKeyboard calculatorKeyboard;
    private Button noAdsButton;

    private View rootView;
    private ExamappActivity mHostActivity;
    private KrApiConf krApiConf;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;
    private KrApiExamples krApiExamples;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_derivative, container, false);

        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        //input edit
        final EditText editText = (EditText) rootView.findViewById(R.id.function);

        //calculator:
        mHostActivity = (ExamappActivity) getActivity();
        // Read from the host, which must be an ExamappActivity or the cast above fails.
        calculatorKeyboard = mHostActivity.calculatorKeyboard;

        // Go button
        Button buttonGo = (Button) rootView.findViewById(R.id.go_button);
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        //default params:
        calculatorKeyboard.setLayout(R.layout.derivative_keyboard);
        // A missing hideKeyboard argument, or no arguments at all, means false, so focus gain
        // shows instead of hides.
        Boolean defaultHideKeyboard;
        Bundle bundle = getArguments();
        if(bundle!=null) {
            defaultHideKeyboard = bundle.getBoolean("hideKeyboard", false);
        }
        else
        {
            defaultHideKeyboard = false;
        }
        calculatorKeyboard.defaultHideKeyboard = defaultHideKeyboard;
        // Both flags are set before registerEditText, which reads them at registration and later
        // in its listeners.
        calculatorKeyboard.defaultCustomKeyBoard = false;
        calculatorKeyboard.registerEditText(editText);

        show_ads = mHostActivity.show_ads;

        //progressbar
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // Kept as a final local for use inside the checker's failure callback.
        final String server_error = getString(R.string.server_error);

        //session and rendering
        krApiConf = mHostActivity.krApiConf;
        // Switches the rule on the configuration object shared with the host and other screens;
        // the base pod obtained afterwards keys the field, HTML and examples caches.
        krApiConf.setRule("derivative.one");

        //get cached field
        String fieldCache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if(fieldCache!=null)
            editText.setText(fieldCache);
        // Moves the cursor to the end of any restored text.
        editText.setSelection(editText.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        //get examples
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        //renders
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, buttonGo, editText);
        //get cached html
        String fullHtmlCache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A saved page from an earlier solve is rebuilt into the rendering so the last result
        // shows again.
        if(fullHtmlCache!=null)
            krApiRendering.createSessionFromHtml(fullHtmlCache);
        // Stored on the host so it refers to the rendering of this screen while it is shown.
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Only examples for the function field fill the input; the array overload does
                // nothing.
                if(example_field.equals("function"))
                {
                    editText.setText(example);
                }
            }
            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            // Closing the session clears the stored HTML so it is not rebuilt the next time the
            // view is created.
            @Override
            public void closeSessionButton() {
                //clear cache:
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

            public void onCountProgressBar(int count)
            {
                // Sets the bar's maximum to the count the rendering reports; onNext then sets the
                // completed pod count, so a max of 5 with 2 done shows two fifths.
                progressbar.setMax(count);
            }

            public void fullHtmlComplete(String html)
            {
                // Each completed page replaces the HTML cache for this base pod that the restore
                // step reads.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), html);
            }
        });

        // Created for each view and passed to krApiInput below; its callbacks update progress and
        // the rendering.
        KrApiChecker krApiChecker = new KrApiChecker();
        krApiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onNext(KrApiSession session) {
                progressbar.setProgress(session.getCompletePodNums());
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
                // After the attempts stop, the bars are hidden and the server error toast appears.
                hideProgressBar();
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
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
            public void onComplete(String name, JSONArray examples) {
                krApiRendering.showExamples(name, examples);
                // Finishing the example load also hides the progress bars.
                hideProgressBar();
            }
        });
        return rootView;
    }


    /**
     * Clearing focus runs the focus listener, which closes both keyboards, and they are hidden
     * explicitly too. The text is trimmed and lower-cased with Locale.ROOT, so "  X^2 " becomes
     * "x^2", independent of the device locale. Empty text returns before caching or submitting.
     */
    public void solveButtonClicked(View v)
    {
        EditText editText = (EditText) rootView.findViewById(R.id.function);
        editText.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        String function = editText.getText().toString().trim().toLowerCase(Locale.ROOT);

        //ignore empty input
        if(function.equals(""))
            return;

        //input of function
        JSONObject funcinput = null;
        try {
            // Besides the function, adds a second key "x" whose value is the literal string "x",
            // so "x^2" is sent as {"function":"x^2","x":"x"}.
            funcinput = new JSONObject().put("function", function).put("x", "x");
        }
        catch(JSONException e)
        {
            // If building the JSON fails, funcinput stays null: the toast shows, the text is still
            // cached, and submission is skipped.
            String errlocal = getString(R.string.err_invalid_input);
            Toast.makeText(mHostActivity, errlocal, Toast.LENGTH_SHORT).show();
        }

        mHostActivity.setFieldCache(krApiConf.getBasePod(), function);

        //submit input
        if(funcinput!=null) {

            // Shown before submitting; the checker's onComplete or onStopAttempts hides the bars
            // again.
            showProgressBar();

            krApiInput.addIfPossible(funcinput, null);
        }
    }

    /**
     * Resets progress to 0 as well, so the next solve starts from an empty bar.
     */
    public void hideProgressBar()
    {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);

        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar()
    {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);

        progressbarbottom.setVisibility(View.VISIBLE);
    }

}
