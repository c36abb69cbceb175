/*
 * Builds and updates the result sessions shown in the main grid. Each session is an inflated view
 * inserted at the top of the grid and tagged with the input id. It holds a WebView whose page
 * loads MathJax and an empty span with the id math. createSession or createSessionFromHtml must
 * run first. Each fillSession call then appends HTML for successful, unfilled pods to the shared
 * fullHtml string, pushes the whole string into the span through JavaScript and queues MathJax
 * typesetting. The choice and example dialogs hand picked expressions back through the input
 * object or the rendering listener, which must be set before sessions are built.
 */
package self.milara.krapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;

/**
 * The static fields below are overwritten by every constructor call, so all instances share
 * whatever the most recently built instance read from its resources and configuration.
 */
public class KrApiRendering {
    /**
     * Accumulated HTML of the current session's pods. createSession resets it, fillSession appends
     * to it, and its content is also used to skip a pod whose title is already shown.
     */
    String fullHtml;
    private static String[] fields;
    private static Integer pretty_lim;
    /**
     * Character limit for a choice's pretty text; longer entries are listed by their pprint form
     * instead.
     */
    private static Integer choices_pretty_lim;
    private static boolean show_share;
    /**
     * JSON key used to read example labels and to write a picked choice back into the input.
     */
    private static String example_field;

    private final Activity act;
    private final GridLayout mainPoint;
    private final Button solveButton;
    private final EditText solveInput;
    private final ContextThemeWrapper exampleTheme;
    /**
     * Null until setRenderingListener is called. The web bridge, close buttons and fillSession all
     * use it.
     */
    private KrApiRenderingListener renderingListener;

    boolean inFillSession;
    private final KrApiConf krApiConf;

    /**
     * Configures the WebView of a freshly inflated latex_session layout and starts loading a
     * skeleton page. The page carries CSS for the blurred tail and its warning banner, a MathJax
     * config that treats $...$ as inline math, and the empty math span that later HTML is written
     * into. Loading is asynchronous, so callers attach a WebViewClient and write content only
     * after onPageFinished.
     */
    private WebView getHtmlSessionLayout(GridLayout latexSession) {
        WebView latexWebView = (WebView) latexSession.findViewById(R.id.latex_view);
        latexWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press. Together with setLongClickable(false),
                // this keeps the selection and context menu from appearing over the rendered math.
                return true;
            }
        });
        latexWebView.setLongClickable(false);
        // The bridge is exposed to page scripts as KrApi, which the blurred banner's onClick
        // calls. It captures the listener held at this moment, so the listener must already be set
        // when a session is created.
        latexWebView.addJavascriptInterface(new KrApiWebInterface(act, renderingListener), "KrApi");
        latexWebView.getSettings().setJavaScriptEnabled(true);
        latexWebView.getSettings().setLoadWithOverviewMode(true);
        latexWebView.getSettings().setDomStorageEnabled(true);
        latexWebView.setHorizontalScrollBarEnabled(true);
        latexWebView.getSettings().setBuiltInZoomControls(false);
        latexWebView.getSettings().setDefaultTextEncodingName("utf-8");
        latexWebView.loadDataWithBaseURL("http://android.api.mathsolver.example/",
                "<style type='text/css'>.blurry-text {   text-shadow: 0 0 8px black;   color: transparent;   -webkit-user-select: none;}.warning-text {   background-color: red;   text-align: center;   color: white;   opacity: 0.5;   padding: 4px;}</style>" +
                        "<script type='text/x-mathjax-config'>" +
                        "MathJax.Hub.Config({ " +
                        "tex2jax: {inlineMath: [['$','$']], preview: 'none'}," +
                        "messageStyle: 'simple'," +
                        "showMathMenu: false});" +
                        "</script><script type='text/javascript' src='https://android.api.mathsolver.example/mathjax/MathJax-2.6-latest/MathJax.js?config=TeX-AMS_HTML-full'></script>" +
                        "<span id='math'></span>",
                "text/html", "utf-8", "");
        return latexWebView;
    }

    /**
     * Writes the given HTML into the math span of the session tagged "initial", then queues
     * MathJax typesetting. createSessionFromHtml calls it once that session's page has finished
     * loading.
     */
    public void fillFullHtml(String html) {
        View initialSession = mainPoint.findViewWithTag("initial");
        GridLayout latexSession =  (GridLayout) initialSession.findViewById(R.id.session);
        WebView latexWebView = (WebView) latexSession.findViewById(R.id.latex_view);
        // evaluateJavascript exists from API 19 (KitKat) on; older versions run the same script
        // through a javascript: URL. escapeEcmaScript escapes quotes, backslashes and line breaks
        // so the HTML survives inside the single-quoted JS string literal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            latexWebView.evaluateJavascript("javascript:document.getElementById('math').innerHTML='" + StringEscapeUtils.escapeEcmaScript(html) + "';", null);
        } else {
            latexWebView.loadUrl("javascript:document.getElementById('math').innerHTML='" + StringEscapeUtils.escapeEcmaScript(html) + "';");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Typesetting is queued after the innerHTML write because MathJax only renders math
            // that is already in the DOM.
            latexWebView.evaluateJavascript("javascript:for (var i in document.getElementsByClassName('subpod')) {MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);};", null);
        } else {
            latexWebView.loadUrl("javascript:for (var i in document.getElementsByClassName('subpod')) {MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);};");
        }
    }

    /**
     * Reads the choice limit and share flag from resources, and the fields and example field from
     * the config. It starts fullHtml empty so the contains and += calls in fillSession work before
     * the first reset.
     */
    public KrApiRendering(Activity act, KrApiConf krApiConf, GridLayout mainPoint, Button solveButton, EditText solveInput) {
        // Themed context used to build the choice and example dialogs.
        ContextThemeWrapper exampleTheme = new ContextThemeWrapper(act, R.style.krapi_example);
        this.act = act;
        this.mainPoint = mainPoint;
        this.solveButton = solveButton;
        this.solveInput = solveInput;
        pretty_lim = act.getResources().getInteger(R.integer.krapi_rendering_pretty_lim);
        choices_pretty_lim = act.getResources().getInteger(R.integer.krapi_rendering_choices_pretty_lim);
        fields = krApiConf.getFields();
        show_share = act.getResources().getBoolean(R.bool.show_share);
        example_field = krApiConf.getExampleField();
        this.exampleTheme = exampleTheme;
        this.krApiConf = krApiConf;
        // fill empty -- to avoid nullPointerException
        fullHtml = "";
        inFillSession = true;
    }

    /**
     * Called repeatedly as pods arrive. The filled flag and the title check keep each pod from
     * being drawn twice. Each drawn pod gets an escaped h3 title, then one block per subpod, each
     * followed by hr. The whole accumulated HTML is then redrawn and handed to the listener.
     */
    public void fillSession(KrApiSession krapiSession) {
        String inputId;
        // KrApiSession.input is static shared state. The tag chosen here must match the one
        // createSession put on the session view.
        if(KrApiSession.input != null) {
            inputId = KrApiSession.input.getInputId();
        } else {
            inputId = "initial";
        }

        List<KrApiPod> krapiPods = krapiSession.getPods();

        View initialSessionCand = mainPoint.findViewWithTag(inputId);
        // No session view with this tag means nothing is drawn and no pod is marked filled, so a
        // later call can still render them.
        if (initialSessionCand == null)
            return;

        GridLayout latexSession = (GridLayout) initialSessionCand.findViewById(R.id.session);
        if (latexSession == null) {
            return;
        }

        WebView latexWebView = (WebView) latexSession.findViewById(R.id.latex_view);

        for (KrApiPod krapiPod: krapiPods) {
            Log.d("KrApiRendering", "Pod '" + krapiPod.getName() + "' is filled: " + Boolean.toString(krapiPod.isFilled()));
            if (latexSession == null) {
                break;
            }

            if (krapiPod.isSuccess() && !krapiPod.isFilled()) {
                List<KrApiSubPod> krapiSubPods = krapiPod.getSubPods();

                // Pods without subpods are skipped but left unfilled, so they are checked again on
                // the next call.
                if (krapiSubPods.size() == 0)
                    continue;

                String podTitle = "<h3>" + StringEscapeUtils.escapeHtml4(krapiPod.getTitle()) + "</h3>";
                // A pod whose escaped title already appears in fullHtml is skipped and also left
                // unfilled.
                if (fullHtml.contains(podTitle)) {
                    continue;
                }

                StringBuilder htmlBuilder = new StringBuilder();

                // add pod title
                htmlBuilder.append(podTitle);

                for (KrApiSubPod krapiSubPod: krapiSubPods) {
                    // The branch order sets precedence: a subpod with an image renders only the
                    // image, even if it also has LaTeX, HTML or text forms.
                    if (krapiSubPod.withImg()) {
                        KrApiImageLoader imageLoader = new KrApiImageLoader(act, krapiSubPod.getImgUrl());
                        htmlBuilder.append("<p align=\"center\"><img width=\"100%\" src=\"" + imageLoader.getFullImgUrl() + "\" ></p>");
                    } else if (krapiSubPod.withLatex()) {
                        // treat LaTeX specifics
                        String tempResultHtml = krapiSubPod.getLatex();
                        if (krApiConf.withBlurred() && KrApiSession.input.useBlurred) {
                            String[] tempResultHtmlSplitted = tempResultHtml.split("<br>");
                            // blur the tail of long results
                            if (tempResultHtmlSplitted.length >= 10) {
                                tempResultHtml = getBlurredLatex(tempResultHtmlSplitted);
                            }
                        }
                        htmlBuilder.append("<div class=\"subpod\">" + tempResultHtml + "</div>");
                    } else if (krapiSubPod.withHtml()) {
                        // Raw HTML goes in unescaped, while pprint and pretty text are
                        // HTML-escaped and shown preformatted.
                        htmlBuilder.append(krapiSubPod.getHtml());
                    } else if (krapiSubPod.withPPrint()) {
                        htmlBuilder.append("<pre>" + StringEscapeUtils.escapeHtml4(krapiSubPod.getPPrint()) + "</pre>");
                    } else if (krapiSubPod.withPretty()) {
                        htmlBuilder.append("<pre>" + StringEscapeUtils.escapeHtml4(krapiSubPod.getPretty()) + "</pre>");
                    }
                    htmlBuilder.append("<hr/>");
                }
                Log.d("KrApiRendering", "Pod is added: " + krapiPod.getName());
                // fullHtml keeps growing across calls, and each redraw sends the entire string,
                // not just the new pod.
                fullHtml += htmlBuilder.toString();
                // wrap to scroll horizontally
                String wrappedHtml = "<div style=\"overflow-x: scroll;\">" + fullHtml + "</div>";
                drawHtml(latexWebView, wrappedHtml);
                // pass full html to the listener
                renderingListener.fullHtmlComplete(wrappedHtml);
                // Marked filled only after drawing and notifying, so a pod skipped by an early
                // continue stays eligible.
                krapiPod.setFilled();
            }
        }
    }

    /**
     * Same JavaScript sequence as fillFullHtml, but on a WebView the caller already found. The
     * parameter shadows the field of the same name.
     */
    private void drawHtml(WebView latexWebView, String fullHtml) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            latexWebView.evaluateJavascript("javascript:document.getElementById('math').innerHTML='" + StringEscapeUtils.escapeEcmaScript(fullHtml) + "';", null);
        } else {
            latexWebView.loadUrl("javascript:document.getElementById('math').innerHTML='" + StringEscapeUtils.escapeEcmaScript(fullHtml) + "';");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            latexWebView.evaluateJavascript("javascript:for (var i in document.getElementsByClassName('subpod')) {MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);};", null);
        } else {
            latexWebView.loadUrl("javascript:for (var i in document.getElementsByClassName('subpod')) {MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);};");
        }
    }

    /**
     * Splits the lines into a visible top (indexes 0–5) and a blurred bottom (index 6 onward),
     * each line followed by <br/> and a newline. Between them it puts a banner with the localized
     * text, its newlines turned into <br/>, and three down arrows. Tapping the banner or the
     * blurred span calls KrApi.removeBlurred() through the JavaScript bridge.
     */
    public String getBlurredLatex(String[] splittedMath) {
        String top = "";
        String blurredBottom = "";
        for (int i = 0; i < splittedMath.length; i++) {
            if (i < 6) {
                top += splittedMath[i] + "<br/>\n";
            } else {
                blurredBottom += splittedMath[i] + "<br/>\n";
            }
        }
        final String banner = "<div align=\"center\" class=\"warning-text\" onClick=\"javascript:KrApi.removeBlurred()\">" + act.getString(R.string.banner_text).replace("\n", "<br/>") + "<br/>&darr;&darr;&darr;</div>";
        // The final replace normalizes any <br> left inside the pieces to <br/>. The blurry-text
        // class hides the glyphs by making them transparent with only a shadow showing.
        String tempResultHtml = "<p>" + (top + banner + "<span class=\"blurry-text\" onClick=\"javascript:KrApi.removeBlurred()\">" + blurredBottom + "</span>").replace("<br>", "<br/>") + "</p>";
        return tempResultHtml;
    }

    /**
     * Builds a session view from an already assembled HTML string instead of from pods. It always
     * uses the tag "initial", matching fillFullHtml's lookup. The fullHtml field is left untouched
     * because the parameter shadows it.
     */
    public void createSessionFromHtml(final String fullHtml) {
        String inputId = "initial";

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sessionEl = inflater.inflate(R.layout.session, null);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Fresh GridLayout params so the inflated view, inflated without a parent, can be added to
        // the grid.
        sessionEl.setLayoutParams(params);

        // set listener on close button
        ImageButton closeSessionButton = ((ImageButton) sessionEl.findViewById(R.id.close_session));
        closeSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup)v.getParent()).removeAllViews();
                renderingListener.closeSessionButton();
            }
        });

        // Index 0 puts the newest session at the top of the grid.
        mainPoint.addView(sessionEl, 0);

        // set info about session
        TextView sessionNumText = ((TextView) sessionEl.findViewById(R.id.session_num));
        // Convert date to this format (time-only)
        CharSequence sessionDate = DateFormat.format("# hh:mm:ss", new Date());
        sessionNumText.setText(sessionDate);

        sessionEl.setTag(inputId);

        // findViewWithTag checks children in order, and the new view sits at index 0. So this
        // resolves to the session just added even if an older one carries the same tag.
        View initialSession = mainPoint.findViewWithTag(inputId);
        GridLayout latexSession = (GridLayout) initialSession.findViewById(R.id.session);

        GridLayout latexSessionLayout = (GridLayout) inflater.inflate(R.layout.latex_session, null);
        WebView latexWebView = getHtmlSessionLayout(latexSessionLayout);

        latexSession.addView(latexSessionLayout);

        // The grid itself is made visible too, because the container may be hidden when no session
        // was shown before.
        sessionEl.setVisibility(View.VISIBLE);
        ((ViewGroup) sessionEl.getParent()).setVisibility(View.VISIBLE);

        // The load started in getHtmlSessionLayout, but its completion callback arrives later on
        // the UI thread, so this client still gets onPageFinished. Writing the HTML any earlier
        // would find no math span.
        latexWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // refill html into the web view
                fillFullHtml(fullHtml);
            }
        });
    }

    /**
     * Resets fullHtml and builds a new session view with close, share and browser buttons. It tags
     * the view with the current input id and attaches a WebView. Once the page has loaded, it runs
     * the checker with the session.
     */
    public void createSession(final KrApiSession krapiSession, final KrApiChecker krapiChecker) {
        // reset html
        fullHtml = "";
        String inputId;

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sessionEl = inflater.inflate(R.layout.session, null);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        sessionEl.setLayoutParams(params);

        // set listener on close button
        ImageButton closeSessionButton = ((ImageButton) sessionEl.findViewById(R.id.close_session));
        closeSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup)v.getParent()).removeAllViews();
                renderingListener.closeSessionButton();
            }
        });

        // config for share button
        if (show_share) {
            // The share and browser buttons are wired and shown only when the share resource flag
            // is on and the input provides a share URI. Otherwise they keep their layout's default
            // visibility.
            Uri shareUri = null;
            if (krapiSession != null && KrApiSession.input != null) {
                shareUri = KrApiSession.input.getShareUri();
            }
            if (shareUri != null) {
                ImageButton shareButton = ((ImageButton) sessionEl.findViewById(R.id.share_button));
                // The share text is composed once here, so later changes to the input do not
                // affect this session's share button.
                final String shareBodyText = act.getString(R.string.share_body_prefix) + " " + shareUri.toString();
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(act.getString(R.string.share_mimetype));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.share_subject));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                        act.startActivity(Intent.createChooser(shareIntent, act.getString(R.string.share_title)));
                    }
                });
                // config for browser button
                ImageButton browserButton = ((ImageButton) sessionEl.findViewById(R.id.browser_button));
                // A final copy lets the anonymous listener capture the URI.
                final Uri finalShareUri = shareUri;
                browserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, finalShareUri);
                        act.startActivity(browserIntent);
                    }
                });
                // make buttons visible
                shareButton.setVisibility(View.VISIBLE);
                browserButton.setVisibility(View.VISIBLE);
            }
        }

        mainPoint.addView(sessionEl, 0);

        // set info about session
        TextView sessionNumText = ((TextView) sessionEl.findViewById(R.id.session_num));
        // Convert date to this format (time-only)
        CharSequence sessionDate = DateFormat.format("# hh:mm:ss", new Date());
        sessionNumText.setText(sessionDate);

        // Same tag rule as fillSession, so later fills find this view. A null session falls back
        // to "initial".
        if (krapiSession != null && KrApiSession.input != null) {
            inputId = KrApiSession.input.getInputId();
        } else {
            inputId = "initial";
        }

        sessionEl.setTag(inputId);

        // As in createSessionFromHtml, the newly inserted view is found first, ahead of older
        // sessions with the same tag.
        View initialSession = mainPoint.findViewWithTag(inputId);
        GridLayout latexSession = (GridLayout) initialSession.findViewById(R.id.session);

        GridLayout latexSessionLayout = (GridLayout) inflater.inflate(R.layout.latex_session, null);
        WebView latexWebView = getHtmlSessionLayout(latexSessionLayout);

        latexSession.addView(latexSessionLayout);

        latexWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The checker runs only after the page, and with it the math span, exists, so pods
                // it leads to are drawn into a ready page.
                if (krapiChecker != null) {
                    krapiChecker.runChecker(act, krapiSession);
                }
            }
        });
    }

    /**
     * Reveals the first view with the session id found in the activity, plus its parent. It does
     * nothing if no such view exists or it is detached.
     */
    public void showSession() {
        View sessionView = act.findViewById(R.id.session);
        if ( (sessionView != null) && (sessionView.getParent() != null)) {
            sessionView.setVisibility(View.VISIBLE);
            ( (ViewGroup) sessionView.getParent() ).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists candidate interpretations in a single-choice dialog. With a limit of 30, for example,
     * a 45-character pretty form is replaced by its pprint form. Picking an entry puts its pprint
     * into the input field, stores it under example_field and repeats the request. The negative
     * button clicks the solve button instead.
     */
    public void showChoices(KrApiChoicer krapiChoices, final KrApiInput krApiInput) {
        AlertDialog.Builder builder = new AlertDialog.Builder(exampleTheme);
        builder.setTitle(R.string.choicer_title);
        final JSONArray jChoices = krapiChoices.getChoices();
        String[] choices = new String[jChoices.length()];
        for (int i = 0; i < jChoices.length(); i++) {
            String tempPretty = null;
            String tempExpression = null;
            try {
                tempPretty = jChoices.getJSONObject(i).getString("pretty");
                tempExpression = jChoices.getJSONObject(i).getString("pprint");
            } catch (JSONException e) { continue; }

            if (tempPretty.length() > choices_pretty_lim) {
                tempPretty = tempExpression;
            }

            choices[i] = tempPretty;
        }
        builder.setSingleChoiceItems(
            choices, -1,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String expression = null;
                    try {
                        // The clicked index matches a jChoices position because the labels were
                        // filled index by index.
                        expression = jChoices.getJSONObject(item).getString("pprint");
                    } catch (JSONException e) {}

                    if (expression != null) {
                        solveInput.setText(expression);
                        $.with(act).toast(act.getString(R.string.info_choicer), Toast.LENGTH_SHORT);
                    }
                    // The dialog closes whether or not the expression could be read.
                    dialog.cancel();
                    if (expression == null) {
                        $.with(act).toast(act.getString(R.string.err_try_again), Toast.LENGTH_SHORT);
                        return;
                    }
                    // The input data must be updated before repeat so the repeated request carries
                    // the chosen expression.
                    krApiInput.updateInputData(example_field, expression);
                    krApiInput.repeat();
                }
            });
        builder.setNegativeButton(R.string.enter_my_expression,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        solveButton.callOnClick();
                        $.with(act).toast(act.getString(R.string.info_choicer_back), Toast.LENGTH_SHORT);
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Each example is either a JSON object keyed by field names or an array of such objects.
     * Labels come from the example_field's pretty text, or for arrays from all elements' pretty
     * texts joined by blank lines. A click sends the pprint values of each configured field to the
     * listener, as one string per field for an object or one array per field for a list.
     */
    public void showExamples(final String pod_name, final JSONArray examples) {
        AlertDialog.Builder builder = new AlertDialog.Builder(exampleTheme);

        String[] prettyExamples = new String[examples.length()];
        for (int i = 0; i < examples.length(); i++) {
            String tempExample;
            try {
                // The object form is tried first. A JSONException, from a wrong type or a missing
                // key, falls back to the list form. If both fail, the label stays null.
                tempExample = getPrettyExample(examples, i);
            } catch (JSONException e) {
                try {
                    tempExample = getPrettyExampleByLst(examples, i);
                }
                catch (JSONException el) { continue; }
            }
            if (tempExample != null) {
                prettyExamples[i] = tempExample;
            }
        }

        builder.setTitle(R.string.action_examples).setSingleChoiceItems(
                prettyExamples, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        JSONObject example = null;
                        JSONArray lstExample = null;
                        try {
                            // Uses the same object-then-array detection as the labels, so a click
                            // is handled in the same form as its label.
                            example = examples.getJSONObject(item);
                        } catch (JSONException e) {
                            try {
                                lstExample = examples.getJSONArray(item);
                            } catch (JSONException el){ }
                        }
                        if (example == null && lstExample == null) {
                            $.with(act).toast(act.getString(R.string.err_try_again), Toast.LENGTH_SHORT);
                            return;
                        }

                        if (example != null) {
                            // Fields missing from the example, or lacking a pprint, are skipped
                            // silently; only found expressions reach the listener.
                            for (String field : fields) {
                                JSONObject jObj = null;
                                try {
                                    jObj = example.getJSONObject(field);
                                } catch (JSONException e) {
                                }

                                if (jObj != null) {
                                    String expression = null;
                                    try {
                                        expression = jObj.getString("pprint");
                                    } catch (JSONException e) {
                                    }
                                    if (expression != null) {
                                        renderingListener.onChoiceExample(pod_name, field, expression);
                                    }
                                }
                            }
                        }

                        if (lstExample != null) {

                            for (String field : fields) {
                                // The array has the list's length, so index i matches the
                                // element's position; elements without the field stay null.
                                String[] expressionLst = new String[lstExample.length()];
                                for (int i = 0; i < lstExample.length(); i++) {
                                    JSONObject tempExample = null;
                                    try {
                                        tempExample = (JSONObject) lstExample.get(i);
                                    } catch (JSONException e) {
                                    }
                                    if (tempExample == null)
                                        continue;

                                    JSONObject jObj = null;
                                    try {
                                        jObj = tempExample.getJSONObject(field);
                                    } catch (JSONException e) {
                                    }
                                    if (jObj != null) {
                                        try {
                                            expressionLst[i] = jObj.getString("pprint");
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                                // Called once per configured field even when every slot is null.
                                renderingListener.onChoiceExample(pod_name, field, expressionLst);
                            }
                        }
                        dialog.cancel();
                    }
                });

        // OK and Cancel have empty handlers; AlertDialog buttons dismiss the dialog by themselves.
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Counts the entries of the krapi_avail_pods resource and passes that count plus one to the
     * listener. For 7 pods, for example, it passes 8.
     */
    public void setCountOnProgressBar() {
        int countPods = act.getResources().getStringArray(R.array.krapi_avail_pods).length;
        Log.d("KrApiChecker", "countPods=" + Integer.toString(countPods));
        renderingListener.onCountProgressBar(countPods + 1);
    }

    /**
     * Must be called before creating or filling sessions, since those paths call the listener
     * directly or hand it to the web bridge.
     */
    public void setRenderingListener(KrApiRenderingListener renderingListener) {
        this.renderingListener = renderingListener;
    }

    /**
     * Reads examples[i][example_field]["pretty"]. A missing key or wrong type at any level throws
     * JSONException, which showExamples uses to detect the list form.
     */
    private String getPrettyExample(JSONArray examples, int i) throws JSONException {
        JSONObject jObj = examples.getJSONObject(i);
        JSONObject tempExample = jObj.getJSONObject(example_field);
        String prettyExample = tempExample.getString("pretty");
        return prettyExample;
    }

    /**
     * Joins each element's pretty text followed by "\n\n", then trims trailing whitespace. For
     * example, "a" and "b" give "a\n\nb\n\n", which becomes "a\n\nb". An empty list gives "".
     */
    private String getPrettyExampleByLst(JSONArray examples, int i) throws JSONException {
        JSONArray jLstExamples = examples.getJSONArray(i);
        String prettyExample = "";
        for (int k = 0; k < jLstExamples.length(); k++) {
            prettyExample += getPrettyExample(jLstExamples, k);
            prettyExample += "\n\n";
        }
        prettyExample = prettyExample.replaceAll("\\s+$", "");
        return prettyExample;
    }
}
