/*
 * Builds the view for a multiple-choice question with a single answer. The constructor reads the
 * question at questionIndex and themes the background, close icon, title, description, branding
 * label and progress bar from ThemeHelper with resource fallbacks. It then adds one
 * SingleCorrectOptionView per option. There is no finish button: tapping an option reports its id
 * to the AnswerListener at once, while the close button reports a dismissal with an empty list.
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
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.insights.R;

public class MultiChoiceSingleCorrectView extends LinearLayout {
    public List<JSONObject> optionObjects;
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    public MultiChoiceSingleCorrectView(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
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

        // The layout is inflated into this view, so the lookups below search the inflated layout.
        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);
        LinearLayout parentLayout = findViewById(R.id.plotline_multi_choice_single_correct_layout);
        parentLayout.setBackgroundColor(ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.backgroundColor, R.color.plotline_background));
        ImageView closeButton = findViewById(R.id.close_button);
        // Closing reports dismissed as true with no selected options.
        closeButton.setOnClickListener((View view) -> answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>()));
        // This color is shared by the close icon, the description text and the branding label.
        int descriptionColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(ThemeHelper.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        TextView questionText = findViewById(R.id.question_text);
        questionText.setTextColor(ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.titleColor, R.color.plotline_title));
        questionText.setText(question.question);
        TextView questionDescription = findViewById(R.id.description_text);
        questionDescription.setTextColor(descriptionColor);
        // An empty description hides its text view.
        if (question.description.equals("")) {
            questionDescription.setVisibility(GONE);
        } else {
            questionDescription.setText(question.description);
        }
        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        // hidePlotline removes the branding label from the layout.
        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }
        // An option missing optionId or optionText throws before its row is added, so it is logged
        // and gets no row.
        for (JSONObject option: optionObjects) {
            try {
                // A tapped option sends a one-element list once.
                optionsLayout.addView(new SingleCorrectOptionView(context, option.getString("optionId"), option.getString("optionText"), (String optionId) -> {
                    List<String> selectedOptions = new ArrayList<>();
                    selectedOptions.add(optionId);
                    // dismissed is false and the list holds only the tapped option's id.
                    answerListener.onAnswer(question.questionType, questionIndex, false, selectedOptions);
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.progressValueColor, R.color.plotline_progress_value);
        int progressBackgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.progressBackgroundColor, R.color.plotline_progress_background);
        ThemeHelper.setProgressColor(progressBar, progressValueColor);
        ThemeHelper.setProgressBackgroundColor(progressBar, progressBackgroundColor);

        // Progress is (index + 1) * 100 / (count + 1) in integer math, so index 1 of 4 questions
        // gives 200 / 5 = 40, and even the last question stays below 100.
        progressBar.setProgress((questionIndex + 1) * 100 / (questions.size() + 1));
    }
}
