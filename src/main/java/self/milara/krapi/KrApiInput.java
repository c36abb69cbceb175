package self.milara.krapi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

/**
 * Runs a remote add request to the KrApi API and gets back the list of pods which
 * are available. Afterwards, it sets the Rendering and the Checker and, if it is needed, starts a MilaRa session that it creates
 * or a choicer.
 */
public class KrApiInput {

    // Base URL of the KrApi API
    private static String base_url;
    // The version of the KrApi API
    private static String version;
    // The user agent
    private static String ua;
    // The default language according to locale
    private static String lang;
    // The default image format
    private static String format;
    // The default image format for graphs
    private static String graph_format;
    // Used UNICODE?
    private static Boolean use_unicode;
    // Used LaTeX?
    private static Boolean use_latex;
    // Use choicer?
    private static Boolean choicer;
    // Use redirector?
    private static Boolean redirector;
    // Connection timeout
    private static int timeout;
    // The scheme to use to create share URLs
    private static String share_scheme;
    // The host to use to create share URLs
    private static String share_host;
    // The path to use to create share URLs
    private static String share_path;
    // Data of the current input
    private JSONObject input_data;
    // The activity, needed to show toasts and to get fields from resources
    private Activity act;
    // Configuration of the current MilaRa request
    private KrApiConf conf;
    // Default pod
    private String base_pod;
    // Whether to start a KrApiChoicer as the first thing
    public Boolean withChoicer;
    // Whether to show ads to the user
    public Boolean showAds = true;
    // Whether to use blurred ads
    public Boolean useBlurred = false;
    // The error message if the input will be invalid
    private static String err_invalid_input;
    // The error message if anything will go wrong, try repeating the input
    private static String err_try_again;
    // The information message sent to note the user that the input is valid and MilaRa is starting
    private static String info_starting;
    // The ID sent by the KrApi server for the current input
    private String inputId;
    // The listener to callback
    private KrApiInputListener inputListener;
    // The rendering engine
    private KrApiRendering krApiRendering;
    // The checker
    private KrApiChecker krApiChecker;

    /**
     * Constructor. Uses global variables to set default queries for all the MilaRa requests
     *
     * @param act  The activity to be displayed
     * @param conf The configuration (the pods to get are inside the conf)
     */
    public KrApiInput(Activity act, KrApiConf conf) {
        // Most configuration fields are static, so every construction, including the one made for
        // a redirect, replaces these values for all instances.
        base_url = act.getString(R.string.krapi_base_url);
        version = act.getString(R.string.krapi_version);
        lang = java.util.Locale.getDefault().getLanguage();
        format = act.getString(R.string.krapi_format);
        graph_format = act.getString(R.string.krapi_graph_format);
        // Every "{}" in the user agent resource is replaced with the locale language code, e.g.
        // "en".
        ua = act.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        this.conf = conf;
        this.base_pod = conf.getBasePod();
        this.choicer = conf.withChoicer();
        this.redirector = conf.withRedirector();
        this.use_unicode = act.getResources().getBoolean(R.bool.krapi_use_unicode);
        this.use_latex = act.getResources().getBoolean(R.bool.krapi_use_latex);
        // Read in seconds; add converts it to milliseconds for the request timeout.
        this.timeout = act.getResources().getInteger(R.integer.krapi_conn_timeout);
        this.share_scheme = act.getString(R.string.share_scheme);
        this.share_host = act.getString(R.string.share_host);
        this.share_path = act.getString(R.string.share_path);
        this.act = act;
        // A new instance always starts allowing the choicer; callers can clear this public flag
        // for a single request.
        withChoicer = true;
        this.input_data = null;
        err_invalid_input = act.getString(R.string.err_invalid_input);
        err_try_again = act.getString(R.string.err_try_again);
        info_starting = act.getString(R.string.info_starting);
    }

    /**
     * Test if the input is possible. If it is, it notifies the user with a toast and starts the KrApi API add request
     *
     * @param input_data an already pre-parsed input
     */
    public void addIfPossible(JSONObject input_data, JSONArray input_list) {
        // Assume the input is invalid
        boolean inputIsPossible = false;
        try {
            // add only builds the URL and queues the request, so the only exception here comes
            // from a malformed input; server-side errors arrive later in the response handler and
            // are toasted there.
            add(input_data, input_list);
            // The input must be valid, we have not found exceptions
            inputIsPossible = true;
        } catch (KrApiException e) {
            // The input is invalid, we have found an exception
            $.with(act).toast(e.getMessage(), Toast.LENGTH_SHORT);
        }
        // Reaching here means the request was sent, not that the server accepted it. The reference
        // is kept as is, so later updateInputData calls change the caller's object; a list-only
        // input stores null.
        if (inputIsPossible) {
            // Set the data of the current input
            this.input_data = input_data;
            // We can start the request and tell the user it is ongoing
            $.with(act).toast(info_starting, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Run the add request to the KrApi API. It is ran using droidQuery $.ajax which handles the AsyncTask for us.
     *
     * @param input_data an already pre-parsed input
     * @throws KrApiException
     */
    private void add(JSONObject input_data, JSONArray input_list) throws KrApiException {
        // The $.ajax option archive to set the final query configuration
        AjaxOptions options;
        String add_url;
        // What to do when a successful response is returned from the KrApi API
        Function returner = new Function() {
            @Override
            public void invoke($ $, Object... data) {
                // dataType("json") makes the response arrive already parsed as a JSONObject.
                JSONObject result = (JSONObject) data[0];
                try {
                    // A KrApiException carries a user-facing message, so it is shown as a toast
                    // instead of leaving the callback.
                    _invoke(result);
                } catch (KrApiException e) {
                    $.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            private void _invoke(JSONObject result) throws KrApiException {
                String status_str;
                try {
                    status_str = result.getString("status");
                } catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                // Status matching ignores surrounding whitespace and case, e.g. " ok " matches OK, in
                // any locale; a status outside the four ends in err_try_again.
                KrApiRemoteStatus status;
                try {
                    status = KrApiRemoteStatus.valueOf(status_str.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new KrApiException(err_try_again);
                }
                boolean isError = status == KrApiRemoteStatus.ERROR;
                boolean isOk = status == KrApiRemoteStatus.OK;
                boolean isChoicer = status == KrApiRemoteStatus.CHOICER;
                boolean isRedirector = status == KrApiRemoteStatus.REDIRECTOR;
                // A redirect is only followed when the configuration allows it; otherwise this
                // status matches none of the branches below and ends in err_try_again.
                if (isRedirector && redirector) {
                    String base_pod;
                    JSONArray pods_json;
                    List<String> pods = new ArrayList<>();
                    try {
                        base_pod = result.getJSONObject("result").getString("base_pod");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    try {
                        pods_json = result.getJSONObject("result").getJSONArray("pods");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    for (int i = 0; i < pods_json.length(); i++) {
                        try {
                            pods.add(pods_json.getString(i));
                        } catch (JSONException e) {
                            throw new KrApiException(err_try_again);
                        }
                    }
                    // input_data may be an object or an array. Each lookup's failure is ignored,
                    // but at least one form must be present.
                    JSONObject input_data = null;
                    JSONArray input_list = null;
                    try {
                        input_data = result.getJSONObject("result").getJSONObject("input_data");
                    } catch (JSONException e) {
                    }
                    try {
                        input_list = result.getJSONObject("result").getJSONArray("input_data");
                    } catch (JSONException e) {
                    }
                    if (input_data == null && input_list == null) {
                        throw new KrApiException(err_try_again);
                    }
                    String[] strs = new String[pods.size()];
                    strs = pods.toArray(strs);
                    // The redirect runs as a fresh request on a copy of the configuration with the
                    // server's base pod and pods. It shares this instance's listener, rendering
                    // and checker.
                    KrApiConf conf = new KrApiConf(KrApiInput.this.conf);
                    conf.setBasePod(base_pod);
                    conf.setAvailPods(strs);
                    KrApiInput krApiInput = new KrApiInput(act, conf);
                    krApiInput.setInputListener(inputListener);
                    krApiInput.setRendering(krApiRendering);
                    krApiInput.setChecker(krApiChecker);
                    krApiInput.addIfPossible(input_data, input_list);
                    // Restore the default before returning, as the normal path does below.
                    if (!withChoicer)
                        withChoicer = true;
                    return;
                }
                if (isError) {
                    String error;
                    try {
                        error = result.getString("error");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    // The server's own error text is shown to the user.
                    throw new KrApiException(error);
                }
                if (isOk) {
                    try {
                        inputId = result.getJSONObject("result").getString("input_id");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    JSONArray pods_json;
                    List<String> pods = new ArrayList<>();
                    try {
                        pods_json = result.getJSONObject("result").getJSONArray("pods");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    for (int i = 0; i < pods_json.length(); i++) {
                        try {
                            pods.add(pods_json.getString(i));
                        } catch (JSONException e) {
                            throw new KrApiException(err_try_again);
                        }
                    }
                    String[] strs = new String[pods.size()];
                    strs = pods.toArray(strs);
                    // Overwrites the available pods in this instance's configuration, which the
                    // session built below reads.
                    conf.setAvailPods(strs);
                    try {
                        // Ad flags are optional: a missing field keeps the current values, and if
                        // only use_blurred is missing, show_ads has already been applied.
                        showAds = result.getJSONObject("result").getJSONObject("ads").getBoolean("show_ads");
                        useBlurred = result.getJSONObject("result").getJSONObject("ads").getBoolean("use_blurred");
                    } catch (JSONException e) {
                    }
                } else if (isChoicer) {
                    try {
                        inputId = result.getJSONObject("result").getString("input_id");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                } else
                    throw new KrApiException(err_try_again);
                if (isOk) {
                    // The listener, rendering and checker must be set before the request is sent,
                    // because both branches here call them.
                    KrApiSession session = new KrApiSession(act, KrApiInput.this, conf);
                    session.clearPods();
                    session.createAll();
                    krApiRendering.createSession(session, krApiChecker);
                    krApiRendering.setCountOnProgressBar();
                    inputListener.onAddOk();
                } else if (isChoicer) {
                    final KrApiChoicer krapiChoicer = new KrApiChoicer(act, KrApiInput.this);
                    krapiChoicer.setChoiceListener(new KrApiChoicerListener() {
                        @Override
                        public void onComplete() {
                            krApiRendering.showChoices(krapiChoicer, KrApiInput.this);
                        }
                    });
                    krapiChoicer.run();
                    inputListener.onChoicer();
                }
                // Error responses throw before this point, so a cleared withChoicer stays cleared
                // after them.
                if (!withChoicer)
                    withChoicer = true;
            }
        };
        try {
            // Building the URL is the only step that can fail before the request is queued; its
            // JSON errors mean the input itself is invalid.
            add_url = getAddUrl(input_data, input_list);
        } catch (JSONException e) {
            throw new KrApiException(err_invalid_input);
        }
        Headers headers = new Headers().user_agent(ua).if_modified_since(null);
        // The timeout resource is in seconds, e.g. 30 becomes 30000 ms.
        options = new AjaxOptions().url(add_url).headers(headers)
                .timeout(1000 * timeout)
                .context(act).type("GET").dataType("json").success(returner).ifModified(false);
        $.ajax(options);
    }

    private String getAddUrl(JSONObject input_data, JSONArray input_list) throws JSONException {
        String in = null;
        // The object form wins when both are given.
        if (input_data != null) {
            in = input_data.toString();
        } else if (input_list != null) {
            in = input_list.toString();
        }
        // The choicer is requested only when both this instance and the configuration allow it.
        Boolean usedChoicer = withChoicer && choicer;
        TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        String conf = new JSONObject().put("lang", lang).put("format", format)
                .put("graph_format", graph_format).put("img_width", 3).put("choicer", usedChoicer)
                .put("redirector", redirector).put("use_unicode", use_unicode).put("use_latex",use_latex).put("country",countryCode).toString();
        // The empty last segment adds a trailing slash, giving a path of version/add/input/. The
        // JSON input and conf are percent-encoded as query values.
        return new Uri.Builder().scheme("https").encodedAuthority(base_url).appendPath(version)
                       .appendPath("add").appendPath("input").appendPath("")
                       .appendQueryParameter("pod", base_pod)
                       .appendQueryParameter("input", in)
                       .appendQueryParameter("conf", conf)
                       .build().toString();
    }

    /**
     * Returns null until an object input has been sent through addIfPossible.
     */
    public Uri getShareUri() {
        if (input_data == null)
            return null;
        Uri.Builder shareUriBuilder = new Uri.Builder()
                .scheme(share_scheme)
                .authority(share_host)
                .appendPath(share_path);
        Iterator<String> iter = input_data.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = null;
            try {
                // getString also turns numbers and booleans into their text; if it fails, the key
                // is appended with a null value.
                value = input_data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            shareUriBuilder = shareUriBuilder.appendQueryParameter(key, value);
        }
        return shareUriBuilder.build();
    }

    public String getInputId() {
        return inputId;
    }

    public void setInputListener(KrApiInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setRendering(KrApiRendering krApiRendering) {
        this.krApiRendering = krApiRendering;
    }

    public void setChecker(KrApiChecker krApiChecker) {
        this.krApiChecker = krApiChecker;
    }

    public void repeat() {
        // Resends only the stored object form, because list input is never kept.
        addIfPossible(input_data, null);
    }

    public void updateInputData(String key, String value) {
        try {
            // Changes the stored object, so later repeat and getShareUri calls see the new value.
            // This requires a stored object input.
            input_data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
