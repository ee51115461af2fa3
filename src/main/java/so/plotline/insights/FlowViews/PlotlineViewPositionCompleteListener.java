package so.plotline.insights.FlowViews;

import androidx.annotation.Nullable;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives an element's position once it is laid out, or null when the element is absent.
 */
public interface PlotlineViewPositionCompleteListener {
    /**
     * ViewPositionCallback passes the element's rect on screen and its rect in the window.
     */
    void onViewReady(@Nullable ViewPosition viewPosition);
}
