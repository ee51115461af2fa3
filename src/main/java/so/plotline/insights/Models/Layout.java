/*
 * Parses a nested layout tree from JSON. Each node reads its geometry, alignment, value, type,
 * weight, optional action, child layouts and styles. A node is valid only if every required key
 * parses and all its children and its styles are valid, so one invalid descendant invalidates
 * every ancestor up to the root.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Layout {
    public Boolean isValid = false;
    public Integer offsetX = 0;
    public Integer offsetY = 0;
    /**
     * Four slots, and a shorter JSON array leaves the remaining slots at 0.
     */
    public int[] margin = new int[4];
    public int[] padding = new int[4];
    public Integer width = 0;
    public Integer height = 0;
    public String alignX = "";
    public String alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public Styles styles = new Styles();
    public Integer layoutWeight = 1;
    public List<Layout> layouts = new ArrayList<>();


    /**
     * If a key fails to parse, the fields not yet read keep their empty defaults.
     */
    public class Action {
        public String action = "";
        public String effect = "";
        public String target = "";
        public String platform = "";

        public Action(JSONObject actionObject) {
            try {
                this.action = actionObject.getString("action");
                this.effect = actionObject.getString("effect");
                this.target = actionObject.getString("target");
                this.platform = actionObject.getString("platform");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public Action() {

        }
    }

    /**
     * Stays an all-empty action when the JSON has no "onAction".
     */
    public Action onAction = new Action();

    public Layout() {}
    /**
     * Any missing or mistyped required key throws into the catch and leaves isValid false.
     */
    public Layout(JSONObject layoutObject) {
        try {
            offsetX = layoutObject.getInt("offsetX");
            offsetY = layoutObject.getInt("offsetY");
            JSONArray marginArray = layoutObject.getJSONArray("margin");
            margin = new int[4];
            for (int i = 0; i < marginArray.length(); i++) {
                margin[i] = marginArray.getInt(i);
            }
            JSONArray paddingArray = layoutObject.getJSONArray("padding");
            padding = new int[4];
            for (int i = 0; i < paddingArray.length(); i++) {
                padding[i] = paddingArray.getInt(i);
            }
            width = layoutObject.getInt("width");
            height = layoutObject.getInt("height");
            alignX = layoutObject.getString("alignX");
            alignY = layoutObject.getString("alignY");
            layoutDirection = layoutObject.getString("layoutDirection");
            value = layoutObject.getString("value");
            layoutType = layoutObject.getString("layoutType");
            layoutWeight = layoutObject.getInt("layoutWeight");
            JSONArray layoutArray = layoutObject.getJSONArray("layouts");
            if (layoutObject.has("onAction"))
                onAction = new Action(layoutObject.getJSONObject("onAction"));
            // The list is cleared before the children are added, so only this object's children
            // are kept.
            layouts.clear();
            for (int i = 0; i < layoutArray.length(); i++) {
                Layout layout = new Layout(layoutArray.getJSONObject(i));
                // Stops at the first invalid child, so styles keep their defaults and this node
                // stays invalid.
                if(!layout.isValid) {
                    isValid = false;
                    return;
                }
                layouts.add(layout);
            }

            styles = new Styles(layoutObject.getJSONObject("styles"));
            if(!styles.isValid) {
                isValid = false;
                return;
            }

            // Reached only after every field, every child and the styles have parsed.
            isValid = true;
        } catch (JSONException e) {
            isValid = false;
            e.printStackTrace();
        }
    }
}
