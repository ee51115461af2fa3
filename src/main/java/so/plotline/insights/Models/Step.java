/*
 * Parses one flow step from JSON: identity, triggers, target view ids, timing, backdrop and
 * close-button styling, position, transitions, arrow size, animation flag and a nested layout.
 * isValid is true only when every required key parses and the layout is valid, and FlowManager
 * queues only valid steps.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.JsonParsers;

public class Step {
    public String stepId = "";
    public String stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    public String clientFragmentId = "";
    public Integer delay = 0;
    public Integer dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean showCloseButton = false;
    public String closeButtonColor = "#000000";
    public Integer closeButtonSize = 0;
    public String position = "TOP";
    public String transitionIn = "";
    public String transitionOut = "";
    public Integer arrowWidth = 0;
    public Integer arrowHeight = 0;
    public Layout layout = new Layout();
    public Boolean showAnimation = false;
    public Boolean isValid = false;
    /**
     * These are the anchored step types. FlowManager shows them only on its non-composite path,
     * and only when the target view is present.
     */
    public static final List<String> ANCHORED_TYPES = Arrays.asList("TOOLTIP", "COACHMARK", "BADGE", "SPOTLIGHT");

    public Step(JSONObject stepObject) {
        // A missing or mistyped required key throws into the catch, leaving that field and every
        // later one at its default and isValid false.
        try {
            stepId = stepObject.getString("stepId");

            stepType = stepObject.getString("stepType");
            triggerEvents = JsonParsers.toStringList(stepObject.getJSONArray("triggerEvents"));
            clientElementId = stepObject.getString("clientElementId");
            // This key is optional and stays empty when absent.
            if(stepObject.has("clientFragmentId"))
                clientFragmentId = stepObject.getString("clientFragmentId");
            delay = stepObject.getInt("delay");
            dismissAfter = stepObject.getInt("dismissAfter");
            showBackdrop = stepObject.getBoolean("showBackdrop");
            backdropColor = stepObject.getString("backdropColor");
            showCloseButton = stepObject.getBoolean("showCloseButton");
            closeButtonColor = stepObject.getString("closeButtonColor");
            closeButtonSize = stepObject.getInt("closeButtonSize");
            position = stepObject.getString("position");
            transitionIn = stepObject.getString("transitionIn");
            transitionOut = stepObject.getString("transitionOut");
            arrowHeight = stepObject.getInt("arrowHeight");
            arrowWidth = stepObject.getInt("arrowWidth");
            showAnimation = stepObject.getBoolean("showAnimation");
            layout = new Layout(stepObject.getJSONObject("layout"));
            // A failure anywhere in the layout tree makes the whole step invalid.
            if (!layout.isValid) {
                isValid = false;
                return;
            }

            isValid = true;
        } catch (JSONException e) {
            isValid = false;
            e.printStackTrace();
        }
    }
}
