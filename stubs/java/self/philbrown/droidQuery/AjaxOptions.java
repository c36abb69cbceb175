/*
 * Stand-in for droidQuery's AjaxOptions, which no package registry serves: what one $.ajax
 * request is made of.
 */
package self.philbrown.droidQuery;

import android.content.Context;

public class AjaxOptions {
    String url;
    String type = "GET";
    String dataType = "text";
    int timeout;
    Headers headers = new Headers();
    Context context;
    Function success;
    Function error;
    boolean ifModified;

    public AjaxOptions url(String url) {
        this.url = url;
        return this;
    }

    public AjaxOptions type(String type) {
        this.type = type;
        return this;
    }

    public AjaxOptions dataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public AjaxOptions timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public AjaxOptions headers(Headers headers) {
        this.headers = headers;
        return this;
    }

    public AjaxOptions context(Context context) {
        this.context = context;
        return this;
    }

    public AjaxOptions success(Function success) {
        this.success = success;
        return this;
    }

    public AjaxOptions error(Function error) {
        this.error = error;
        return this;
    }

    /**
     * Stored but never read here, unlike droidQuery, where a request then succeeds only if the
     * response changed since the last one.
     */
    public AjaxOptions ifModified(boolean ifModified) {
        this.ifModified = ifModified;
        return this;
    }
}
