/*
 * Builds the complex-function input screen. It borrows the host activity's shared keyboard,
 * configuration and examples objects, creates its own rendering, checker and input objects, and
 * links them through listeners. Pressing Go normalises the text, caches it, wraps it as JSON and
 * submits it through krApiInput. The checker then reports progress, fills and shows the session in
 * the rendering, and hides the progress bars on completion or failure. Field text and rendered
 * HTML are cached in the host per base pod, so recreating the view restores the last input and
 * result.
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

public class ComplexFragment extends Fragment {

    /**
     * Static, so the value read from the host is shared by every instance of this fragment.
     */
    private static boolean show_ads;

    //Screen
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    /**
     * Owned by the host activity; this fragment only switches its layout and flags and registers
     * its own field with it.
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
        rootView = inflater.inflate(R.layout.fragment_complex, container, false);

        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        //input edit
        final EditText editText = (EditText) rootView.findViewById(R.id.function);

        //calculator:
        mHostActivity = (ExamappActivity) getActivity();
        // Taken from the host, which must be an ExamappActivity for the preceding cast to succeed.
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
        calculatorKeyboard.setLayout(R.layout.complex_keyboard);
        // The hideKeyboard argument defaults to false when it is absent or no arguments were
        // given, so the keyboard's focus rule then shows rather than hides.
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
        // Selects the system soft keyboard; both flags must be set before registerEditText, which
        // reads them.
        calculatorKeyboard.defaultCustomKeyBoard = false;
        calculatorKeyboard.registerEditText(editText);

        show_ads = mHostActivity.show_ads;

        //progressbar
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // Captured as a final local so the checker's failure callback can use it.
        final String server_error = getString(R.string.server_error);

        //session and rendering
        krApiConf = mHostActivity.krApiConf;
        // Sets the rule on the configuration object that is shared through the host, so other
        // screens using it see the change; the base pod read afterwards keys every cache lookup
        // below.
        krApiConf.setRule("complex.function");

        //get cached field
        String fieldCache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if(fieldCache!=null)
            editText.setText(fieldCache);
        // Puts the cursor after any restored text.
        editText.setSelection(editText.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        //get examples
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        //renders
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, gridContainer, buttonGo, editText);
        //get cached html
        String fullHtmlCache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A cached page from an earlier solve is handed to the rendering so the previous result
        // reappears.
        if(fullHtmlCache!=null)
            krApiRendering.createSessionFromHtml(fullHtmlCache);
        // Published on the host so it can reach the rendering of the screen currently shown.
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Only examples for the function field are copied into the input; the array
                // variant below is ignored.
                if(example_field.equals("function"))
                {
                    editText.setText(example);
                }
            }
            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {

            }

            // Closing the session drops the cached HTML so it is not restored the next time the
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
                // The rendering reports the total, and onNext sets progress to the number of
                // completed pods; for example, a max of 4 with 3 done fills three quarters.
                progressbar.setMax(count);
            }

            public void fullHtmlComplete(String html)
            {
                // Each finished page overwrites this base pod's HTML cache, which the restore step
                // above reads.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), html);
            }
        });

        // A fresh checker for each created view; its callbacks drive progress and rendering, and
        // it is handed to krApiInput below.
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
                // Giving up hides the progress bars and shows the server error toast.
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
                // Example loading also ends with the progress bars hidden.
                hideProgressBar();
            }
        });

        return rootView;
    }


    /**
     * Clearing focus first triggers the focus listener, which closes both keyboards; they are then
     * hidden explicitly as well. The text is trimmed and lower-cased with Locale.ROOT so the
     * result does not depend on the device locale, for example "  Sin(Z) " becomes "sin(z)". Empty
     * text returns before anything is cached or submitted.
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
            funcinput = new JSONObject().put("function", function);
        }
        catch(JSONException e)
        {
            // On a JSON error funcinput stays null: the toast appears, the text is still cached,
            // and nothing is submitted.
            String errlocal = getString(R.string.err_invalid_input);
            Toast.makeText(mHostActivity, errlocal, Toast.LENGTH_SHORT).show();
        }

        mHostActivity.setFieldCache(krApiConf.getBasePod(), function);

        //submit input
        if(funcinput!=null) {
            // The bars are shown before submitting and are hidden again by the checker's
            // onComplete or onStopAttempts.
            showProgressBar();
            krApiInput.addIfPossible(funcinput, null);
        }
    }

    /**
     * Also resets progress to 0 so the next run starts from empty.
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
