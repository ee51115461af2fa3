/*
 * Builds the view for a multiple-choice question that allows several answers. The constructor
 * reads the question at questionIndex, turns its JSON options into MultiCorrectOptionView rows,
 * and colors each part from ThemeHelper's theme with resource fallbacks. It wires two exits to the
 * AnswerListener: the close button reports a dismissal with no options, and the finish button
 * reports the ids of every selected row.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.R;

public class MultiChoiceMultiCorrectView extends LinearLayout {
    public List<JSONObject> optionObjects;
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    public MultiChoiceMultiCorrectView(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);

        // Options that cannot be read as JSON objects are logged and left out.
        this.optionObjects = new ArrayList<>();
        for (int index = 0; index < question.options.length(); index++) {
            try {
                this.optionObjects.add(question.options.getJSONObject(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);
        LinearLayout parentLayout = findViewById(R.id.plotline_multi_choice_multi_correct_layout);
        parentLayout.setBackgroundColor(ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.backgroundColor, R.color.plotline_background));
        ImageView closeButton = findViewById(R.id.close_button);
        // Closing reports dismissed as true with an empty selection.
        closeButton.setOnClickListener((View view) -> answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>()));
        // This color is reused for the close icon, the description text and the branding label.
        int descriptionColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(ThemeHelper.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        TextView questionText = findViewById(R.id.question_text);
        questionText.setTextColor(ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.titleColor, R.color.plotline_title));
        questionText.setText(question.question);

        TextView questionDescription = findViewById(R.id.description_text);
        questionDescription.setTextColor(descriptionColor);
        // An empty description hides the text view instead of leaving a blank line.
        if (question.description.equals("")) {
            questionDescription.setVisibility(GONE);
        } else {
            questionDescription.setText(question.description);
        }

        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        // Options that lack optionId or optionText are logged and skipped, so there can be fewer
        // rows than options.
        for (JSONObject option: optionObjects) {
            try {
                optionsLayout.addView(new MultiCorrectOptionView(context, option.getString("optionId"), option.getString("optionText")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.progressValueColor, R.color.plotline_progress_value);
        int progressBackgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.progressBackgroundColor, R.color.plotline_progress_background);
        ThemeHelper.setProgressColor(progressBar, progressValueColor);
        ThemeHelper.setProgressBackgroundColor(progressBar, progressBackgroundColor);

        // Progress counts one step beyond the question list and uses integer division. Index 0 of
        // 3 questions gives 100 / 4 = 25, and the last, index 2, gives 300 / 4 = 75, so the bar
        // never reaches 100 here.
        progressBar.setProgress((questionIndex + 1) * 100 / (questions.size() + 1));

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }

        TextView finishButton = findViewById(R.id.finish_button);
        int buttonBackgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.buttonBackgroundColor, R.color.plotline_button_background);
        finishButton.setBackground(ThemeHelper.createTintedDrawable(getContext(), R.drawable.plotline_button_black, buttonBackgroundColor));
        finishButton.setTextColor(ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.buttonTextColor, R.color.plotline_button_text));
        finishButton.setText(question.buttonText);
        // The layout's finish button is shown explicitly for this multi-answer view.
        finishButton.setVisibility(VISIBLE);
        finishButton.setOnClickListener((View view) -> {
            List<String> selectedOptions = new ArrayList<>();
            // Every child of optionsLayout is cast to MultiCorrectOptionView, so only such rows
            // may be added; ids are collected in row order.
            for (int index = 0; index < optionsLayout.getChildCount(); index++) {
                MultiCorrectOptionView option = ((MultiCorrectOptionView) optionsLayout.getChildAt(index));
                if (option.isSelected()) {
                    selectedOptions.add(option.getOptionId());
                }
            }
            // dismissed is false here even when nothing is selected, in which case the list is
            // empty.
            answerListener.onAnswer(question.questionType, questionIndex, false, selectedOptions);
        });
    }
}
