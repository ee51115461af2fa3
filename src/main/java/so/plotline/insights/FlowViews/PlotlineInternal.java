/*
 * Answers questions about the host app's views: whether an element is shown, where it is on
 * screen, what the window looks like as a bitmap, and which elements the page has. ViewInspector
 * and ViewPositionCallback both locate elements through StepRenderer.findViewByName using a
 * fragment id and an element id. ScreenshotHandler draws the window into a bitmap, and
 * ElementCollector passes the activity to ScreenshotTask.buildElementsJson. The four helpers hold
 * no state of their own and are reached through one shared instance.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewTreeObserver;

import org.json.JSONArray;

import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.StepRenderer;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * The native framework's view services: finding elements, their positions, screenshots and the
 * page's element list.
 */
public class PlotlineInternal {
    /**
     * Public and static so it can be reset to null, as ExampleRun does for other SDK singletons.
     */
    public static PlotlineInternal instance;
    public final ViewInspector viewInspector = new ViewInspector();
    public final ViewPositionCallback viewPositionCallback = new ViewPositionCallback();
    public final ScreenshotHandler screenshotHandler = new ScreenshotHandler();
    public final ElementCollector elementCollector = new ElementCollector();

    /**
     * Created on the first call. Later calls return the same object until instance is set back to
     * null.
     */
    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    public ViewInspector getViewInspector() {
        return viewInspector;
    }

    public ViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }

    public ScreenshotHandler getScreenshotHandler() {
        return screenshotHandler;
    }

    public ElementCollector getElementCollector() {
        return elementCollector;
    }

    public static class ViewInspector {
        /**
         * True when the element is found and shown, itself and every ancestor visible.
         */
        public boolean isViewPresent(Activity activity, String fragmentId, String elementId) {
            // isShown also returns false for a view not attached to a window, so a found but
            // detached element counts as absent.
            View view = StepRenderer.findViewByName(activity, fragmentId, elementId);
            return view != null && view.isShown();
        }
    }

    public static class ViewPositionCallback {
        public View getView(Activity activity, String fragmentId, String elementId) {
            return StepRenderer.findViewByName(activity, fragmentId, elementId);
        }

        /**
         * Hands the listener the element's screen and window rects, after its next layout when it
         * has not been laid out yet.
         */
        public void getViewPosition(Activity activity, String fragmentId, String elementId, final PlotlineViewPositionCompleteListener listener) {
            final View view = getView(activity, fragmentId, elementId);
            if (view == null) {
                // An absent element is reported at once, on the calling thread, before this method
                // returns.
                listener.onViewReady(null);
                return;
            }
            // A laid-out view is answered synchronously. Otherwise the listener fires later, which
            // avoids reporting the zero-size rects of an unmeasured view.
            if (view.isLaidOut()) {
                listener.onViewReady(new ViewPosition(ViewUtils.getRectOnScreen(view), ViewUtils.getRectInWindow(view)));
                return;
            }
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Global layout fires on every layout pass, so the listener is removed first.
                    // This reports the position only once.
                    ViewUtils.removeLayoutListener(view, this);
                    listener.onViewReady(new ViewPosition(ViewUtils.getRectOnScreen(view), ViewUtils.getRectInWindow(view)));
                }
            });
        }
    }

    public interface ScreenshotCallback {
        void onCaptured(Bitmap bitmap);
    }

    public static class ScreenshotHandler {
        /**
         * Draws the activity's window into a bitmap; a window with no size gives null.
         */
        public void onScreenshot(Activity activity, ScreenshotCallback callback) {
            // Drawing the root view captures the whole window hierarchy, including overlays added
            // to the decor view.
            View root = activity.getWindow().getDecorView().getRootView();
            // Bitmap.createBitmap throws for a zero width or height, so an unsized window is
            // reported as null instead.
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                callback.onCaptured(null);
                return;
            }
            // ARGB_8888 takes 4 bytes per pixel. A 1080 by 2400 window needs 1080 × 2400 × 4 =
            // 10,368,000 bytes, about 10.4 MB.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing is synchronous on the calling thread, so the callback runs before this
            // method returns.
            root.draw(new Canvas(bitmap));
            callback.onCaptured(bitmap);
        }
    }

    public static class ElementCollector {
        public JSONArray getAllElements(Activity activity) {
            // The element list is built by ScreenshotTask, and its JSON format is defined there.
            return ScreenshotTask.buildElementsJson(activity);
        }
    }
}
