/*
 * Fetches the example list for one pod from the krapi server and hands it to the listener. run
 * sends a GET to .../get/examples/?pod=<pod>. On success it passes the response's "result" array,
 * with the pod name, to onComplete; a response without that array becomes a try-again toast
 * instead. As in KrApiChoicer, each constructor overwrites the static connection settings shared
 * by all instances.
 */
package self.milara.krapi;

import android.app.Activity;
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

public class KrApiExamples {
	private static String version;
	private static int timeout;
	private static String ua;
	private static String base_url;
	private Activity act;
	private String pod_name;
	private JSONArray examples;
	private KrApiExamplesListener examplesListener;
	private static String err_try_again;

	public KrApiExamples(Activity act, String pod_name) {

		this.act = act;
		this.pod_name = pod_name;

		base_url = act.getString(R.string.krapi_base_url);
		version = act.getString(R.string.krapi_version);
		ua = act.getString(R.string.krapi_user_agent).replace("{}",
				Locale.getDefault().getLanguage());
		timeout = act.getResources()
				.getInteger(R.integer.krapi_conn_timeout);

		err_try_again = act.getString(R.string.err_try_again);
	}

	public void setBasePod(String pod_name) {
		this.pod_name = pod_name;
	}

	public void run() {

		// Without a listener no request is made, since the result would have nowhere to go.
		if (examplesListener == null)
			return;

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
					examples = data.getJSONArray("result");
				} catch (JSONException e) {
					throw new KrApiException(err_try_again);
				}
				// pod_name is read when the reply arrives, so a setBasePod between request and
				// reply changes the name reported but not the pod fetched.
				examplesListener.onComplete(pod_name, examples);
			}
		};

		Headers headers = (new Headers()).user_agent(ua).if_modified_since(null);

		String url = getUrl();

		// The seconds from the resource become milliseconds here.
		$.ajax(new AjaxOptions().url(url).headers(headers).timeout(timeout * 1000)
				.context(act).type("GET").dataType("json").success(success)
				.ifModified(false));
	}

	private String getUrl() {

		Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.scheme("http").encodedAuthority(base_url).appendPath(version)
				.appendPath("get").appendPath("examples").appendPath("")
				.appendQueryParameter("pod", pod_name);

		return uriBuilder.build().toString();
	}

	public void setExamplesListener(KrApiExamplesListener examplesListener) {
		this.examplesListener = examplesListener;
	}

}
