/*
 * Receives the Bitmap that an image load produced, once the load completes.
 */
package self.milara.krapi;

import android.graphics.Bitmap;

public interface KrApiImageLoaderListener {
    void onComplete(Bitmap bitmap);
}
