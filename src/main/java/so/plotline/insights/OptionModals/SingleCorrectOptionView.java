/*
 * A single-choice answer row that starts unselected. A tap draws the selected look, stops
 * listening for further taps and, after a short delay, reports the option id to the supplied
 * listener. The caller decides what happens next. setState only redraws the colors and never
 * notifies anyone.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.R;

public class SingleCorrectOptionView extends LinearLayout {
    public TextView optionText;
    public LinearLayout optionLayout;
    public interface OptionClickListener {
        void onOptionClicked(String optionId);
    }

    public TextView circleView;

    /**
     * optionId is not kept as a field; only the click lambda captures it. The listener is called
     * later without a null check, so it must be non-null.
     */
    public SingleCorrectOptionView(Context context, String optionId, String text, final OptionClickListener onOptionClickListener) {
        super(context);

        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);
        this.circleView = findViewById(R.id.checkbox);

        this.optionText = findViewById(R.id.option_text);
        this.optionLayout = findViewById(R.id.ll_option);
        this.optionText.setText(text);
        // This runs before the click listener exists, so the first draw cannot trigger a report.
        setState("UNSELECTED");

        // Click on the container
        this.optionLayout.setOnClickListener(view -> {
            setState("SELECTED");

            // The Handler binds to the looper of the thread that ran the click, which is the UI
            // thread. The 500 ms delay keeps the selected look visible before the listener runs;
            // the option stops listening, so a second tap inside the delay reports nothing.
            this.optionLayout.setOnClickListener(null);
            final Handler handler = new Handler();
            handler.postDelayed(() -> onOptionClickListener.onOptionClicked(optionId), 500);
        });

    }

    /**
     * Only the exact, case-sensitive string "SELECTED" draws the selected look. Any other value,
     * such as "selected", draws the unselected one. val must be non-null because equals is called
     * on it.
     */
    public void setState(String val) {
        int textColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.optionTextColor, R.color.plotline_option_text);
        int strokeColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.optionBorderColor, R.color.plotline_option_border);
        int fillColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.optionBackgroundColor, R.color.plotline_option_background);

        // The selected state swaps the outlined circle for a filled one, and the row border takes
        // the text color.
        if (val.equals("SELECTED")) {
            // Selected
            circleView.setBackground(ThemeHelper.createCheckCircleDrawable(getContext(),
                    R.drawable.plotline_circle_filled, textColor));
            optionLayout.setBackground(ThemeHelper.createStrokedDrawable(getContext(),
                    R.drawable.plotline_optionbgselected, textColor, 1, fillColor));
        } else {
            // Unselected
            optionText.setTextColor(textColor);
            // An outline circle is stroked 1 unit wide in the text color, against the filled
            // circle used when selected.
            circleView.setBackground(ThemeHelper.setStrokeOnDrawable(getContext(),
                    R.drawable.plotline_circle, textColor, 1));
            optionLayout.setBackground(ThemeHelper.createStrokedDrawable(getContext(),
                    R.drawable.plotline_optionbg, strokeColor, 1, fillColor));
        }
    }
}
