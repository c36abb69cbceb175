/*
 * Builds the function-graph screen and connects what the user types to the krapi request pipeline.
 * onCreateView inflates the layout and attaches the activity's shared calculator keyboard. It
 * loads the rule into the shared KrApiConf and creates a KrApiRendering, which it hands back to
 * the activity. The go button calls solveButtonClicked, which sends the function through
 * KrApiInput. A KrApiChecker then polls the session and drives the progress bar and rendering
 * through listener callbacks, while the finished page's HTML is cached per base pod in the
 * activity.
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

public class XYFragment extends Fragment {
	private View rootView;
	private ProgressBar progressbar;
	private ProgressBar progressbarbottom;
	private ExamappActivity mHostActivity;
	private KrApiConf krApiConf;
	private KrApiExamples krApiExamples;
	private KrApiRendering krApiRendering;
	private KrApiInput krApiInput;
	private static boolean show_ads;
	CalculatorKeyboard calculatorKeyboard;
	private Button noAdsButton;
	// The screen's layout, keyboard and rule: PolyarFragment sets its own.
	protected int layoutId = R.layout.fragment_xy;
	protected int keyboardId = R.layout.xy_keyboard;
	protected String rule = "funcgraphs.xy";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(layoutId, container, false);

		final GridLayout gridLayout = (GridLayout) rootView
				.findViewById(R.id.grid_container);
		noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

		final EditText functionInput = (EditText) rootView
				.findViewById(R.id.function);

		mHostActivity = (ExamappActivity) getActivity();
		calculatorKeyboard = ExamappActivity.calculatorKeyboard;
		calculatorKeyboard.setLayout(keyboardId);

		Bundle arguments = getArguments();
		// Without an arguments bundle, the keyboard is not hidden by default.
		Boolean hideKeyboard = (arguments != null) ? arguments.getBoolean(
				"hideKeyboard", false) : false;

		calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
		calculatorKeyboard.defaultCustomKeyBoard = false;
		calculatorKeyboard.registerEditText(functionInput);
		functionInput.setSelection(functionInput.length());

		final Button button = (Button) rootView.findViewById(R.id.go_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solveButtonClicked(v);
			}
		});
		show_ads = ExamappActivity.show_ads;
		
		progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
		
		final String server_error = getString(R.string.server_error);

		// init util
		krApiConf = mHostActivity.krApiConf;

		// The rule must be loaded first, because the short name and base pod read just below come
		// from the rule's XML.
		krApiConf.setRule(rule);

		mHostActivity.setLauncherIcon(krApiConf.getShortName());

		krApiExamples = mHostActivity.krApiExamples;
		// The examples loader is shared through the activity, so it is pointed at this screen's
		// base pod before any request.
		krApiExamples.setBasePod(krApiConf.getBasePod());

		krApiRendering = new KrApiRendering(mHostActivity, krApiConf,
				gridLayout, button, functionInput);
		String fullHtmlString = mHostActivity.getFullHtmlCache(krApiConf
				.getBasePod());
		// A cached page for the same base pod rebuilds the previous session without a new request;
		// fullHtmlComplete below fills this cache and closeSessionButton empties it.
		if (fullHtmlString != null) {
			krApiRendering.createSessionFromHtml(fullHtmlString);
		}
		mHostActivity.krApiRendering = krApiRendering;

		krApiRendering.setRenderingListener(new KrApiRenderingListener() {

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
				// The bar's maximum is the pod count, and onNext then sets progress to the
				// completed pods, e.g. 2 of 5.
				progressbar.setMax(count);
			}

			@Override
			public void onChoiceExample(String pod, String field,
					String example) {
				// Only examples for the "function" field reach the input box; the array variant
				// below ignores its examples.
				if (field.equals("function")) {
					functionInput.setText(example);
				}
			}

			@Override
			public void onChoiceExample(String pod, String field,
					String[] example) {
			}

			@Override
			public void fullHtmlComplete(String htmlString) {
				mHostActivity.setFullHtmlCache(krApiConf.getBasePod(),
						htmlString);
			}

		});

		// init checker
		final KrApiChecker checker = new KrApiChecker();
		// The checker polls the session that krApiInput starts, hides the bar when polling ends
		// and redraws the session on each tick.
		checker.setCheckListener(new KrApiCheckerListener() {
			@Override
			public void onComplete() {
				hideProgressBar();
			}

			@Override
			public void onNext(KrApiSession session) {
				progressbar.setProgress(session.getCompletePodNums());
			}

			@Override
			public void onSessionSuccess() {
				krApiRendering.showSession();
			}

			@Override
			public void onStopAttempts() {
				hideProgressBar();
				Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onTick(KrApiSession session) {
				krApiRendering.fillSession(session);
			}

		});

		krApiInput = new KrApiInput(mHostActivity, krApiConf);

		krApiInput.setRendering(krApiRendering);
		krApiInput.setChecker(checker);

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
				hideProgressBar();
			}

		});

		return rootView;
	}

	public void solveButtonClicked(View view) {
		EditText input = (EditText) rootView.findViewById(R.id.function);
		input.clearFocus();
		// Focus is cleared and the keyboard hidden before the text is read, so the keyboard closes
		// even when the input is empty.
		calculatorKeyboard.hideCalculatorKeyboard();
		// get text
		String input_s = input.getText().toString().trim().toLowerCase(Locale.ROOT);
		if (input_s.equals(""))
			return;

		// fill InputContainer
		JSONObject data = null;
		try {
			// The request carries the function plus the fixed names "x" and "f"; if building it
			// fails, data stays null, the toast is shown and nothing is sent.
			data = (new JSONObject()).put("function", input_s).put("x", "x")
					.put("f", "f");
		} catch (JSONException e) {
			String err_invalid_input = getString(R.string.err_invalid_input);
			Toast.makeText(mHostActivity, err_invalid_input, Toast.LENGTH_SHORT)
					.show();
		}
		if (data != null) {
			// The bar is shown before the request, and the checker's onComplete or onStopAttempts,
			// or the examples' onComplete, hides it again.
			showProgressBar();
			krApiInput.addIfPossible(data, null);
		}
	}

	/**
	 * Progress is reset to 0 here and in showProgressBar, so a new run never starts from the
	 * previous count.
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
