/*
 * Holds one result fragment's text forms (pretty, pprint, HTML, LaTeX), an image URL and a flag
 * for rendering it as HTML, filled from a JSON object; the with* checks tell callers which forms
 * are present.
 */
package self.milara.krapi;

import org.json.JSONException;
import org.json.JSONObject;

public class KrApiSubPod {

    private String pretty = null;
    private String pprint = null;
    private String html = null;
    private String latex = null;
    private String imgUrl = null;

    private boolean renderHtml = false;

    public String getPretty() {
        return pretty;
    }

    public String getPPrint() {
        return pprint;
    }

    public String getLatex() {
        return latex;
    }

    public void setPretty(String pretty) {
        this.pretty = pretty;
    }

    public void setPPrint(String pprint) {
        this.pprint = pprint;
    }

    public void setLatex(String latex) {
        this.latex = latex;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key is skipped and leaves that
     * field as it was; e.g. {"pretty":"x"} sets only pretty. The HTML form comes from the
     * "android" key and the render flag from "is_html".
     */
    public void fillFromRemoteData(JSONObject obj) {
        try {
            setPretty(obj.getString("pretty"));
        } catch (JSONException e) {
        }

        try {
            setPPrint(obj.getString("pprint"));
        } catch (JSONException e) {
        }

        try {
            setHtml(obj.getString("android"));
        } catch (JSONException e) {
        }

        try {
            setLatex(obj.getString("latex"));
        } catch (JSONException e) {
        }

        try {
            setRenderHtml(obj.getBoolean("is_html"));
        } catch (JSONException e) {
        }

        try {
            setImgUrl(obj.getString("img"));
        } catch (JSONException e) {
        }
    }

    public boolean withPretty() {
        // Null and the empty string both count as absent.
        return !(pretty == null || pretty.equals(""));
    }

    public boolean withPPrint() {
        return !(pprint == null || pprint.equals(""));
    }

    public boolean withHtml() {
        return !(html == null || html.equals(""));
    }

    public boolean withRenderHtml() {
        return renderHtml;
    }

    public String getHtml() {
        return html;
    }

    public void setRenderHtml(boolean isHtmlOnly) {
        this.renderHtml = isHtmlOnly;
    }

    public boolean withImg() {
        // Unlike the text checks, only null counts as absent, so an empty image URL still reports
        // true.
        return !(imgUrl == null);
    }

    public void setImgUrl(String url) {
        this.imgUrl = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean withLatex() {
        return !(latex == null || latex.equals(""));
    }
}
