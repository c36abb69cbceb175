/*
 * Receives a pod name together with its examples as a JSON array.
 */
package self.milara.krapi;

import org.json.JSONArray;

public interface KrApiExamplesListener {
    void onComplete(String pod_name, JSONArray examples);
}
