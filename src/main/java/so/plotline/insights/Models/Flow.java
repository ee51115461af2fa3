/*
 * Builds a flow campaign from JSON, with campaignType "FLOW" and the id taken from "flowId".
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.JsonParsers;

public class Flow extends Campaign {
    public String flowType;
    public String clientElementId;
    public String clientFragmentId = "";

    public Flow(JSONObject flowObject) {
        super(flowObject);

        // A missing required key stops parsing at that point. campaignId then stays empty, or
        // flowType and clientElementId stay null, and FlowManager's validation rejects the flow.
        try {
            campaignType = "FLOW";
            triggerEvents = JsonParsers.toStringList(flowObject.getJSONArray("triggerEvents"));
            campaignId = flowObject.getString("flowId");
            flowType = flowObject.getString("flowType");
            clientElementId = flowObject.getString("clientElementId");
            // This key is optional and stays empty when absent.
            if (flowObject.has("clientFragmentId"))
                clientFragmentId = flowObject.getString("clientFragmentId");
            userFilters = Condition.parseConditions(flowObject.getJSONArray("userFilters"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
