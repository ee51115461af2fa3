/*
 * Pairs a view's bounds in screen coordinates with its bounds in window coordinates; only the
 * screen rectangle has a getter.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

public class ViewPosition {
    public RectF screenRect;
    public RectF windowRect;

    public ViewPosition(RectF viewPositionScreen, RectF viewPositionWindow) {
        this.screenRect = viewPositionScreen;
        this.windowRect = viewPositionWindow;
    }

    public RectF getScreenRect() {
        return screenRect;
    }
}
