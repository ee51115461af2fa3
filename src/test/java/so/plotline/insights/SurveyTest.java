package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Modal.MultiChoiceMultiCorrectView;
import so.plotline.insights.Modal.MultiChoiceSingleCorrectView;
import so.plotline.insights.Modal.RatingView;
import so.plotline.insights.Modal.SurveyDialogFragment;
import so.plotline.insights.Modal.ThankYouView;
import so.plotline.insights.Models.Question;
import standin.StandInServer;

/** The study "survey-study" of the stand-in's data, triggered by "Open Survey", and its colours. */
public class SurveyTest extends SdkTest {

    /**
     * Annotated for both phases, so colours set by one test's init or setColor never reach the
     * next test, nor a later test class.
     */
    @Before
    @After
    public void resetColours() {
        // ThemeHelper's colours are static; init sets all of them from the config's productColors.
        ThemeHelper.titleColor = null;
        ThemeHelper.backgroundColor = null;
        ThemeHelper.descriptionColor = null;
        ThemeHelper.optionTextColor = null;
        ThemeHelper.optionBackgroundColor = null;
        ThemeHelper.optionBorderColor = null;
        ThemeHelper.progressBackgroundColor = null;
        ThemeHelper.progressValueColor = null;
        ThemeHelper.buttonTextColor = null;
        ThemeHelper.buttonBackgroundColor = null;
    }

    @Test
    public void surveyAsksEachQuestionSavesTheAnswersThanksAndCloses() {
        HostActivity activity = startAfterTour();
        Plotline.track("Open Survey");
        // settle is used rather than waitFor because it keeps the clock still once the dialog
        // opens, so nothing timed inside the survey runs before the test steps it.
        settle(() -> survey(activity) != null);
        assertTrue(Plotline.getInstance().getStudyShown());

        assertTrue(question(activity) instanceof MultiChoiceSingleCorrectView);
        assertEquals("How did you hear about us?", text(question(activity), R.id.question_text));
        // A second tap on the chosen answer before the next question shows reports nothing.
        tap(question(activity), "An advert", 2);
        // settle moves no clock, so these 500 ms let whatever the tap scheduled run; the single
        // save that follows shows the second tap sent nothing.
        idleFor(500);
        settle(() -> saves().size() == 1);
        // isCompleted is false on every answer except the one that ends the survey.
        assertSave(saves().get(0), "q-source", "[\"ad\"]", false);

        assertTrue(question(activity) instanceof MultiChoiceMultiCorrectView);
        tap(question(activity), "Work");
        tap(question(activity), "Study");
        // A multi-choice answer is sent only on Next, with the options in the order they were
        // tapped, because assertSave compares the array's JSON text.
        tap(question(activity), "Next");
        settle(() -> saves().size() == 2);
        assertSave(saves().get(1), "q-uses", "[\"work\",\"study\"]", false);

        assertTrue(question(activity) instanceof RatingView);
        tap(question(activity), "🙂", 2);
        idleFor(500);
        settle(() -> saves().size() == 3);
        // The rating is the last question, so its save is the one carrying isCompleted true; 🙂 is
        // saved as "3".
        assertSave(saves().get(2), "q-rating", "[\"3\"]", true);

        assertTrue(question(activity) instanceof ThankYouView);
        assertEquals("Thanks for telling us!", text(question(activity), R.id.thank_you_screen_text));
        // 1.5 s covers the thank-you view's timer; after it the dialog is gone and the shown flag
        // is free, and the count of three shows the double taps added no save.
        idleFor(1500);
        assertNull(survey(activity));
        assertFalse(Plotline.getInstance().getStudyShown());
        assertEquals(3, saves().size());
    }

    @Test
    public void skipJumpsToTheTargetQuestion() {
        HostActivity activity = startAfterTour();
        Plotline.track("Open Survey");
        settle(() -> survey(activity) != null);

        // "From a friend" skips q-uses and goes to q-rating, the last question.
        tap(question(activity), "From a friend");
        idleFor(500);
        settle(() -> saves().size() == 1);
        assertSave(saves().get(0), "q-source", "[\"friend\"]", false);
        // The rating question follows directly, and q-source was still saved as not completed
        // because the survey went on.
        assertTrue(question(activity) instanceof RatingView);
        assertEquals("How do you like the app?", text(question(activity), R.id.question_text));

        tap(question(activity), "😍");
        idleFor(500);
        settle(() -> saves().size() == 2);
        assertSave(saves().get(1), "q-rating", "[\"4\"]", true);
        assertTrue(question(activity) instanceof ThankYouView);
    }

    @Test
    public void endFinishesTheSurveyAtOnce() {
        HostActivity activity = startAfterTour();
        Plotline.track("Open Survey");
        settle(() -> survey(activity) != null);
        tap(question(activity), "An advert");
        idleFor(500);
        settle(() -> saves().size() == 1);

        // "Nothing yet" ends the survey before q-rating; that answer is the last one.
        tap(question(activity), "Nothing yet");
        tap(question(activity), "Next");
        settle(() -> saves().size() == 2);
        assertSave(saves().get(1), "q-uses", "[\"none\"]", true);
        // An answer that ends the survey still shows the thank-you view before closing.
        assertTrue(question(activity) instanceof ThankYouView);
        idleFor(1500);
        assertNull(survey(activity));
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void redirectForAndroidOpensTheUriAndCloses() {
        HostActivity activity = startAfterTour();
        Plotline.track("Open Survey");
        settle(() -> survey(activity) != null);

        tap(question(activity), "Our website");
        idleFor(500);
        settle(() -> saves().size() == 1);
        // The redirect option's answer is the completing save, and the dialog closes at once
        // without a thank-you view.
        assertSave(saves().get(0), "q-source", "[\"web\"]", true);
        // getNextStartedActivity returns the intent the tap started: here a view intent for the
        // URI given in the data file.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/welcome", opened.getDataString());
        assertNull(survey(activity));
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void closeSavesNothingAndTheStudyCanShowAgain() {
        HostActivity activity = startAfterTour();
        Plotline.track("Open Survey");
        settle(() -> survey(activity) != null);

        // The close button is clicked directly because tap finds views by their shown text.
        question(activity).findViewById(R.id.close_button).performClick();
        idle();
        assertNull(survey(activity));
        assertFalse(Plotline.getInstance().getStudyShown());

        Plotline.track("Open Survey");
        settle(() -> survey(activity) != null);
        assertEquals("How did you hear about us?", text(question(activity), R.id.question_text));
        assertTrue(saves().isEmpty());
    }

    @Test
    public void coloursFromTheConfigAndFromSetColorReachTheSurvey() throws Exception {
        HostActivity activity = startAfterTour();
        // The config's productColors are applied at init (its description #616161, not the default #6B6B6B).
        assertEquals("#616161", ThemeHelper.descriptionColor);
        // Only background and title are given here; the description check below shows the config's
        // value survives this call.
        Plotline.setColor(new JSONObject().put("background", "#102030").put("title", "#405060"));
        Plotline.track("Open Survey");
        settle(() -> survey(activity) != null);

        View dialog = survey(activity).getView().findViewById(R.id.ll_dialog_layout);
        // The dialog layout's background must be a plain ColorDrawable; any other drawable type
        // fails the cast.
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) dialog.getBackground()).getColor());
        TextView title = question(activity).findViewById(R.id.question_text);
        assertEquals(Color.parseColor("#405060"), title.getCurrentTextColor());
        TextView description = question(activity).findViewById(R.id.description_text);
        assertEquals(Color.parseColor("#616161"), description.getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void ratingKeepsEachSmileyAtItsOptionAndAtTenSp() throws Exception {
        // Reads the data file straight from the working directory, without the server, and takes
        // the second study's questions.
        String data = new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), "UTF-8");
        JSONArray questions = new JSONObject(data).getJSONArray("studies").getJSONObject(1)
                .getJSONObject("studyData").getJSONArray("questions");
        // Removing the smiley from the first question's second option checks that such an option
        // shows an empty cell in its own place, so the later smileys do not shift left.
        questions.getJSONObject(0).getJSONArray("options").getJSONObject(1).remove("smiley");
        // Index 0 selects the first question; the listener does nothing because only the layout is
        // checked.
        RatingView rating = new RatingView(RuntimeEnvironment.getApplication(), 0,
                Question.parseQuestions(questions), (type, index, done, answer) -> {}, true);

        ViewGroup row = rating.findViewById(R.id.ll_ratings);
        assertEquals(3, row.getChildCount());
        assertEquals("", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("🙂", ((TextView) row.getChildAt(2)).getText().toString());
        TextView item = (TextView) row.getChildAt(0);
        // At xxhdpi the density is 3, so with the default font scale 10 sp is 30 px; the 0.5 px
        // margin allows for rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                item.getResources().getDisplayMetrics()), item.getTextSize(), 0.5);
    }

    /** The host, initialized, once its user has gone through the buy-button tour to its badge. */
    public HostActivity startAfterTour() {
        HostActivity activity = startInitialized();
        View decor = activity.getWindow().getDecorView();
        // A tour step on screen holds the shown flag a study needs free, and each page search brings the next step, so the user taps through the whole tour first.
        for (String button : new String[] {"Tap Buy to check out", "This is where you buy", "Got it"}) {
            waitFor(() -> find(decor, button) != null);
            tap(decor, button);
        }
        // The badge becoming the active view marks the end of the tour; an empty step queue and a
        // free shown flag are what the study needs before it can appear.
        waitFor(() -> StepRenderer.getInstance().activeViewHandle instanceof BadgeFlowView);
        assertTrue(Plotline.getInstance().getFlowStore().stepQueue.isEmpty());
        assertFalse(Plotline.getInstance().getStudyShown());
        return activity;
    }

    public static SurveyDialogFragment survey(HostActivity activity) {
        SurveyDialogFragment survey =
                (SurveyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Study");
        // A fragment without a view is treated as absent, so callers wait until it is created and
        // see null once it is removed.
        return survey != null && survey.getView() != null ? survey : null;
    }

    /** The one view in the dialog: the current question or the thank-you view. */
    public static View question(HostActivity activity) {
        ViewGroup layout = survey(activity).getView().findViewById(R.id.ll_dialog_layout);
        // Exactly one child is asserted, so a moment where the next view has been added before the
        // old one left fails the test.
        assertEquals(1, layout.getChildCount());
        return layout.getChildAt(0);
    }

    public static String text(View root, int id) {
        // The id must name a TextView inside root; otherwise the cast or the null lookup fails the
        // test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public List<StandInServer.Request> saves() {
        return requests("/sdk/save-response");
    }

    public static void assertSave(StandInServer.Request save, String questionId, String answer, boolean completed) {
        assertEquals("survey-study", save.body.optString("studyId"));
        assertEquals(questionId, save.body.optString("questionId"));
        // The answer is compared as JSON text, so element order and quoting must match, and a save
        // without an answer array throws.
        assertEquals(answer, save.body.optJSONArray("answer").toString());
        assertEquals(completed, save.body.optBoolean("isCompleted"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The extra idle runs work that the tasks run by idleFor posted for now, so callers see
        // its effects at once.
        idle();
    }

    /**
     * Runs what is due on the main looper until the condition holds. Unlike waitFor it does not
     * move the clock on (only animation frames do), so timers such as the thank-you's stay pending.
     */
    public static void settle(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        // Runs what is already due first, so a condition met by pending main-thread work passes
        // without any sleep.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not met in time");
            }
            try {
                // The sleep lets the SDK's background threads and the server answer between looper
                // passes; only they and tasks already due can make the condition true.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }
}
