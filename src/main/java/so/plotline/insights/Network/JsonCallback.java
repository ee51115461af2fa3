/*
 * Receives a parsed JSON object from an asynchronous API call.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonReceived(JSONObject jsonObject);
}
