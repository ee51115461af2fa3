/*
 * Loads typefaces from the app's assets by font name and keeps them in a map held by a lazily
 * created singleton, so each font is read from the assets once per process. loadTypeface checks
 * the map first and tries the asset files only on a miss.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
    public Map<String, Typeface> typefaces = new HashMap<>();
    public static FontCache instance = null;
    public static FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }
    public static Typeface loadTypeface(Context context, String fontName) {
        Typeface font = null;
        if (FontCache.getInstance().typefaces.containsKey(fontName)) {
            font = FontCache.getInstance().typefaces.get(fontName);
        } else {
            // A name whose files fail to load is not stored, so every later call tries the files
            // again and returns null.
            try {
                font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
                if (font != null) {
                    FontCache.getInstance().typefaces.put(fontName, font);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // An .otf asset, when present, replaces the .ttf result
            try {
                Typeface otfFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
                if (otfFont != null) {
                    font = otfFont;
                    FontCache.getInstance().typefaces.put(fontName, font);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return font;
    }
}
