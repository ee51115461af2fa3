/*
 * Captures the current screen and a description of its elements, then saves the screenshot and
 * uploads it. The constructor snapshots the element list, display size, current page and
 * orientation, so the background work uses the values from when capture was requested.
 * doInBackground crops the bitmap, writes it as a PNG and uploads it; the upload callback
 * registers the page using the returned key together with the snapshotted data. onPostExecute
 * notifies the listener and shows the result string as a toast. The static helpers walk the
 * activity's content view tree to build a per-fragment element list, dropping names that repeat
 * within a fragment.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;

public class ScreenshotTask extends AsyncTask<Void, Void, String> {

    public Activity activity;
    public CaptureCallback listener;
    public int screenHeight;
    public int screenWidth;
    public Bitmap screenshot;
    public String filePath;
    public JSONArray elements;
    public String currentPage;
    public String orientation = "PORTRAIT";

    public ScreenshotTask(Activity act, CaptureCallback listener, Bitmap bitmap) {
        this.activity = act;
        this.listener = listener;
        // Fixed file name inside the app's internal files directory, so each capture overwrites
        // the previous file.
        this.filePath = act.getFilesDir() + "/lumcsbtjdersaxql.png";

        elements = PlotlineInternal.getInstance().getElementCollector().getAllElements(act);

        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenHeight = dm.heightPixels;
        this.screenWidth = dm.widthPixels;
        this.currentPage = Plotline.getInstance().getCurrentPage();

        // Any orientation other than landscape, including an undefined one, keeps the default
        // "PORTRAIT".
        if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
        }

        this.screenshot = bitmap;
    }

    /**
     * Flattens each child of the content view, turns every visible, non-empty view with a resource
     * id into a JSON object grouped by fragment name, and then drops any name seen more than once
     * in the same fragment.
     */
    public static JSONArray buildElementsJson(@NonNull Activity act) {
        // Activity contentview
        ViewGroup v = act.findViewById(android.R.id.content);
        // All three maps are keyed by fragment name; views outside any visible fragment, or any
        // view when the framework is not "NATIVE", fall under the empty string.
        HashMap<String, HashSet<String>> lookedUp = new HashMap<>();
        HashMap<String, HashSet<String>> dupNames = new HashMap<>();
        HashMap<String, HashMap<String, JSONObject>> finalElementsJson = new HashMap<>();

        for (int i = 0; i < v.getChildCount(); i++) {
            View childView = v.getChildAt(i);
            ArrayList<View> views = flattenViews(childView);
            for (int j = 0; j < views.size(); j++) {
                View currentView = views.get(j);
                int idAsInt = views.get(j).getId();
                // Views without an id are skipped because their element name comes from the id's
                // resource entry name.
                if (idAsInt != View.NO_ID) {
                    int[] location = new int[2];
                    currentView.getLocationOnScreen(location);
                    JSONObject jsonObject = new JSONObject();
                    String elementName;
                    String fragmentName;
                    try {
                        // Ids not backed by a resource make this throw, and the outer catch skips
                        // such views.
                        elementName = currentView.getResources().getResourceEntryName(idAsInt);
                        if (elementName.contains("plotlinefloatingbutton")) {
                            continue;
                        }
                        fragmentName = "";
                        if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                            try {
                                // When several visible fragments contain the id, the last matching
                                // one in the list wins.
                                for (Fragment f : Plotline.getInstance().getCurrentFragments()) {
                                    if (f.isVisible() && f.getView() != null && f.getView().findViewById(idAsInt) != null) {
                                        fragmentName = f.getClass().getSimpleName();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!lookedUp.containsKey(fragmentName)) {
                            lookedUp.put(fragmentName, new HashSet<String>());
                        }

                        if (!dupNames.containsKey(fragmentName)) {
                            dupNames.put(fragmentName, new HashSet<String>());
                        }

                        if (!finalElementsJson.containsKey(fragmentName)) {
                            finalElementsJson.put(fragmentName, new HashMap<String, JSONObject>());
                        }

                    } catch (Exception e) {
                        continue;
                    }

                    // A repeated name marks the name as duplicate, and the removal pass later
                    // drops the first copy as well, so two "title" views in fragment "Home" yield
                    // neither. A name also counts as seen even when its first view was later left
                    // out for size or visibility.
                    if (lookedUp.get(fragmentName).contains(elementName)) {
                        dupNames.get(fragmentName).add(elementName); // To remove elements with same names later
                    } else {
                        // Build element json
                        lookedUp.get(fragmentName).add(elementName);
                        try {
                            jsonObject.put("clientElementId", elementName);
                            jsonObject.put("clientFragmentId", fragmentName);

                            JSONObject position = new JSONObject();

                            // Coordinates are absolute on the screen, not relative to the parent
                            // view.
                            position.put("x", location[0]);
                            position.put("y", location[1]);
                            position.put("width", currentView.getWidth());
                            position.put("height", currentView.getHeight());

                            jsonObject.put("position", position);

                            // Included elements must be >=1 px wide and high, and visible
                            if (currentView.getHeight() != 0 && currentView.getWidth() != 0) {
                                // The node is taken from the shared pool and returned with recycle
                                // once visibility has been read.
                                AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                                currentView.onInitializeAccessibilityNodeInfo(nodeInfo);
                                if (nodeInfo.isVisibleToUser()) {
                                    finalElementsJson.get(fragmentName).put(elementName, jsonObject);
                                }
                                nodeInfo.recycle();
                            }

                        } catch (Exception e) {
                            // Elements that fail to serialize are skipped
                        }
                    }
                }
            }
        }

        JSONArray elementsToSend = new JSONArray();
        // HashMap iteration gives no fixed order, so element order in the array can differ between
        // runs.
        for (String fragment : finalElementsJson.keySet()) {
            HashMap<String, JSONObject> elementsForFragment = finalElementsJson.get(fragment);
            // Remove duplicates from final json
            for (String duplicate : dupNames.get(fragment)) {
                if (elementsForFragment.containsKey(duplicate)) {
                    elementsForFragment.remove(duplicate);
                }
            }

            // Add finalJson for this fragment to final
            for (String elementName : elementsForFragment.keySet()) {
                elementsToSend.put(elementsForFragment.get(elementName));
            }
        }

        return elementsToSend;

    }

    /**
     * Returns the tree in pre-order: a group A with children B (holding C) and D yields [A, B, C,
     * D]; a plain view yields a one-item list.
     */
    public static ArrayList<View> flattenViews(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<>();
        // The group itself comes once, before its children, whatever their number.
        result.add(v);

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            result.addAll(flattenViews(child));
        }
        return result;
    }

    @Override
    public String doInBackground(Void... params) {
        /*
        Crops, saves and uploads the screenshot.
         */

        if (this.screenshot == null) {
            return "Screenshot Capture Failed";
        }

        // Crop the screenshot to the display size.
        if (this.screenshot.getHeight() >= this.screenHeight
                && this.screenshot.getWidth() >= this.screenWidth) {
            this.screenshot = Bitmap.createBitmap(this.screenshot, 0, 0, this.screenWidth, this.screenHeight);
        }

        // Write to storage in png format.
        File file = new File(this.filePath);

        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless, so Android ignores the quality value of 85.
                this.screenshot.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Screenshot Save Failed";
        }

        // The page is registered only inside this callback, because registration needs the "key"
        // returned by the upload; a response without "key" throws JSONException and registration
        // is skipped.
        ApiRequests.uploadScreenshot(currentPage, this.filePath, new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {
                try {
                    String imgkey = json.getString("key");
                    ApiRequests.registerPage(imgkey, currentPage, screenHeight, screenWidth, elements, orientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // The returned string reflects the local save, not the outcome of the upload.
        return "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // The listener is notified before the toast, so a failing toast cannot keep it from being
        // called.
        listener.onCaptureFinished();

        try {
            Toast.makeText(this.activity, result, Toast.LENGTH_SHORT).show();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives a single call from onPostExecute once capture handling has finished, whatever
     * result string was produced.
     */
    public interface CaptureCallback {
        void onCaptureFinished();
    }
}
