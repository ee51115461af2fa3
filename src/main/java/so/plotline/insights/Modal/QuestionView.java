/*
 * Builds the view for the question at questionIndex by switching on that question's questionType
 * string, and keeps it for getView to return.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;

/**
 * Holds the view for one survey question, chosen by its type. A type with no view leaves it null.
 */
public class QuestionView {
    public View view;

    /**
     * Leaves view null, so getView returns null until the field is set directly.
     */
    public QuestionView() {}

    public QuestionView(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        // The whole list and index go to the chosen view, not just this question; an index out of
        // range throws from get, and a null questionType throws from the string switch.
        switch (questions.get(questionIndex).questionType) {
            case "MCQ_SINGLE_CHOICE":
                view = new MultiChoiceSingleCorrectView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "MCQ_MULTIPLE_CHOICE":
                view = new MultiChoiceMultiCorrectView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "RATING":
                view = new RatingView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
        }
    }

    public View getView() {
        return view;
    }
}
