/*
 * Runs off the main thread to merge the SDK's default device and user attributes into a caller's
 * JSON object, report keys the SDK does not know yet, upsert every key/value pair into the local
 * attributes table, and optionally send the object to the server. If the SDK is not initialized,
 * it only registers a callback that later calls Plotline.identify with the same object, and
 * returns. The JSON object passed in is changed in place, because the default keys are added to
 * it.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Callbacks.Action;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;

public class AttributeSyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Shared with the deferred init callback and changed by doInBackground.
     */
    public final JSONObject attributes;

    public AttributeSyncTask(JSONObject attributes) {
        this.attributes = attributes;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Action initCallback = new Action() {
            @Override
            public void onComplete() {
                Plotline.identify(attributes);
            }
        };

        // Nothing else runs before initialization; the callback replays the whole identify with
        // this object.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().registerInitCallback(initCallback);
            return null;
        }

        Plotline plotline = Plotline.getInstance();

        // Add default attributes to user attributes so that it can be used for user filters
        try {
            // put overwrites any caller key with the same name. If one put throws, the puts after
            // it are skipped.
            attributes.put("deviceId", plotline.getDefaultAttributes().getDeviceId());
            attributes.put("userId", plotline.getDefaultAttributes().getUserId());
            attributes.put("os", plotline.getDefaultAttributes().getPlatform());
            attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
            attributes.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
            attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // if there are any new attributes, register them
        JSONArray newAttributeArray = new JSONArray();
        // Collects keys missing from the SDK's known attribute names, default keys included.
        Iterator<String> iter = attributes.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            if (!plotline.getAttributes().contains(key)) {
                newAttributeArray.put(key);
            }
        }

        if (plotline.shouldRegisterAttributesEvents() && newAttributeArray.length() > 0) {
            ApiRequests.registerAttributes(newAttributeArray);
        }

        // Without a database, registration still happens, but nothing is stored and identifyUser
        // is not called.
        if (plotline.getDb() == null) {
            return null;
        }

        // insert new attributes and update existing ones in the database
        try {
            AttributeDao attributeDao = plotline.getDb().getAttributeDao();
            Iterator<String> keys = attributes.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // A lookup comes before each write because updateAttributeValue only changes rows
                // that already exist.
                Attribute existingAttribute = attributeDao.getAttribute(key);
                if (existingAttribute==null) {
                    try {
                        Attribute newAttribute = new Attribute();
                        newAttribute.attributeName = key;
                        newAttribute.attributeValue = attributes.getString(key);
                        attributeDao.insertAttributes(newAttribute);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        attributeDao.updateAttributeValue(key, attributes.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The full merged object is sent only when the metric events type is exactly "ALL".
        if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
            ApiRequests.identifyUser(attributes);
        }

        return null;
    }
}
