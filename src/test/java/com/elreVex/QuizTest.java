/*
 * Drives the quiz fragment inside MainActivity against a local API server that is restarted for
 * every test. The quiz helper opens the quiz destination with a type and ID and waits for the main
 * container, and choose clicks a choice answer by its text. The lesson quiz for ls1 has three
 * questions in order: a choice question, a typed answer and a sentence built from word tiles.
 * Tests walk through it answering correctly, answering wrongly, skipping and reporting an issue.
 * Finishing and skipping are checked through the destination the nav controller ends on and the
 * toast shown.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.text;
import static com.elreVex.TestSupport.waitFor;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.flexbox.FlexboxLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The quiz screen: its three kinds of questions, finishing, failing, skipping and reporting. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * With a null ID no arguments are put at all and nothing is awaited, since the quiz then shows
     * only its placeholder.
     */
    private MainActivity quiz(String type, String id) {
        Bundle args = new Bundle();
        if (id != null) {
            args.putString(app.getString(R.string.type_id), id);
            args.putString(app.getString(R.string.quiz_type), type);
        }
        MainActivity main = openMain("anna@example.com", "secret1", R.id.quizFragment, args);
        if (id != null) {
            waitUntilVisible(main, R.id.quiz_main_container);
        }
        return main;
    }

    /**
     * Every answer view whose text matches is clicked. An answer with no match clicks nothing, so
     * a wrong label only shows up at a later wait.
     */
    private static void choose(MainActivity main, String answer) {
        LinearLayout answers = main.findViewById(R.id.quiz_choice_answer_container);
        for (int i = 0; i < answers.getChildCount(); i++) {
            if (((TextView) answers.getChildAt(i)).getText().toString().equals(answer)) {
                answers.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void answeringEveryKindOfQuestionFinishesTheLesson() {
        MainActivity main = quiz("lesson", "ls1");
        assertEquals("1 of 3", text(main, R.id.quiz_current_progress));
        assertEquals("What does 你好 mean?", text(main, R.id.quiz_choice_question_text));
        choose(main, "Hello");

        // A correct choice moves on to the typed question with no further click.
        waitUntilVisible(main, R.id.quiz_text_question_container);
        assertEquals("2 of 3", text(main, R.id.quiz_current_progress));
        ((EditText) main.findViewById(R.id.quiz_text_question_input)).setText("zài jiàn");
        main.findViewById(R.id.submit_text_question_btn).performClick();

        waitUntilVisible(main, R.id.quiz_sentence_question_container);
        assertEquals("3 of 3", text(main, R.id.quiz_current_progress));
        FlexboxLayout options = main.findViewById(R.id.quiz_sentence_question_options);
        FlexboxLayout attempt = main.findViewById(R.id.quiz_sentence_question_attempt);
        // Option 1 is placed in the attempt row and then taken back from it, after which the
        // option must be visible again.
        options.getChildAt(1).performClick();
        attempt.getChildAt(0).performClick(); // a placed word goes back
        assertEquals(View.VISIBLE, options.getChildAt(1).getVisibility());
        // Words are found by their text because their positions change, and clicking them in this
        // order builds the expected sentence.
        for (String word : new String[]{"你好", "老师"}) { // the options come shuffled
            for (int i = 0; i < options.getChildCount(); i++) {
                if (word.equals(((TextView) options.getChildAt(i)).getText().toString())) options.getChildAt(i).performClick();
            }
        }
        main.findViewById(R.id.submit_sentence_question_btn).performClick();

        // Finishing a lesson quiz leads to the video player with the lesson completed toast.
        waitFor(() -> navController(main).getCurrentDestination().getId() == R.id.videoPlayerFragment);
        assertEquals(app.getString(R.string.lesson_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooManyMissesOfferARetry() {
        MainActivity main = quiz("lesson", "ls1");
        choose(main, "Hello");
        waitUntilVisible(main, R.id.quiz_text_question_container);
        ((EditText) main.findViewById(R.id.quiz_text_question_input)).setText("ni hao");
        main.findViewById(R.id.submit_text_question_btn).performClick();
        assertEquals("Available answers: zài jiàn, zai jian", text(main, R.id.quiz_text_answers_text));
        assertEquals("Incorrect: 1", text(main, R.id.quiz_incorrect_answers));

        // A single miss already raises the retry dialog for this quiz. Accepting it restarts at
        // question 1 with the miss count back at 0.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1 of 3".equals(text(main, R.id.quiz_current_progress)));
        assertEquals("Incorrect: 0", text(main, R.id.quiz_incorrect_answers));
        waitUntilVisible(main, R.id.quiz_choice_question_container);
    }

    @Test
    public void skippingWarnsAndReturnsToLearnButFinishesAOneQuestionQuiz() {
        MainActivity main = quiz("lesson", "ls1");
        // Skipping the three-question lesson quiz returns to learn and shows a warning toast.
        main.findViewById(R.id.quiz_skip_btn).performClick();
        waitFor(() -> navController(main).getCurrentDestination().getId() == R.id.nav_learn);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.quiz_skipped_warning)));

        Bundle args = new Bundle();
        // A video quiz for v1, which per the test's name has a single question. Skipping it leads
        // to the video player instead of learn.
        args.putString(app.getString(R.string.type_id), "v1");
        args.putString(app.getString(R.string.quiz_type), "video");
        navController(main).navigate(R.id.quizFragment, args);
        waitUntilVisible(main, R.id.quiz_main_container);
        main.findViewById(R.id.quiz_skip_btn).performClick();
        waitFor(() -> navController(main).getCurrentDestination().getId() == R.id.videoPlayerFragment);
    }

    @Test
    public void reportingAnIssueRefusesEmptyTextAndSendsIt() {
        MainActivity main = quiz("lesson", "ls1");
        // The report form stays hidden until the issue button is pressed.
        main.findViewById(R.id.quiz_report_issue_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.quiz_report_container).getVisibility());
        // Submitting while the feedback input is empty is refused with a toast.
        main.findViewById(R.id.quiz_feedback_submit_btn).performClick();
        assertEquals("Feedback cannot be blank.", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.quiz_feedback_input)).setText("The answer is wrong.");
        main.findViewById(R.id.quiz_feedback_submit_btn).performClick();
        // After a successful send the form is hidden again and a thank-you toast is shown.
        waitFor(() -> main.findViewById(R.id.quiz_report_container).getVisibility() == View.GONE);
        assertEquals("Thanks for getting in touch!", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.quiz_report_issue_btn).performClick();
        // Cancel hides the reopened form again.
        main.findViewById(R.id.quiz_report_issue_cancel_btn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.quiz_report_container).getVisibility());
    }

    @Test
    public void aMissingIdStopsBeforeAnyRequest() {
        // Neither a type nor an ID is passed, and the message appears both as placeholder text and
        // as a toast.
        MainActivity main = quiz(null, null);
        assertEquals(app.getString(R.string.missing_quiz_id), text(main, R.id.quiz_placeholder_text));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.missing_quiz_id)));
    }
}
