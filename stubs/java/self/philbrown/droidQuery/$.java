/*
 * Stand-in for droidQuery's $, which no package registry serves: $.ajax makes the request on a
 * background thread and calls success (or error, on an I/O failure or a status of 300 or more)
 * on the main thread; $.with(context).toast shows a Toast.
 */
package self.philbrown.droidQuery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class $ {
    private final Context context;

    private $(Context context) {
        this.context = context;
    }

    public static $ with(Context context) {
        return new $(context);
    }

    public void toast(CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void ajax(final AjaxOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = request(options);
                } catch (IOException | JSONException e) {
                    post(options, options.error, e.getMessage());
                    return;
                }
                post(options, options.success, result);
            }
        }, "droidQuery-ajax").start();
    }

    private static Object request(AjaxOptions options) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(options.url).openConnection();
        try {
            // This stub writes no request body for any method, unlike droidQuery's own ajax, which
            // can send data with a request such as a POST.
            connection.setRequestMethod(options.type);
            connection.setConnectTimeout(options.timeout);
            connection.setReadTimeout(options.timeout);
            for (Map.Entry<String, String> header : options.headers.map.entrySet()) {
                if (header.getValue() != null)
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status >= 300)
                throw new IOException("HTTP " + status);
            InputStream in = connection.getInputStream();
            if (options.dataType.equals("image"))
                return BitmapFactory.decodeStream(in);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            String text = body.toString("UTF-8");
            return options.dataType.equals("json") ? new JSONObject(text) : text;
        } finally {
            connection.disconnect();
        }
    }

    private static void post(final AjaxOptions options, final Function function, final Object arg) {
        if (function == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                function.invoke(new $(options.context), arg);
            }
        });
    }
}
