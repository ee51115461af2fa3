/*
 * A checkbox answer row. It inflates its layout, shows the option text and keeps one selected flag
 * in step with the checkbox and the row's themed background. Taps on the row and direct checkbox
 * changes both end in setIsSelected, so the flag, the check mark and the colors always change
 * together through one path.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.R;

public class MultiCorrectOptionView extends LinearLayout {
    public String optionId;
    public TextView optionText;
    public CheckBox checkBox;
    public LinearLayout optionLayout;

    /**
     * This is a boxed Boolean, so setIsSelected must never receive null, because the if unboxes
     * it. It starts false so the constructor draws the unselected look first.
     */
    public Boolean selected = false;

    public MultiCorrectOptionView(Context context, String optionId, String text) {
        super(context);
        this.optionId = optionId;
        inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);
        this.checkBox = findViewById(R.id.checkbox);

        this.optionText = findViewById(R.id.option_text);
        this.optionLayout = findViewById(R.id.ll_option);
        this.optionText.setText(text);

        // This runs before either listener is attached, so the setChecked inside it cannot call
        // back into this view.
        setIsSelected(selected);

        // The new state is the inverse of the current flag, so each tap on the row toggles it.
        this.optionLayout.setOnClickListener(view -> setIsSelected(!selected));

        // If user clicks directly on the checkbox
        this.checkBox.setOnCheckedChangeListener((compoundButton, b) -> setIsSelected(b));
    }

    /**
     * Overrides View.isSelected and reports this view's own flag, not the framework's selected
     * state.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setIsSelected(Boolean val) {
        // Updates the selection state and applies the theme colors
        selected = val;
        int textColor = ThemeHelper.parseColorOrDefault(getContext(),
                ThemeHelper.optionTextColor, R.color.plotline_option_text);
        int strokeColor = ThemeHelper.parseColorOrDefault(getContext(),
                ThemeHelper.optionBorderColor, R.color.plotline_option_border);
        int fillColor = ThemeHelper.parseColorOrDefault(getContext(),
                ThemeHelper.optionBackgroundColor, R.color.plotline_option_background);

        if (val) { // Selected
            // On a real change, setChecked fires the checkbox listener, which calls this method
            // once more with the same value. The second setChecked matches the current state, so
            // the chain stops there.
            checkBox.setChecked(true);
            optionLayout.setBackground(ThemeHelper.createStrokedDrawable(getContext(),
                    R.drawable.plotline_optionbgselected, textColor, 1, fillColor));
            // Tint the checkbox when selected
            ThemeHelper.setCheckBoxTint(checkBox, textColor);
        } else { // De Selected
            checkBox.setChecked(false);
            // Only this branch sets the text color. The selected branch uses textColor as the row
            // border, while this one uses the separate border color.
            optionText.setTextColor(textColor);
            optionLayout.setBackground(ThemeHelper.createStrokedDrawable(getContext(),
                    R.drawable.plotline_optionbg, strokeColor, 1, fillColor));
            // Tint the checkbox
            ThemeHelper.setCheckBoxTint(checkBox, textColor);
        }
    }

    public String getOptionId() {
        return optionId;
    }
}
