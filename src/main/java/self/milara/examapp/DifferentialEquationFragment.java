/*
 * Runs the screen for entering a differential equation with up to six optional Cauchy conditions
 * and sending it to be solved through the krapi classes. onCreateView configures the keyboard,
 * configuration and examples objects that the host activity shares, and restores the typed
 * equation and any earlier rendered result from the host's caches, keyed by base pod. It then
 * wires listeners so that rendering, checking and examples events update the progress bars, the
 * caches and the input field. solveButtonClicked collects the inputs into a JSON object and hands
 * it to KrApiInput. The remaining methods toggle the keyboard and the Cauchy panel and show or
 * hide the progress bars.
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

public class DifferentialEquationFragment extends Fragment {
    /**
     * Taken from the host activity, so it is shared; this fragment resets its layout and flags in
     * onCreateView.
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
        // The view is kept in rootView so that toggleKeyboard can find its button later.
        rootView = inflater.inflate(R.layout.fragment_diffequation, container, false);
        GridLayout layout = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button)rootView.findViewById(R.id.noads_button);
        mHostActivity =(ExamappActivity) getActivity();
        final EditText solve = (EditText)rootView.findViewById(R.id.solve);
        calculatorKeyboard = mHostActivity.calculatorKeyboard;

        // Because the keyboard is shared, the flag and key layout are set here to override
        // whatever another fragment left behind; this screen starts with the custom keyboard off.
        calculatorKeyboard.defaultCustomKeyBoard = false;
        calculatorKeyboard.setLayout(R.layout.diffequation_keyboard);


        calculatorKeyboard.registerEditText(solve);


        Button button = (Button)rootView.findViewById(R.id.solve_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });
        // The icon button and the text link both call toggleCauchy, so either one opens or closes
        // the same panel.
        ImageButton buttonToggleCauchy = (ImageButton)rootView.findViewById(R.id.toggle_cauchy_button);
        buttonToggleCauchy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCauchy();
            }
        });

        ImageButton buttonToggleKeyboard = (ImageButton)rootView.findViewById(R.id.toggle_keyboard);
        buttonToggleKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard(solve);
            }
        });

        TextView buttonToggleCauchyLink = (TextView)rootView.findViewById(R.id.toggle_cauchy_link);
        buttonToggleCauchyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCauchy();
            }
        });

        show_ads = mHostActivity.show_ads;

        progressbar =  (ProgressBar)rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar)rootView.findViewById(R.id.progressbarbottom);

        // Read once here so that the checker callback below can show it without looking up the
        // resource again.
        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The shared configuration gets this screen's rule first, and every later getBasePod call
        // in this fragment reads the configuration after that change.
        krApiConf.setRule("diffequation.one");
        // Restores the last equation sent from this screen; the cursor is then moved to the end of
        // the text, or to position 0 when nothing was cached.
        String solve_cache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if(solve_cache!=null){
            solve.setText(solve_cache);
        }
        solve.setSelection(solve.length());

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // Rendering gets the result grid, the solve button and the input field; it is also
        // published on the host activity.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, layout, button, solve);

        // When a rendered result is cached for this base pod, the session is rebuilt from that
        // HTML instead of sending a new request.
        String full_html_cache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if(full_html_cache!=null){
            krApiRendering.createSessionFromHtml(full_html_cache);
        }
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
                // Only examples for the field named "solve" are copied into the input; examples
                // for other fields are ignored.
                if(example_field.equals("solve")){
                    solve.setText(example);
                }
            }

            @Override
            public void closeSessionButton() {
                // Closing the session drops the cached HTML, so the next onCreateView does not
                // restore it.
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
                // Sets the bar's maximum to the count reported by rendering, and onNext below then
                // moves it toward that value.
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String full_html) {
                // Caches the finished HTML under the base pod; the restore step above reads it
                // back.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), full_html);
            }
        });


        KrApiChecker krApiChecker = new KrApiChecker();

        krApiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onNext(KrApiSession krApiSession) {
                // Progress is the number of completed pods, for example 3 of a maximum of 5.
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
                // When the checker stops retrying, the bars are hidden and a short server error
                // toast is shown.
                hideProgressBar();
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Input sends requests through the rendering and checker set up above, so their listeners
        // drive the UI during a solve.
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
                krApiRendering.showExamples(pod_name, examples);
                // The progress bars are hidden again once the examples arrive.
                hideProgressBar();
            }
        });

        return rootView;
    }

    /**
     * Hides the keyboard, builds a payload from the equation and the Cauchy pairs, caches the
     * equation, and sends the payload only when the equation is not empty.
     */
    public void solveButtonClicked(View view) {
        // These fields are found through the host activity rather than rootView, so they must be
        // attached to the activity's view tree when the button is clicked.
        EditText solveEditText = (EditText)mHostActivity.findViewById(R.id.solve);
        solveEditText.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        // Trimmed and lowercased with Locale.ROOT so that case mapping does not depend on the
        // device locale; " Y' = X " becomes "y' = x".
        String solve = solveEditText.getText().toString().trim().toLowerCase(Locale.ROOT);

        String x_0 = ((EditText)mHostActivity.findViewById(R.id.cauchy_x_0)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String y_0 = ((EditText)mHostActivity.findViewById(R.id.cauchy_y_0)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String x_1 = ((EditText)mHostActivity.findViewById(R.id.cauchy_x_1)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String y_1 = ((EditText)mHostActivity.findViewById(R.id.cauchy_y_1)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String x_2 = ((EditText)mHostActivity.findViewById(R.id.cauchy_x_2)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String y_2 = ((EditText)mHostActivity.findViewById(R.id.cauchy_y_2)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String x_3 = ((EditText)mHostActivity.findViewById(R.id.cauchy_x_3)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String y_3 = ((EditText)mHostActivity.findViewById(R.id.cauchy_y_3)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String x_4 = ((EditText)mHostActivity.findViewById(R.id.cauchy_x_4)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String y_4 = ((EditText)mHostActivity.findViewById(R.id.cauchy_y_4)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String x_5 = ((EditText)mHostActivity.findViewById(R.id.cauchy_x_5)).getText().toString().trim().toLowerCase(Locale.ROOT);
        String y_5 = ((EditText)mHostActivity.findViewById(R.id.cauchy_y_5)).getText().toString().trim().toLowerCase(Locale.ROOT);

        // Only fully filled-in (x0, y0) pairs become Cauchy conditions
        JSONArray json_cauchy_ar = null;
        // Each row goes in under the same keys "x0" and "y0", whatever its index. For example,
        // x_0="0", y_0="1", x_1="", y_1="2" gives [{"x0":"0","y0":"1"}]. Rows with either side
        // empty are skipped, so the array can be empty.
        try {
            json_cauchy_ar = new JSONArray();
            if(!x_0.equals("") && !y_0.equals("")){
                json_cauchy_ar.put(new JSONObject().put("x0",x_0).put("y0",y_0));
            }
            if(!x_1.equals("") && !y_1.equals("")){
                json_cauchy_ar.put(new JSONObject().put("x0",x_1).put("y0",y_1));
            }
            if(!x_2.equals("") && !y_2.equals("")){
                json_cauchy_ar.put(new JSONObject().put("x0",x_2).put("y0",y_2));
            }
            if(!x_3.equals("") && !y_3.equals("")){
                json_cauchy_ar.put(new JSONObject().put("x0",x_3).put("y0",y_3));
            }
            if(!x_4.equals("") && !y_4.equals("")){
                json_cauchy_ar.put(new JSONObject().put("x0",x_4).put("y0",y_4));
            }
            if(!x_5.equals("") && !y_5.equals("")){
                json_cauchy_ar.put(new JSONObject().put("x0",x_5).put("y0",y_5));
            }
        } catch (JSONException e) {
            // If a put fails, the toast is shown and the array keeps the pairs added before the
            // failure.
            String error_input = getString(R.string.err_invalid_input);
            Toast.makeText(mHostActivity, error_input, Toast.LENGTH_SHORT).show();
        }

        // An empty equation sends nothing and leaves the field cache unchanged.
        if(!solve.equals("")) {

            JSONObject json_ob = null;
            try {
                // Along with the equation, the payload names the variables and differentials with
                // the fixed strings "y", "x", "dx" and "dy".
                json_ob = new JSONObject().put("solve",solve).put("y","y").put("x","x").put("dx","dx").put("dy","dy");
                if(json_cauchy_ar!=null){
                    json_ob.put("cauchy_conditions",json_cauchy_ar);
                }
            } catch (JSONException e) {
                String error_input = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, error_input, Toast.LENGTH_SHORT).show();
            }

            // The equation is cached before the send check, so it is kept even when building the
            // payload failed.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), solve);

            if(json_ob!=null) {

                // The bar is shown and reset to 0 before the send; the checker and examples
                // callbacks hide it again.
                showProgressBar();
                krApiInput.addIfPossible(json_ob, null);

            }
        }
    }

    /**
     * Flips between the custom calculator keyboard and the default one, re-registering the field
     * so the new mode applies to it. The keyboard is hidden first, and it is shown again only when
     * the custom mode is on; the button icon matches the mode.
     */
    public void toggleKeyboard(EditText editText){
        calculatorKeyboard.hideCalculatorKeyboard();
        calculatorKeyboard.defaultCustomKeyBoard = !calculatorKeyboard.defaultCustomKeyBoard;
        calculatorKeyboard.registerEditText(editText);
        ImageButton toggleKeyboardButton = (ImageButton)rootView.findViewById(R.id.toggle_keyboard);
        if(calculatorKeyboard.defaultCustomKeyBoard){
            toggleKeyboardButton.setImageResource(R.mipmap.ic_action_keyboard_hide);
            calculatorKeyboard.showCalculatorKeyboard();
        }else{
            toggleKeyboardButton.setImageResource(R.mipmap.ic_action_keyboard);
        }
    }

    /**
     * The panel's current visibility decides the direction, so the two controls stay in step
     * whichever one is used.
     */
    public void toggleCauchy(){
        GridLayout cauchy_layout = (GridLayout)mHostActivity.findViewById(R.id.cauchy);
        if(cauchy_layout.getVisibility()==View.VISIBLE){
            hideCauchy();
        }else{
            showCauchy();
        }
    }

    public void hideCauchy(){
        TextView buttonToggleCauchyLink = (TextView)mHostActivity.findViewById(R.id.toggle_cauchy_link);
        ImageButton buttonToggleCauchy = (ImageButton)mHostActivity.findViewById(R.id.toggle_cauchy_button);
        GridLayout cauchy_layout = (GridLayout)mHostActivity.findViewById(R.id.cauchy);
        buttonToggleCauchy.setImageResource(R.drawable.ic_action_expand);
        buttonToggleCauchyLink.setVisibility(View.VISIBLE);
        // GONE removes the panel from the layout, not just from view; the link stays visible so
        // the panel can be reopened.
        cauchy_layout.setVisibility(View.GONE);
    }

    public void showCauchy(){
        TextView buttonToggleCauchyLink = (TextView)mHostActivity.findViewById(R.id.toggle_cauchy_link);
        ImageButton buttonToggleCauchy = (ImageButton)mHostActivity.findViewById(R.id.toggle_cauchy_button);
        GridLayout cauchy_layout = (GridLayout)mHostActivity.findViewById(R.id.cauchy);
        // The collapse icon signals that the panel is now open.
        buttonToggleCauchy.setImageResource(R.drawable.ic_action_collapse);
        buttonToggleCauchyLink.setVisibility(View.VISIBLE);
        cauchy_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Progress is reset to 0 on hide as well as on show, so a run that stops early leaves no
     * partial value behind.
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
