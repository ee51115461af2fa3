/*
 * A floating button that the user can drag inside its parent and still tap. On press, onTouch
 * records the finger's offset from the button. While moving, it keeps the button under the finger
 * within the parent's bounds minus its margins and reports each new position to the listener. A
 * release close to the press point is treated as a click.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import so.plotline.insights.R;

public class DraggableFloatingButton extends LinearLayout implements View.OnTouchListener {

    /**
     * Raw screen coordinates of the press, compared on release to tell a tap from a drag.
     */
    public float touchDownX, touchDownY;
    /**
     * Button position minus press point, so the button keeps the same spot under the finger. For
     * example, a button at x 100 pressed at 130 gives -30, and a finger at 200 then places the
     * button at 170.
     */
    public float offsetX, offsetY;
    public PositionUpdateListener positionListener;

    public DraggableFloatingButton(Context context, PositionUpdateListener floatingButtonPositionUpdateListener) {
        super(context);
        this.positionListener = floatingButtonPositionUpdateListener;
        inflate(getContext(), R.layout.plotline_floating_button_layout, this);
        setupTouchListener();
    }

    public final void setupTouchListener() {
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                offsetX = view.getX() - touchDownX;
                offsetY = view.getY() - touchDownY;
                return true; // Handled
            case MotionEvent.ACTION_MOVE:
                float buttonWidth = view.getWidth();
                float buttonHeight = view.getHeight();
                float containerWidth = ((View) view.getParent()).getWidth();
                float containerHeight = ((View) view.getParent()).getHeight();
                float newX = event.getRawX() + offsetX;
                // x is clamped to leftMargin through containerWidth - buttonWidth - rightMargin,
                // so a 1080 container, a 150 button and a 20 right margin cap x at 910.
                newX = Math.max(buttonLayoutParams.leftMargin, newX);
                newX = Math.min(containerWidth - buttonWidth - buttonLayoutParams.rightMargin, newX);
                float newY = event.getRawY() + offsetY;
                newY = Math.max(buttonLayoutParams.topMargin, newY);
                newY = Math.min(containerHeight - buttonHeight - buttonLayoutParams.bottomMargin, newY);
                if (positionListener != null) {
                    positionListener.onPositionChanged(newX, newY);
                }
                // Start the animation
                view.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0) // Set the duration of the animation
                        .start(); // Start the animation
                return true; // Handled
            case MotionEvent.ACTION_UP:
                float upX = event.getRawX();
                float upY = event.getRawY();
                float deltaX = upX - touchDownX;
                float deltaY = upY - touchDownY;
                // Movement under 10px in both directions counts as a click
                if (Math.abs(deltaX) < 10.0F && Math.abs(deltaY) < 10.0F) {
                    return this.performClick(); // It's a click, handle it
                }
                return true; // Consume the touch event to prevent further propagation
        }
        // Other actions, such as ACTION_CANCEL, go to the view's default touch handling.
        return super.onTouchEvent(event);
    }

    public interface PositionUpdateListener {
        void onPositionChanged(float x, float y);
    }
}
