/*
 * Downloads an image from the krapi images path and passes the decoded Bitmap to the listener.
 * setImageLoaderListener has to be called before run, because the success callback calls the
 * listener without checking it.
 */
package self.milara.krapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;

public class KrApiImageLoader {

	private String imgUrl;
	private KrApiImageLoaderListener imgLoaderListener;
	private static String base_url;
	private static String version;
	
	public KrApiImageLoader(Context context, String imgUrl) {
		this.imgUrl = imgUrl;
		// These fields are static, so each new loader overwrites them for every instance.
		KrApiImageLoader.base_url = context.getString(R.string.krapi_base_url);
		version = context.getString(R.string.krapi_version);
	}
	
	public void run() {
		Function success = new Function() {

			@Override
			public void invoke($ obj, Object... args) {
				Bitmap data = (Bitmap) args[0];
				imgLoaderListener.onComplete(data);
			}
		};

		$.ajax(new AjaxOptions().url(getFullImgUrl()).type("GET").dataType("image")
				.success(success).ifModified(false));
	}

	public void setImageLoaderListener(KrApiImageLoaderListener imgLoaderListener) {
		this.imgLoaderListener = imgLoaderListener;
	}

	public String getFullImgUrl() {
		Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.scheme("http").encodedAuthority(base_url).appendPath(version)
				.appendPath("krcore-images").appendPath("");

		return uriBuilder.build().toString() + imgUrl;
	}
}
