/*
 * Exposes removeBlurred to JavaScript in a WebView through @JavascriptInterface and forwards each
 * call to the rendering listener.
 */
package self.milara.krapi;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class KrApiWebInterface {
    Activity act;
    KrApiRenderingListener renderingListener;

    KrApiWebInterface(Activity act, KrApiRenderingListener renderingListener) {
        this.act = act;
        this.renderingListener = renderingListener;
    }

    @JavascriptInterface
    public void removeBlurred() {
        renderingListener.removeBlurredClicked();
    }
}
