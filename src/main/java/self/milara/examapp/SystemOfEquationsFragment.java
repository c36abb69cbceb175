/*
 * Lets the user enter a system of equations as numbered rows in a grid, then sends them as one
 * request through the krapi classes under the rule "equation.many". onCreateView takes the shared
 * keyboard, configuration, examples and cache from the host activity, builds a rendering object
 * and restores a cached result page if one exists. Rendering callbacks resize and fill the rows
 * from examples, and checker callbacks drive the progress bar and the result display. Rows are
 * read by position, so every row must keep its EditText at child index 1, both in the XML and in
 * plusButtonClicked.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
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

public class SystemOfEquationsFragment extends Fragment {
    /**
     * Host activity, which owns the keyboard, krapi objects and result cache this fragment uses.
     */
    private ExamappActivity mHostActivity;
    /**
     * Shared with the host, so the layout and defaults set in onCreateView replace those of any
     * screen shown before.
     */
    CalculatorKeyboard calculatorKeyboard;

    private View rootView; // here for the minus_button link

    /**
     * Each child is a horizontal row whose child 1 is the equation EditText; the row count is the
     * number of equations.
     */
    private GridLayout solveListLayout; // dynamic add/remove layout
    /**
     * Its maximum is set by onCountProgressBar and its progress by onNext, so it fills as result
     * pods complete.
     */
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;

    // KRAPI
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_of_equations, container, false);

        // html result
        final GridLayout grid_container = (GridLayout) rootView.findViewById(R.id.grid_container);

        solveListLayout = (GridLayout) rootView.findViewById(R.id.solve_list);

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mHostActivity = (ExamappActivity)getActivity();

        // keyboard
        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.manyequations_keyboard);

        Bundle b = getArguments();
        Boolean hide_keyboard = false;
        // Without arguments the keyboard stays shown by default.
        if (b != null) {
            hide_keyboard = b.getBoolean("hideKeyboard", false);

        }
        calculatorKeyboard.defaultHideKeyboard = hide_keyboard;
        calculatorKeyboard.defaultCustomKeyBoard = false;

        // Registers the rows defined in the layout XML; rows added later are registered in
        // plusButtonClicked.
        for (int i=0;i<solveListLayout.getChildCount();i++)
        {
            ViewGroup linearLayout = (ViewGroup) solveListLayout.getChildAt(i);

            EditText editText = (EditText) linearLayout.getChildAt(1);

            calculatorKeyboard.registerEditText(editText);
        }

        final EditText solve1 = (EditText) rootView.findViewById(R.id.solve1);
        // Places the cursor after any preset text.
        solve1.setSelection(solve1.length());
        calculatorKeyboard.registerEditText(solve1);

        final Button solve_button = (Button) rootView.findViewById(R.id.solve_button);
        solve_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        final Button plus_button = (Button) rootView.findViewById(R.id.plus_button);
        plus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtonClicked(v);
            }
        });

        final Button minus_button = (Button) rootView.findViewById(R.id.minus_button);
        minus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusButtonClicked(v);
            }
        });


        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // krapi init
        String server_error = getString(R.string.server_error);

        // The rule is set on the shared configuration first; the calls that follow read the short
        // name and base pod from that same object.
        krApiConf = mHostActivity.krApiConf;
        krApiConf.setRule("equation.many");
        mHostActivity.setLauncherIcon(krApiConf.getShortName());
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());
        // The rendering object receives the result container, the solve button and the first
        // equation field.
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, grid_container, solve_button, solve1);
        // sessionFromCache
        String cachedHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A page cached under this base pod is redrawn, so a recreated view shows the previous
        // result without a new request.
        if (cachedHtml != null) {
            krApiRendering.createSessionFromHtml(cachedHtml);
        }

        // Published on the host so the activity can reach the current rendering object.
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String example_field, String[] examples) {
                // match the number of rows to the example before filling them
                int childCount = solveListLayout.getChildCount();
                // Rows are added or removed until their count equals examples.length, then filled.
                // minusButtonClicked never drops the last row, so an empty array still leaves one
                // row. Passing minus_button lets it disable itself when one row remains.
                if (examples.length > childCount) {
                    // childCount is read before the loops, so their bounds stay fixed while rows
                    // change. Example: 3 examples and 1 row run this loop twice, leaving 3 rows.
                    for (int i=0;i<examples.length-childCount;i++){
                        plusButtonClicked(plus_button);

                    }
                } else if (examples.length < childCount) {
                    // Example: 0 examples and 2 rows call minusButtonClicked twice; the first call
                    // disables the button and removes row 2, the second returns at one row.
                    for (int i=0;i<childCount-examples.length;i++){
                        minusButtonClicked(minus_button);

                    }
                }

                // Text is only set when the example targets the "solve" field; for any other field
                // the rows are resized but keep their text.
                for (int i=0;i<examples.length;i++)
                {
                    ViewGroup linearLayout = (ViewGroup) solveListLayout.getChildAt(i);

                    EditText editText = (EditText) linearLayout.getChildAt(1);

                    if (example_field.equals("solve")) {
                        editText.setText(examples[i]);
                    }
                }
            }

            @Override
            public void closeSessionButton() {
                // Dropping the cached page stops the next onCreateView from restoring a closed
                // session.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }


            @Override
            public void onCountProgressBar(int count) {
                progressbar.setMax(count);
            }

            @Override
            public void fullHtmlComplete(String fullHtml) {
                // Saves the finished page under the base pod; onCreateView reads it back from the
                // same key.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }

            // Does nothing on this screen, because examples here arrive as arrays through the
            // other overload.
            @Override
            public void onChoiceExample(String pod_name, String example_field, String example) {
            }
        });

        // The checker drives a request's life cycle: onTick redraws partial results, onNext
        // advances the bar, and onComplete or onStopAttempts hides it.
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

        // The input object sends requests and passes the results on to the rendering object and
        // the checker set here.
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

        // krApiExamples is shared with the host, so this listener replaces any set by an earlier
        // screen.
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                Log.i("ExamappActivity", "Show Examples");
                krApiRendering.showExamples(pod_name, examples);
                hideProgressBar();

            }
        });

        return rootView;
    }


    /**
     * Appends a row of a numbered label and an equation field, following the layout the rest of
     * the class expects.
     */
    public void plusButtonClicked(View view){
        // The label is the new row's 1-based number; with 2 rows present it reads "3.".
        int n = solveListLayout.getChildCount() + 1;
        LinearLayout linearLayout = new LinearLayout(mHostActivity);
        GridLayout.LayoutParams grid_lp = new GridLayout.LayoutParams();
        grid_lp.width = GridLayout.LayoutParams.MATCH_PARENT;
        grid_lp.height = GridLayout.LayoutParams.WRAP_CONTENT;

        linearLayout.setLayoutParams(grid_lp);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView label = new TextView(mHostActivity);
        label.setText(n+".");
        ViewGroup.LayoutParams tlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(tlp);
        linearLayout.addView(label);

        // equation input
        EditText et = new EditText(mHostActivity);
        // New rows start with a sample equation that the user edits.
        et.setText("x + y = 1");
        et.setSingleLine(true);
        // Plain text without suggestions, so input stays in the typed form.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et.setLayoutParams(grid_lp);
        linearLayout.addView(et);
        et.setSelection(et.length());
        // Registered before the row is added, so the calculator keyboard can serve the new field.
        calculatorKeyboard.registerEditText(et);

        solveListLayout.addView(linearLayout);

        // Moves input to the new row.
        et.requestFocus();


        Button minus_button = (Button) rootView.findViewById(R.id.minus_button);
        // At least two rows now exist, so removing one is allowed again.
        minus_button.setEnabled(true);

    }

    /**
     * Removes the last row but never the only one. The button passed in is disabled when two rows
     * remain, before the removal leaves one. Example: with 3 rows row 3 goes and the button stays
     * enabled; with 2 rows it is disabled and row 2 goes.
     */
    public void minusButtonClicked(View view){
        int n = solveListLayout.getChildCount();
        if (n == 2) {
            view.setEnabled(false);
        }
        if (n<=1) {
            return;
        }
        solveListLayout.removeViewAt(n-1);
    }

    /**
     * Builds a JSON array with one {solve1, solve2} object per row, holding the left and right
     * side of its equation. The array is sent only if at least one row was usable and no row has
     * more than one "=".
     */
    public void solveButtonClicked(View view){

        // Stays null until a usable row is found, so nothing is sent when every row is empty.
        JSONArray input = null;
        for (int i=0;i<solveListLayout.getChildCount();i++) {
            ViewGroup linearLayout = (ViewGroup) solveListLayout.getChildAt(i);

            EditText solveA = (EditText) linearLayout.getChildAt(1);

            // remove focus, kill keyboard
            solveA.clearFocus();
            // Hidden on each pass; this has effect as soon as there is at least one row.
            calculatorKeyboard.hideCalculatorKeyboard();

            // Lowercased with Locale.ROOT so the result does not depend on the device language.
            String s1 = solveA.getText().toString().trim().toLowerCase(Locale.ROOT);
            String s2 = "";
            if (s1.equals("")){
                s2 = "";
                s1 = "";
            } else if (s1.contains("=")) {
                // Example: "x+y=3" splits into ["x+y", "3"], giving solve1 "x+y" and solve2 "3".
                String[] d = s1.split("=");
                if (s1.indexOf("=") != s1.lastIndexOf("=")) {
                    // A row with several "=" is not an equation, so the system is not sent
                    Toast.makeText(mHostActivity, getString(R.string.err_invalid_input), Toast.LENGTH_SHORT).show();
                    return;
                } else if (d.length == 2) {
                    s1 = d[0].trim();
                    s2 = d[1].trim();
                } else {
                    // A single trailing "=", as in "x+y=", splits into one part, because split
                    // drops trailing empty strings; the "=" is cut off and the right side becomes
                    // "0".
                    s1 = s1.substring(0, s1.length()-1);
                    s2 = "0";
                }
            } else {
                // A row without "=" is sent as an expression equal to 0.
                s2 = "0";
            }

            // Skips empty rows and rows whose left side is empty after splitting.
            if (s1.equals("") || s2.equals("")) {
                continue;
            }

            JSONObject object = null;
            try {
                object = new JSONObject()
                        .put("solve1", s1)
                        .put("solve2", s2);
            } catch (JSONException e) {
                String err_invalid_input = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity,err_invalid_input,Toast.LENGTH_SHORT).show();
                continue;
            }

            if (object != null) {
                if (input == null){
                    input = new JSONArray();

                }
                input.put(object);
            }

        }
        if (input != null) {
            showProgressBar();
            // The equation array goes in the second argument; TaylorFragment passes its single
            // object in the first.
            krApiInput.addIfPossible(null, input);
        }



    }

    /**
     * Resets the progress so the next request starts from zero.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(ProgressBar.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(ProgressBar.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(ProgressBar.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(ProgressBar.VISIBLE);
    }

}
