/*
 * Fetches the choice list for the current input from the krapi server. run sends a GET whose URL
 * carries the input's id. On success it stores the response's "result" array for getChoices,
 * clears the input's withChoicer flag and notifies the listener. The constructor reads connection
 * settings from resources into static fields, so every instance shares the values loaded last.
 */
package self.milara.krapi;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

public class KrApiChoicer {
	private static String version;
	private static int timeout;
	private static String ua;
	private static String base_url;
	private Context act;
	private JSONArray choices;
	private KrApiChoicerListener choiceListener;
	private static String err_try_again;
	public static KrApiInput input;

	public KrApiChoicer(Context act, KrApiInput input) {

		this.act = act;
		KrApiChoicer.input = input;
		base_url = act.getString(R.string.krapi_base_url);
		version = act.getString(R.string.krapi_version);
		// The user agent's "{}" placeholder becomes the device language code, such as "en".
		ua = act.getString(R.string.krapi_user_agent).replace("{}",
				Locale.getDefault().getLanguage());
		timeout = act.getResources()
				.getInteger(R.integer.krapi_conn_timeout);

		err_try_again = act.getString(R.string.err_try_again);

	}

	public void run() {

		final Function success = new Function() {

			@Override
			public void invoke($ obj, Object... args) {
				JSONObject data = (JSONObject) args[0];
				try {
					_invoke(data);
				} catch (KrApiException e) {
					obj.toast(e.getMessage(), Toast.LENGTH_SHORT);
				}
			}

			private void _invoke(JSONObject data) throws KrApiException {
				try {
					choices = data.getJSONArray("result");
				} catch (JSONException e) {
					throw new KrApiException(err_try_again);
				}
				input.withChoicer = false;
				choiceListener.onComplete();
			}
		};

		Headers headers = (new Headers()).user_agent(ua).if_modified_since(null);

		String url = getUrl();

		// The timeout resource counts seconds and is multiplied by 1000 to give the milliseconds
		// the request expects.
		$.ajax(new AjaxOptions().url(url).headers(headers).timeout(timeout * 1000)
				.context(act).type("GET").dataType("json").success(success)
				.ifModified(false));
	}

	private String getUrl() {

		Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.scheme("http").encodedAuthority(base_url).appendPath(version)
				.appendPath("get").appendPath("choicer").appendPath("")
				.appendQueryParameter("input_id", input.getInputId());

		return uriBuilder.build().toString();
	}

	public JSONArray getChoices() {
		return choices;
	}

	public void setChoiceListener(KrApiChoicerListener choiceListener) {
		this.choiceListener = choiceListener;
	}
}
