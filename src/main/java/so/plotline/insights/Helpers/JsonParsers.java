package so.plotline.insights.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON arrays from the server into lists. An element of the wrong type is skipped with a
 * logged trace, so the list can be shorter than the array.
 */
public class JsonParsers {
    /**
     * Keeps the array's order. An empty array gives an empty list, and a null array throws before
     * the loop.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getString(i));
            } catch (JSONException e) {
                // Skips only this element; the loop goes on with the next index.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Works like toStringList but for objects, so a string, number or null element is left out.
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray jsonArray) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
