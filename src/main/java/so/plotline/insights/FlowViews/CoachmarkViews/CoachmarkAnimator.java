/*
 * Fluent builder around a ValueAnimator that yields progress from 0 to 1, or from 1 to 0 when
 * reversed. Each setter configures the animator in place and returns the builder. build attaches
 * the stored end listener and hands back that same animator, which the caller starts.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

public class CoachmarkAnimator {

    public final ValueAnimator animator;
    public OnEndListener endListener;

    public CoachmarkAnimator() {
        this(false);
    }

    public CoachmarkAnimator(boolean reverse) {
        if (reverse)
            this.animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        else
            this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
    }

    public CoachmarkAnimator setStartDelay(long startDelay) {
        animator.setStartDelay(startDelay);
        return this;
    }

    public CoachmarkAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public CoachmarkAnimator setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public CoachmarkAnimator setRepeatCount(int repeatCount) {
        animator.setRepeatCount(repeatCount);
        return this;
    }

    /**
     * Each call adds another update listener rather than replacing the last one; for example, a
     * reversed 300 ms linear run reports about 0.5 at 150 ms.
     */
    public CoachmarkAnimator setProgressListener(final OnProgressListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onProgress((Float) animation.getAnimatedValue());
            }
        });

        return this;
    }

    public CoachmarkAnimator setEndListener(OnEndListener listener) {
        this.endListener = listener;
        return this;
    }

    public ValueAnimator build() {
        // The end listener is hooked up only here, so set it before build; calling build twice
        // registers it twice.
        if (this.endListener != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reads the field when the animation ends, so a later setEndListener call
                    // changes which listener runs.
                    endListener.onEnd();
                }
            });
        }
        return animator;
    }

    public interface OnEndListener {
        void onEnd();
    }

    public interface OnProgressListener {
        void onProgress(float progress);
    }
}
