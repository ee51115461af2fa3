/*
 * Models survey questions. A plain constructor stores every field, parseQuestions builds questions
 * from a JSON array, and sampleQuestions returns a fixed one-question list. Parsing needs all
 * fourteen keys, and a question missing any of them is skipped rather than partly filled.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
    public String questionId;
    public String questionType;
    /**
     * Filled from the JSON key "questionText".
     */
    public String question;
    public String description;
    /**
     * Raw JSON array of option objects; the sample uses "optionId" and "optionText" entries.
     */
    public JSONArray options;
    /**
     * Filled from the JSON key "onAction", not from a key with this name.
     */
    public JSONArray skipLogic;
    public String buttonText;
    public String textPlaceholder;
    public Integer scaleRangeStart;
    public Integer scaleRangeEnd;
    public String lowLabel;
    public String highLabel;
    public Boolean requestPermission;
    public Integer maxRecordingTime;

    public Question(String questionId, String questionType, String question, String description, JSONArray options,
                    JSONArray skipLogic, String buttonText, String textPlaceholder, Integer scaleRangeStart,
                    Integer scaleRangeEnd, String lowLabel, String highLabel, Boolean requestPermission,
                    Integer maxRecordingTime) {
        this.questionId = questionId;
        this.questionType = questionType;
        this.question = question;
        this.description = description;
        this.options = options;
        this.skipLogic = skipLogic;
        this.buttonText = buttonText;
        this.textPlaceholder = textPlaceholder;
        this.scaleRangeStart = scaleRangeStart;
        this.scaleRangeEnd = scaleRangeEnd;
        this.lowLabel = lowLabel;
        this.highLabel = highLabel;
        this.requestPermission = requestPermission;
        this.maxRecordingTime = maxRecordingTime;
    }

    /**
     * The arguments are read in one expression, so a missing or mistyped key anywhere throws
     * before the question is added. That element is then logged and skipped. An array with no
     * complete entries gives an empty list.
     */
    public static List<Question> parseQuestions(JSONArray jsonQuestions) {
        List<Question> questions = new ArrayList<>();
        JSONObject jsonQuestion;
        for (int i = 0; i < jsonQuestions.length(); i++) {
            try {
                jsonQuestion = jsonQuestions.getJSONObject(i);
                // The argument order must match the constructor's parameter order, since every
                // value is positional.
                Question question = new Question(
                        jsonQuestion.getString("questionId"),
                        jsonQuestion.getString("questionType"),
                        jsonQuestion.getString("questionText"),
                        jsonQuestion.getString("description"),
                        jsonQuestion.getJSONArray("options"),
                        jsonQuestion.getJSONArray("onAction"),
                        jsonQuestion.getString("buttonText"),
                        jsonQuestion.getString("textPlaceholder"),
                        jsonQuestion.getInt("scaleRangeStart"),
                        jsonQuestion.getInt("scaleRangeEnd"),
                        jsonQuestion.getString("lowLabel"),
                        jsonQuestion.getString("highLabel"),
                        jsonQuestion.getBoolean("requestPermission"),
                        jsonQuestion.getInt("maxRecordingTime")
                );
                questions.add(question);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return questions;
    }

    /**
     * Returns one multiple-choice question with four options, an empty skip-logic array, empty
     * button and label text, a 0-to-0 scale and a maxRecordingTime of 10.
     */
    public static List<Question> sampleQuestions() {
        List<Question> questions = new ArrayList<>();
        try {
            Question question;
            JSONArray options;
            options = new JSONArray();
            JSONObject option1 = new JSONObject();
            option1.put("optionId", "option1");
            option1.put("optionText", "Product-Led User Research");
            options.put(option1);
            JSONObject option2 = new JSONObject();
            option2.put("optionId", "option2");
            option2.put("optionText", "Cold calling users");
            options.put(option2);
            JSONObject option3 = new JSONObject();
            option3.put("optionId", "option3");
            option3.put("optionText", "Email Surveys");
            options.put(option3);
            JSONObject option4 = new JSONObject();
            option4.put("optionId", "option4");
            option4.put("optionText", "Something Else");
            options.put(option4);
            question = new Question("question123", "MCQ_SINGLE_CHOICE", "What is the fastest way to get user inputs?", "This will help us improve your experience", options, new JSONArray(), "", "", 0, 0, "", "", false, 10);
            questions.add(question);
        } catch (Exception e) {
            // If building the options throws, the list comes back empty.
            e.printStackTrace();
        }

        return questions;
    }
}
