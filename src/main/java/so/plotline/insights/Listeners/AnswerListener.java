/*
 * Receives a survey answer: question type, index, dismissal flag and selected option ids.
 */
package so.plotline.insights.Listeners;

import java.util.List;

public interface AnswerListener {
    void onAnswer(String questionType, Integer questionIndex, Boolean isDismissed, List<String> optionIds);
}
