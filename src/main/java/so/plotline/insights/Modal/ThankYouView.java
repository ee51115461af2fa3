/*
 * Builds the closing thank-you screen by inflating its layout and coloring the text, checkmark and
 * powered-by label from ThemeHelper values. After 1.5 seconds it reports completion to the
 * AnswerListener it was given.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.R;

public class ThankYouView extends LinearLayout {

    public ThankYouView(Context context, Integer displayIndex, String thankYouScreenText, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        inflate(getContext(), R.layout.plotline_thank_you_layout, this);

        // Thank you layout background
        LinearLayout thankYouLayout = findViewById(R.id.thank_you_layout);
        int backgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.backgroundColor, R.color.plotline_background);
        thankYouLayout.setBackgroundColor(backgroundColor);

        // Thank you screen text
        TextView thankYouText = findViewById(R.id.thank_you_screen_text);
        int titleColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.titleColor, R.color.plotline_title);
        thankYouText.setTextColor(titleColor);
        thankYouText.setText(thankYouScreenText);

        // Checkmark color
        ImageView check = findViewById(R.id.thank_you_imgv);
        // The checkmark reuses the title color instead of a separate theme value.
        Drawable icon = ThemeHelper.createTintedDrawable(getContext(), R.drawable.plotline_ic_check, titleColor);
        check.setImageDrawable(icon);

        // Powered by
        TextView poweredBy = findViewById(R.id.plotline);
        int descriptionColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.descriptionColor, R.color.plotline_description);
        poweredBy.setTextColor(descriptionColor);
        if (hidePlotline) {
            poweredBy.setVisibility(GONE);
        }

        // The Handler binds to the constructing thread's looper. 1500 ms later it reports type
        // "thankyou", the given displayIndex, done set to true and a null answer list, and
        // SurveyDialogFragment dismisses on that before reading the answer.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Answer listener
                answerListener.onAnswer("thankyou", displayIndex, true, null);
            }
        }, 1500);
    }
}
