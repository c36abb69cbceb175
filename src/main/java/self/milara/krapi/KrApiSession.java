/*
 * Opens one remote session per configured pod, then polls each pod until it reports a final
 * status. The constructor reads the server address, API versions, user agent and timeout from
 * resources into static fields, so all instances share the values of the last one built. createAll
 * must run before isComplete can return true, because only the creation callbacks set isLoaded.
 * Each creation reply carrying a session id adds a KrApiPod to the map; isComplete then drives
 * checkPod for pods still lacking a status, and checkPod fills each pod from the reply or marks it
 * failed. Failures surface as short toasts with the server's text or a generic retry message.
 */
package self.milara.krapi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

public class KrApiSession {
    // Global constants
    private static String base_url;
    private static String version;
    private static String version2;
    private static String err_try_again;

    private static String ua;
    private static int timeout;


    // Initialization and contains
    private Map<String, KrApiPod> pods;
    /**
     * Pod names in configured order; they set both the order getPods returns and how many answers
     * mark the session as loaded.
     */
    private String[] avail_pods;
    private boolean isLoaded;
    private Context act;

    // User Input fields
    public static KrApiInput input;

    // Number of pods whose session creation has answered
    private int podsCount;

    /**
     * Every setting is read here before any request is made; each "{}" in the user agent becomes
     * the device language code, e.g. "en". The timeout is multiplied by 1000 for requests, so it
     * is taken as seconds. The static input is replaced too, so URLs of any instance use the
     * latest input id.
     */
    public KrApiSession(Context act, KrApiInput inp, KrApiConf conf) {
        avail_pods = conf.getAvailPods();
        base_url = act.getString(R.string.krapi_base_url);
        version = act.getString(R.string.krapi_version);
        version2 = act.getString(R.string.krapi_version_2);
        ua = act.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        timeout = act.getResources().getInteger(R.integer.krapi_conn_timeout);

        pods = new HashMap<String, KrApiPod>();
        this.act = act;
        input = inp;
        isLoaded = false;

        err_try_again = act.getString(R.string.err_try_again);
    }

    // CREATE SESSION
    public void createAll() {
        // Requests are asynchronous, so this returns at once and pods arrive through the callbacks
        // in any order.
        for(String pod_name : avail_pods) {
            create(pod_name, getCreateSessionUrl(pod_name));
        }
    }

    private void create(final String pod_name, final String url) {
        Function success = new Function() {
            @Override
            public void invoke($ $, Object... args) {
                JSONObject resp = (JSONObject) args[0];
                try {
                    _invoke(resp);
                } catch (KrApiException e) {
                    $.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
                // Counted after either outcome, so a reply without a session id still moves the
                // session toward loaded.
                countAnsweredPod();
            }

            private void _invoke(JSONObject resp) throws KrApiException {
                String sess_id = null;
                try {
                    // A reply lacking result or session_id shows the generic retry message and
                    // adds no pod.
                    sess_id = resp.getJSONObject("result").getString("session_id");
                } catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                if (sess_id != null) {
                    KrApiPod pod = new KrApiPod(pod_name, sess_id);
                    appendPod(pod);
                }
            }
        };

        // A pod whose session can't be created is counted as answered too, so the session still loads
        Function error = new Function() {
            @Override
            public void invoke($ $, Object... args) {
                $.toast(err_try_again, Toast.LENGTH_SHORT);
                countAnsweredPod();
            }
        };

        Headers h_set = new Headers().user_agent(
                ua
        ).if_modified_since(null);
        $.ajax(new AjaxOptions().url(url).headers(h_set).timeout(timeout * 1000).context(act).type("GET").dataType("json").error(error).success(success).ifModified(false));
    }

    // Counts a pod whose session creation has answered, with a session or an error; the session
    // is loaded once every pod has answered
    private void countAnsweredPod() {
        podsCount++;
        // With an empty pod list no reply ever arrives, so isLoaded stays false.
        if(podsCount == avail_pods.length) {
            isLoaded = true;
        }
    }

    private String getCreateSessionUrl(String pod_name) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(base_url)
                .appendPath(version)
                .appendPath("create")
                .appendPath("session")
                .appendPath("") // add the last '/'
                .appendQueryParameter("pod", pod_name)
                .appendQueryParameter("input_id", input.getInputId());

        return builder.build().toString();
    }

    // Treat pods map, like an array
    public void appendPod(KrApiPod pod) {
        // Keyed by name, so a second session for the same pod replaces the first.
        pods.put(pod.getName(), pod);
    }

    public void clearPods() {
        // Only the map is replaced; podsCount and isLoaded keep their values.
        pods = new HashMap<String, KrApiPod>();
    }

    public List<KrApiPod> getPods() {
        List<KrApiPod> list = new ArrayList<KrApiPod>();
        // Walks avail_pods rather than the map so pods come back in configured order; pods with no
        // session yet are skipped.
        for (String pod_name : avail_pods) {
            KrApiPod pod = pods.get(pod_name);
            if (pod != null) {
                list.add(pod);
            }
        }
        return list;
    }

    // Check SESSION
    public void checkPod(final KrApiPod pod) {
        // Marked in flight before the request so isComplete does not start a second check for this
        // pod; both callbacks clear the mark.
        pod.setProcessed(true);
        final String url = getCheckSessionUrl(pod.getSessionId());
        Function success = new Function() {
            @Override
            public void invoke($ $, Object... args) {
                pod.setProcessed(false);
                JSONObject resp = (JSONObject) args[0];
                try {
                    _invoke(resp);
                } catch (KrApiException e) {
                    $.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            private void _invoke(JSONObject resp) throws KrApiException {
                String status = null;
                try {
                    status = resp.getString("status");
                } catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                Log.d("KrApiSession", "Remote Pod status: " + status);

                if (status.equals(KrApiPod.STATUS_OK)) {
                    // Call fill pod; the pod is OK only once it is filled
                    try { // fill from remote data in json format
                        JSONObject def_obj = null;
                        try {
                            // The pod's data sits under result, keyed by the pod's own name;
                            // without it the pod is marked as error.
                            def_obj = resp.getJSONObject("result").getJSONObject(pod.getName());
                        } catch(JSONException e) {
                            pod.setStatusError();
                            throw new KrApiException(err_try_again);
                        }
                        // Status turns OK only after filling returns, so a fill that throws leaves
                        // the pod in error instead.
                        pod.fillFromRemoteData(def_obj);
                        pod.setStatusOK();
                    } catch (JSONException e) {
                        pod.setStatusError();
                        throw new KrApiException(err_try_again);
                    }
                }
                else if (status.equals(KrApiPod.STATUS_ERROR)) {
                    // The server's error text becomes the toast; if the reply has none, the
                    // generic retry message is shown. A progress status sets nothing, so the next
                    // isComplete call checks that pod again.
                    pod.setStatusError();
                    String exception = null;
                    try {
                        exception = resp.getString("error");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    throw new KrApiException(exception);
                }
                else if (status.equals(KrApiPod.STATUS_PROGRESS)) {
                    // nothing to do
                }
                else {
                    // Unexpected status, so throw Exception
                    throw new KrApiException("Unknown status: " + status);
                }
            }
        };

        Function error = new Function() {
            @Override
            public void invoke($ $, Object... args) {
                // A network failure gives the pod a final error status, so isComplete stops
                // polling it.
                pod.setStatusError();
                pod.setProcessed(false);
                $.toast(err_try_again, Toast.LENGTH_SHORT);
            }
        };

        Headers h_set = new Headers().user_agent(
                ua
        ).if_modified_since(null);
        $.ajax(new AjaxOptions().url(url).context(act).timeout(timeout * 1000).headers(h_set).type("GET").dataType("json").error(error).success(success).ifModified(false));
    }

    private String getCheckSessionUrl(String id) {
        Uri.Builder uriBuilder = new Uri.Builder().scheme("http").encodedAuthority(base_url).appendPath(version2)
                .appendPath("session").appendPath(id).appendPath("");
        return uriBuilder.build().toString();
    }

    // Checking status

    public Boolean isSuccess() {
        // True as soon as any one pod succeeded, even if others failed or are still running.
        for(KrApiPod pod : getPods()) {
            if(pod.isSuccess()) {
                return true;
            }
        }
        return false;
    }

    public boolean isComplete() {
        boolean res = true;
        // Besides answering, this starts a check for each pod with no status and no request in
        // flight, so calling it repeatedly polls the server.
        for(KrApiPod pod : getPods()) {
            if(!pod.withStatus() && !pod.isProcessed()) {
                checkPod(pod);
                res = false;
            }
            if(!pod.withStatus()) {
                res = false;
            }

            Log.d("KrApiSession", "Pod '" + pod.getName() + "' with status: " + Boolean.toString(pod.withStatus()));
            Log.d("KrApiSession", "Pod '" + pod.getName() + "' is success: " + Boolean.toString(pod.isSuccess()));
            Log.d("KrApiSession", "Pod '" + pod.getName() + "' is processed: " + Boolean.toString(pod.isProcessed()));
        }
        // Pods created so far are polled first, but the answer stays false until every pod's
        // creation has answered; once loaded, an empty pod list counts as complete.
        if(!isLoaded) {
            return false;
        }
        return res;
    }

    public int getCompletePodNums() {
        int num = 0;
        for(KrApiPod pod : getPods()) {
            // Counts pods with any final status, failed ones included.
            if(pod.withStatus()) {
                num++;
            }
        }
        return num;
    }
}
