package self.milara.krapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the what a "pod" is for KrApi API and how it is handled within the app
 */
public class KrApiPod {

    // The pod result is OK
    public static String STATUS_OK = "ok";
    // The pod result is an error
    public static String STATUS_ERROR = "error";
    // The pod is still in progress
    public static String STATUS_PROGRESS = "progress";
    // Has the pod been filled?
    private boolean filled = false;
    // Has the pod been processed?
    private boolean processed = false;
    // The name of the pod, equals to the remote name
    private String name;
    // The title of the pod
    private String title = null;
    // List of sub pods
    private List<KrApiSubPod> subPods = new ArrayList<>();
    // The status of the pod, one of the 3 above
    private String status = null;
    // The ID of the session which provided the current pod
    private String sessionId;
    public KrApiPod(String name, String sessionId)
    {
        this.name = name;
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<KrApiSubPod> getSubPods() {
        return subPods;
    }

    /**
     * False until setStatusOK or setStatusError is called; nothing in this class sets
     * STATUS_PROGRESS.
     */
    public boolean withStatus() {
        return status != null;
    }

    public Boolean isSuccess() {
        // No status and error status both count as not successful.
        if (status == null)
            return false;
        if (status.equals(KrApiPod.STATUS_OK))
            return true;
        return false;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setStatusOK() {
        this.status = STATUS_OK;
    }

    public void setStatusError() {
        this.status = STATUS_ERROR;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Fill the pod using the KrApi API result
     *
     * @param remoteData the remote result from KrApi API,
     * @throws JSONException
     */
    public void fillFromRemoteData(JSONObject remoteData) throws JSONException {
        // The title is set before subpods are parsed, so a failure partway leaves the title and
        // any subpods already added.
        setTitle(remoteData.getString("title"));
        JSONArray subPods = remoteData.getJSONArray("subpods");
        // Subpods are appended, so filling twice duplicates them. This does not mark the pod
        // filled; callers use setFilled.
        for (int subPodIndex = 0; subPodIndex < subPods.length(); subPodIndex++) {
            JSONObject subPodData = subPods.getJSONObject(subPodIndex);
            KrApiSubPod subPod = new KrApiSubPod();
            subPod.fillFromRemoteData(subPodData);
            this.subPods.add(subPod);
        }
    }

    public void setFilled() {
        this.filled = true;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(Boolean processed) {
        // A null argument throws on unboxing.
        this.processed = processed;
    }
}
