/*
 * Lets one view run several click handlers: addListener appends a handler and onClick calls each
 * one in the order added.
 */
package so.plotline.insights.Listeners;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Helper class to combine multiple OnClickListeners
public class MultiClickListener implements View.OnClickListener {
    public List<View.OnClickListener> listeners = new ArrayList<>();

    public void addListener(View.OnClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        // A handler that throws stops the handlers after it.
        for (View.OnClickListener listener : listeners) {
            listener.onClick(v);
        }
    }
}
