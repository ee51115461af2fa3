/*
 * Shows a survey as a bottom-sheet dialog and steps through its questions one view at a time.
 * newInstance stores the study id, question list and end-screen options, and onViewCreated then
 * themes the container, installs a single AnswerListener and adds the view for question 0. Each
 * answer comes back through that listener, which evaluates the answered question's skipLogic rules
 * and saves the response through ApiRequests. It then swaps in the next QuestionView, opens a
 * redirect URI, shows a ThankYouView or dismisses. Every dismissal clears the shared study-shown
 * flag in onDismiss.
 */
package so.plotline.insights.Modal;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class SurveyDialogFragment extends BottomSheetDialogFragment {

    public String studyId;
    public QuestionView questionView;
    public List<Question> questions;
    public AnswerListener answerListener;
    public Boolean showThankYouScreen;
    public String thankYouScreenText;
    public Boolean hidePlotline;

    public static SurveyDialogFragment newInstance(String studyId, List<Question> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline){
        SurveyDialogFragment surveyDialog = new SurveyDialogFragment();
        surveyDialog.configure(studyId, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
        return surveyDialog;
    }

    /**
     * Must run before onViewCreated, which reads questions and the other fields set here.
     */
    public void configure(String studyId, List<Question> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.plotline_dialog_layout, container, false);
    }

    /**
     * Calls dismiss only while the fragment has a FragmentManager and does nothing otherwise;
     * every exit path below goes through here.
     */
    public void dismissSafely() {
        if (getFragmentManager() !=  null) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout layout = view.findViewById(R.id.ll_dialog_layout);
        int backgroundColor = ThemeHelper.parseColorOrDefault(getContext(), ThemeHelper.backgroundColor, R.color.plotline_background);
        layout.setBackgroundColor(backgroundColor);
        this.questionView = new QuestionView();

        // Listens to answers and starts new questions or finishes the survey
        answerListener = (questionType, questionIndex, isDone, answer) -> {
            // Done reports come from the close icon or from ThankYouView after its delay, and they
            // return here before anything reads the answer list, which ThankYouView passes as
            // null.
            if (isDone) {
                dismissSafely();
                return;
            }

            JSONArray skipLogic = questions.get(questionIndex).skipLogic;
            // Determines next question
            int newIndex = questionIndex + 1;
            String answerEffect = null;
            String answerTarget = null;
            String answerPlatform = "ALL";
            try {
                // Runs through rules to check for skip
                for (int i = 0; i < skipLogic.length(); i++) {
                    JSONObject skipRule = skipLogic.getJSONObject(i);
                    String action = skipRule.getString("action");
                    if (action.equals("SUBMIT")) {
                        answerEffect = skipRule.getString("effect");
                        answerTarget = skipRule.getString("target");
                        if (skipRule.has("platform")) {
                            answerPlatform = skipRule.getString("platform");
                        }
                    } else {
                        for (String aid : answer) {
                            if (action.equals(aid)) {
                                answerEffect = skipRule.getString("effect");
                                // Only SKIP and REDIRECT read a target, so an END rule may leave
                                // it out.
                                if (answerEffect.equals("SKIP") || answerEffect.equals("REDIRECT")) {
                                    answerTarget = skipRule.getString("target");
                                }
                                if (answerEffect.equals("REDIRECT") && skipRule.has("platform")) {
                                    answerPlatform = skipRule.getString("platform");
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                // A missing key stops the scan at that rule, and whatever earlier rules set is
                // kept.
                e.printStackTrace();
            }
            if (answerEffect != null) {
                switch (answerEffect) {
                    case "END":
                        // An index equal to the list size means there is no further question.
                        newIndex = questions.size();
                        break;
                    case "SKIP":
                        if (answerTarget != null) {
                            // Moves to the question whose questionId equals the target: with
                            // questions A, B and C, answering A under a rule targeting C's id
                            // gives index 2, so B is never shown. If no id matches, the default
                            // next index stays.
                            for (Question q : questions) {
                                if (q.questionId.equals(answerTarget)) {
                                    newIndex = questions.indexOf(q);
                                }
                            }
                        }
                        break;
                    case "REDIRECT":
                        // This depends on the target platform
                        if (answerPlatform.equals("ANDROID") && answerTarget != null) {
                            newIndex = questions.size();
                        }
                        break;
                }
            }

            if (!isDone) {
                // The response counts as last when the next index is past the end: with three
                // questions, answering index 2 with no rules gives newIndex 3, so the flag is
                // true.
                Boolean isLastResponse = (newIndex == questions.size());
                JSONArray responses = new JSONArray();
                for (String str : answer) {
                    responses.put(str);
                }
                // The save call is made before any redirect or view change, so an answer that
                // leaves the app still reaches it.
                ApiRequests.saveResponse(studyId, questions.get(questionIndex).questionId, responses, isLastResponse);
            }

            // If we need to redirect, we do it
            if ((answerEffect != null) && answerEffect.equals("REDIRECT") && answerPlatform.equals("ANDROID") && answerTarget != null) {
                try {
                    dismissSafely();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(answerTarget));
                    // If dismissing or starting the activity throws, the catch falls through to
                    // the end-of-survey handling below, because newIndex already equals the list
                    // size.
                    startActivity(intent);

                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            if (newIndex < questions.size()) {
                // The old question view is removed before the new one is built for newIndex, and
                // the same listener is passed so the next answer returns here.
                layout.removeView(questionView.getView());
                questionView = new QuestionView(view.getContext(), newIndex, questions, answerListener, hidePlotline);
                //Animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // beginDelayedTransition runs before addView so the added view fades in; Fade
                    // and TransitionManager need API 21.
                    TransitionManager.beginDelayedTransition(layout, new Fade(Fade.IN));
                }
                if (questionView.getView() != null) {
                    layout.addView(questionView.getView());
                } else {
                    dismissSafely();
                    return;
                }
            } else { // If we reach the end of the survey

                if (!showThankYouScreen) {
                    dismissSafely();
                } else {
                    layout.removeView(questionView.getView());
                    // Appends at the end
                    ThankYouView thankYouView = new ThankYouView(view.getContext(), questions.size()-1, thankYouScreenText, answerListener, hidePlotline);
                    //Animation
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TransitionManager.beginDelayedTransition(layout, new Fade(Fade.IN));
                    }
                    layout.addView(thankYouView);
                }
            }
        };

        // A null or empty list dismisses at once, and the listener assigned above is never called.
        if (questions == null || questions.size() == 0) {
            dismissSafely();
            return;
        }
        // Starting the first question
        questionView = new QuestionView(view.getContext(), 0, questions, answerListener, hidePlotline);
        if (questionView.getView() != null) {
            layout.addView(questionView.getView());
        } else {
            dismissSafely();
            return;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on any dismissal, including every dismissSafely call, and clears the study-shown
        // flag on the shared singleton.
        Plotline.getInstance().setStudyShown(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only if called before the dialog is created, which for a
        // DialogFragment means in onCreate.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.plotline_modal);
    }
}
