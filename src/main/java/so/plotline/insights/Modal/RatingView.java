/*
 * Builds the screen for one rating question as a row of tappable options inside an inflated
 * layout. The constructor reads the question at questionIndex and colors each part from a
 * ThemeHelper value passed together with a resource color. It then adds one equal-weight TextView
 * per JSON option, labelled with that option's "smiley" string. A tap marks the option as selected
 * and, half a second later, gives its zero-based position to the AnswerListener as a one-element
 * string list with done set to false. The close icon instead reports done with an empty list, and
 * the listener decides what is shown next.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class RatingView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public Question question;

    public RatingView(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        // get throws IndexOutOfBoundsException for an index outside the list, so the caller must
        // pass a valid questionIndex.
        this.question = questions.get(questionIndex);

        // Inflating into this view must come before every findViewById below, because those
        // lookups search the inflated children.
        inflate(getContext(), R.layout.plotline_rating_layout, this);

        // Rating layout background
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        int backgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.backgroundColor, R.color.plotline_background);
        ratingLayout.setBackgroundColor(backgroundColor);

        // Close button
        ImageView close = findViewById(R.id.close_button);
        // Reports done with the current index and no answers; in SurveyDialogFragment that path
        // dismisses before any response is saved.
        close.setOnClickListener(v -> answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>()));
        int descriptionColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.descriptionColor, R.color.plotline_description);
        Drawable icon = ThemeHelper.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor);
        close.setImageDrawable(icon);

        // Question text
        TextView questionText = findViewById(R.id.question_text);
        int titleColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.titleColor, R.color.plotline_title);
        questionText.setTextColor(titleColor);
        questionText.setText(question.question);

        // Description text
        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(descriptionColor);
        // An empty description is hidden with GONE so it takes no space; otherwise the text is set
        // and the view keeps its layout visibility.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        // Progress bar
        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.progressValueColor, R.color.plotline_progress_value);
        int progressBackgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.progressBackgroundColor, R.color.plotline_progress_background);
        ThemeHelper.setProgressColor(progressBar, progressValueColor);
        ThemeHelper.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // Uses integer arithmetic with one extra step in the denominator: with 3 questions, index
        // 0 gives 100*1/4 = 25 and index 2 gives 300/4 = 75, so the bar never reaches 100 on a
        // question screen.
        progressBar.setProgress(100 * (questionIndex + 1) / (questions.size() + 1));

        // Powered by
        TextView poweredBy = findViewById(R.id.plotline);
        poweredBy.setTextColor(descriptionColor);
        if (hidePlotline) {
            poweredBy.setVisibility(GONE);
        }

        // Rating items
        LinearLayout ratingItems = findViewById(R.id.ll_ratings);
        LinearLayout ratingLabel = findViewById(R.id.ll_label);
        ratingLabel.setVisibility(GONE);
        // Each option is shown by its smiley
        ArrayList<String> ratingSmileys = new ArrayList<String>();
        // A failed option gets an empty smiley, so each smiley stays at its option's position.
        for (int i = 0; i < question.options.length(); i++) {
            try {
                ratingSmileys.add(question.options.getJSONObject(i).getString("smiley"));
            } catch (JSONException e) {
                e.printStackTrace();
                ratingSmileys.add("");
            }
        }

        int optionTextColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.optionTextColor, R.color.plotline_option_text);
        int optionBorderColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.optionBorderColor, R.color.plotline_option_border);
        int optionBackgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.optionBackgroundColor, R.color.plotline_option_background);
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels, and the added 0.5 makes the cast round to nearest: density 2.0
        // gives 120.5, cast to 120, and density 1.5 gives 90.5, cast to 90.
        int itemHeight = (int) (60 * scale + 0.5f);

        for (int i = 0; i < question.options.length(); i++) {
            final int itemPosition = i;

            TextView tv = new TextView(context);
            // WRAP_CONTENT width with weight 1 splits the row's spare width evenly among the
            // options.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight, 1.0f);
            tv.setLayoutParams(params);
            tv.setText(ratingSmileys.get(i));
            tv.setGravity(Gravity.CENTER);
            // applyDimension returns pixels, so setTextSize is told they are pixels.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            tv.setTextColor(optionTextColor);

            // The first and last options get end-piece backgrounds and the rest get a middle one;
            // with a single option the first branch wins, so it gets the left piece.
            if (i == 0) {
                tv.setBackground(ThemeHelper.createStrokedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, optionBorderColor, 1, optionBackgroundColor));
            } else if (i == (question.options.length() - 1)) {
                tv.setBackground(ThemeHelper.createStrokedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, optionBorderColor, 1, optionBackgroundColor));
            } else {
                tv.setBackground(ThemeHelper.createStrokedDrawable(getContext(), R.drawable.plotline_ratingitembg, optionBorderColor, 1, optionBackgroundColor));
            }

            // The selected look uses the same first, last or middle choice as above but draws the
            // border in optionTextColor instead of optionBorderColor.
            tv.setOnClickListener(view -> {
                if (itemPosition == 0) {
                    tv.setBackground(ThemeHelper.createStrokedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionTextColor, 1, optionBackgroundColor));
                } else if (itemPosition == (question.options.length() - 1)) {
                    tv.setBackground(ThemeHelper.createStrokedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionTextColor, 1, optionBackgroundColor));
                } else {
                    tv.setBackground(ThemeHelper.createStrokedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, optionTextColor, 1, optionBackgroundColor));
                }

                // The 500 ms delay lets the selected background show before the next question
                // replaces this view. The item stops listening, so a second tap inside the delay
                // reports nothing.
                tv.setOnClickListener(null);
                // new Handler() binds to the looper of the thread running the click, which is the
                // main thread, so the delayed callback runs there too.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    ArrayList<String> answer = new ArrayList<>();
                    // The answer is the option's position as a string, such as "2" for the third
                    // option, not its smiley; SurveyDialogFragment compares it with skip-rule
                    // actions.
                    answer.add(String.valueOf(itemPosition));
                    answerListener.onAnswer(question.questionType, questionIndex, false, answer);
                }, 500);
            });

            // Options are appended in JSON order, so the left-to-right row matches the positions
            // reported on tap.
            ratingItems.addView(tv);
        }
    }
}
