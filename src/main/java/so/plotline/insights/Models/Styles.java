/*
 * Parses the visual style of one layout node (background, border, font and text decoration) from
 * JSON. isValid is set true only after every key has parsed.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Styles {
    public String bgColor = "";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Integer fontSize = 0;
    public String fontColor = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public Boolean isValid = false;

    /**
     * Default instance with isValid false, used by Layout before any parsing.
     */
    public Styles() {}

    public Styles(JSONObject stylesObject) {
        try {
            bgColor = stylesObject.getString("bgColor");
            borderSize = stylesObject.getInt("borderSize");
            borderColor = stylesObject.getString("borderColor");
            borderRadius = stylesObject.getInt("borderRadius");
            fontSize = stylesObject.getInt("fontSize");
            fontColor = stylesObject.getString("fontColor");
            // The JSON number is read as a double and narrowed to float.
            fontSpacing = (float) stylesObject.getDouble("fontSpacing");
            fontWeight = stylesObject.getInt("fontWeight");
            lineHeight = stylesObject.getInt("lineHeight");
            JSONArray decorationArray = stylesObject.getJSONArray("textDecoration");
            textDecoration = new ArrayList<>();
            // Entries keep their JSON order, and an empty array gives an empty list.
            for (int i = 0; i < decorationArray.length(); i++) {
                textDecoration.add(decorationArray.getString(i));
            }
            fontFamily = stylesObject.getString("fontFamily");
            isValid = true;
        } catch (JSONException e) {
            // The remaining fields keep their defaults, and the enclosing layout treats these
            // styles as invalid.
            isValid = false;
            e.printStackTrace();
        }
    }
}
