/*
 * Covers the browsing and account screens in MainActivity's navigation graph, each against a local
 * API server started before and stopped after every test. Most tests open a destination through
 * openMain, wait for its container and follow a click to the next destination, checking the
 * arguments it receives. Failure paths stop the API server, sometimes with an HTML-serving server
 * from TestSupport in its place. They then check the failure text, the toast or the button being
 * enabled again. One test walks through almost every destination twice, first with a valid token
 * and then with a refused one, leaving each before its answers arrive.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.nextStarted;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.text;
import static com.elreVex.TestSupport.waitFor;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elreVex.utils.PreferenceConfig;
import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Course, level and lesson indexes, certificate, FAQ, feedback, impersonate, coming soon and privacy. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void courseIndexListsTheCoursesAndOpensTheChosenCoursesLevels() {
        // A null argument bundle opens the course index as a top-level screen.
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_course_index, null);
        waitUntilVisible(main, R.id.course_index_container);
        ListView courses = main.findViewById(R.id.course_index_container);
        assertEquals(2, courses.getAdapter().getCount());

        // The second course row opens the level index for that course, which shows the course name
        // and its single level.
        courses.getChildAt(1).performClick();
        assertEquals(R.id.nav_level_index, navController(main).getCurrentDestination().getId());
        waitUntilVisible(main, R.id.level_index_container);
        assertEquals("Business Chinese", text(main, R.id.level_index_name_text));
        assertEquals(1, ((ListView) main.findViewById(R.id.level_index_container)).getAdapter().getCount());
    }

    @Test
    public void levelIndexWithoutArgumentShowsTheStoredCourseAndOpensALevelsLessons() {
        // The test starts on privacy, a screen showing a fixed resource text, so the level index
        // can then be reached with only a stored level.
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_privacy, null);
        // The cached level's last field, c1, names the course the level index shows when no
        // argument gives one.
        new PreferenceConfig(main).saveCachedLevel(new CachedLevel("lv1", "Level 1", null, null, "c1"));
        navController(main).navigate(R.id.nav_level_index);
        waitUntilVisible(main, R.id.level_index_container);
        assertEquals("Chinese for Beginners", text(main, R.id.level_index_name_text));

        ListView levels = main.findViewById(R.id.level_index_container);
        // Row 0 is Level 1. Row 1, clicked next, opens a lesson index that starts with the Food
        // chapter header followed by lesson 4.
        assertEquals("Level 1", ((TextView) levels.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        levels.getChildAt(1).performClick();
        assertEquals(R.id.nav_lesson_index, navController(main).getCurrentDestination().getId());
        waitUntilVisible(main, R.id.lesson_index_container);
        LinearLayout lessons = main.findViewById(R.id.lesson_index_container);
        assertEquals("Food", ((TextView) lessons.getChildAt(0)).getText().toString());
        assertEquals("4. At the restaurant", ((TextView) lessons.getChildAt(1)).getText().toString());
    }

    @Test
    public void lessonIndexOpensLearnWithTheLessonAndItsVideo() {
        Bundle args = new Bundle();
        // The level key is a literal here, not a string resource like the other argument keys.
        args.putString("level_id", "lv1");
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_lesson_index, args);
        waitUntilVisible(main, R.id.lesson_index_container);
        LinearLayout lessons = main.findViewById(R.id.lesson_index_container);
        // Greetings, 1. Hello, 2. Thank you, Numbers, 3. One to ten
        assertEquals(5, lessons.getChildCount());
        // Index 2 is the row 2. Thank you, whose lesson ls2 and video v3 are passed to learn.
        // Chapter headers sit between the lessons, so row indices do not match lesson numbers.
        lessons.getChildAt(2).performClick();

        assertEquals(R.id.nav_learn, navController(main).getCurrentDestination().getId());
        Bundle learnArgs = navController(main).getBackStackEntry(R.id.nav_learn).getArguments();
        assertEquals("ls2", learnArgs.getString(main.getString(R.string.lesson_id_key)));
        assertEquals("v3", learnArgs.getString(main.getString(R.string.video_id_key)));
    }

    @Test
    public void aFailedRequestShowsTheFailureText() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_privacy, null);
        // The server is stopped after the first screen has opened, so the course index's request
        // fails.
        server.stop();
        navController(main).navigate(R.id.nav_course_index);
        // The idle runs the navigation before the failure text is awaited.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor(() -> main.getString(R.string.failed_to_fetch_data).equals(text(main, R.id.course_index_placeholder)));
        assertEquals(main.getString(R.string.failed_to_fetch_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void certificateShowsItsImageAndDownloadsIt() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        // The certificate ID is passed as the string 1 and appears unchanged in the image URL
        // below.
        args.putString(app.getString(R.string.certificate_id), "1");
        args.putString(app.getString(R.string.certificate_name_key), "Level 1");
        MainActivity main = openMain("anna@example.com", "secret1", R.id.certificateFragment, args);
        waitUntilVisible(main, R.id.certificate_container);
        main.findViewById(R.id.certificate_download_btn).performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        String token = new PreferenceConfig(main).getToken();
        // The image flag has no value, and the token follows as a second query parameter.
        assertEquals(app.getString(R.string.dc_api) + "certificates/1?image&token=" + token,
                shadowOf(request).getUri().toString());
    }

    @Test
    public void faqListsQuestionsAndAnswers() throws Exception {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_faq, null);
        waitUntilVisible(main, R.id.faq_list_view);
        ListView faqs = main.findViewById(R.id.faq_list_view);
        assertEquals(2, faqs.getAdapter().getCount());
        // The items are Faq objects, so the answer is read from the model rather than from a row
        // view.
        assertEquals("Yes, under Preferences.", ((Faq) faqs.getAdapter().getItem(1)).getAnswer());

        // a page that is no FAQ JSON shows the failure text
        server.stop();
        HttpServer html = TestSupport.htmlInsteadOfTheApi();
        try {
            // Navigating away and back makes the FAQ screen request its list again, this time from
            // the HTML server.
            navController(main).navigate(R.id.nav_privacy);
            navController(main).navigate(R.id.nav_faq);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            waitFor(() -> main.getString(R.string.failed_to_fetch_data).equals(text(main, R.id.faq_placeholder)));
        } finally {
            // The HTML server is stopped with no delay even when the wait fails, so it never
            // outlives the test.
            html.stop(0);
        }
    }

    @Test
    public void feedbackRefusesAnEmptySubjectAndSendsAFilledForm() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_feedback, null);
        // With both inputs empty, the subject check is what refuses the form.
        main.findViewById(R.id.feedback_submit_btn).performClick();
        assertEquals(main.getString(R.string.subject_cannot_be_blank), ShadowToast.getTextOfLatestToast());

        EditText subject = main.findViewById(R.id.feedback_subject_input);
        subject.setText("Audio");
        ((EditText) main.findViewById(R.id.feedback_description_input)).setText("The audio  of lesson 2\nis quiet.");
        main.findViewById(R.id.feedback_submit_btn).performClick();
        // The subject input being cleared marks a completed send.
        waitFor(() -> subject.getText().length() == 0);
        assertEquals(main.getString(R.string.thanks_for_getting_in_touch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void impersonateStoresTheNewTokenAndReopensSignIn() throws Exception {
        // Impersonation is done from the admin account, whose token is kept for the comparison
        // below.
        MainActivity main = openMain("admin@example.com", "admin2", R.id.nav_impersonate, null);
        PreferenceConfig prefs = new PreferenceConfig(main);
        String adminToken = prefs.getToken();
        ((EditText) main.findViewById(R.id.impersonate_email_input)).setText("anna@example.com");
        main.findViewById(R.id.btn_impersonate_user).performClick();

        // A successful impersonation replaces the stored token and starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNotEquals(adminToken, prefs.getToken());
        assertEquals("Now logged in as anna@example.com.", ShadowToast.getTextOfLatestToast());

        // an answer that is no sign-in JSON gives the button back
        server.stop();
        HttpServer html = TestSupport.htmlInsteadOfTheApi();
        try {
            main.findViewById(R.id.btn_impersonate_user).performClick();
            // The button is disabled as soon as the request starts and is given back once the
            // unparseable answer has been handled.
            assertFalse(main.findViewById(R.id.btn_impersonate_user).isEnabled());
            waitFor(() -> main.findViewById(R.id.btn_impersonate_user).isEnabled());
        } finally {
            html.stop(0);
        }
    }

    /** Each screen is left at once, forward with a valid session, back with a refused one. */
    @Test
    public void answersThatArriveAfterTheScreenIsLeftCrashNothing() throws Exception {
        MainActivity main = openMain("admin@example.com", "admin2", R.id.nav_privacy, null);
        // LinkedHashMap keeps insertion order, so the screens are visited in the order listed, and
        // a null value opens a screen without arguments.
        Map<Integer, Bundle> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_course_index, null);
        screens.put(R.id.nav_level_index, null);
        screens.put(R.id.nav_lesson_index, args("level_id", "lv1"));
        screens.put(R.id.nav_learn, args(main.getString(R.string.lesson_id_key), "ls1", main.getString(R.string.video_id_key), "v1"));
        screens.put(R.id.certificateFragment, args(main.getString(R.string.certificate_id), "1"));
        screens.put(R.id.videoPlayerFragment, args(main.getString(R.string.video_id), "v1"));
        screens.put(R.id.quizFragment, args(main.getString(R.string.type_id), "ls1", main.getString(R.string.quiz_type), "lesson"));
        screens.put(R.id.nav_faq, null);
        screens.put(R.id.nav_blog, null);
        screens.put(R.id.blogPostFragment, args(main.getString(R.string.post_slug_key), "tones-made-easy"));
        screens.put(R.id.nav_flashcard, null);
        // The dictionary detail screen takes an int ID, which args cannot build, so its bundle is
        // filled separately.
        screens.put(R.id.dictionaryDetailFragment, new Bundle());
        screens.get(R.id.dictionaryDetailFragment).putInt("id", 1);
        screens.put(R.id.nav_dashboard, null);
        screens.put(R.id.nav_subscription, null);
        // The first pass uses the admin's valid token. The second stores refused as the token,
        // which per the method's comment sends each screen back.
        for (boolean refused : new boolean[]{false, true}) {
            if (refused) new PreferenceConfig(main).setToken("refused");
            // The level is stored again on each pass, so the level index has a course to load
            // without arguments.
            new PreferenceConfig(main).saveCachedLevel(new CachedLevel("lv1", "Level 1", null, null, "c1"));
            for (Map.Entry<Integer, Bundle> screen : screens.entrySet()) {
                // Screens that request on opening get no action. The calls below pass actions for
                // screens that only send a request on user input.
                TestSupport.leaveBeforeTheAnswers(main, refused, screen.getKey(), screen.getValue(), null);
            }
            TestSupport.leaveBeforeTheAnswers(main, refused, R.id.nav_feedback, null, () -> {
                ((EditText) main.findViewById(R.id.feedback_subject_input)).setText("Audio");
                ((EditText) main.findViewById(R.id.feedback_description_input)).setText("Too quiet.");
                main.findViewById(R.id.feedback_submit_btn).performClick();
            });
            TestSupport.leaveBeforeTheAnswers(main, refused, R.id.nav_dictionary, null, () -> {
                ((EditText) main.findViewById(R.id.dictionary_search_text_input)).setText("你");
                main.findViewById(R.id.dictionary_search_button).performClick();
            });
            TestSupport.leaveBeforeTheAnswers(main, refused, R.id.nav_downloaded_videos, null,
                    () -> main.findViewById(R.id.downloaded_video_check_internet).performClick());
            TestSupport.leaveBeforeTheAnswers(main, refused, R.id.nav_preferences, null, () -> {
                ((EditText) main.findViewById(R.id.profile_edit_first_name_input)).setText("Adam");
                main.findViewById(R.id.edit_profile_update_name_btn).performClick();
                // All three password fields get the current password, so the new password equals
                // the old one.
                for (int id : new int[]{R.id.profile_current_password_input, R.id.profile_edit_password_input, R.id.profile_edit_password_confirmation_input}) {
                    ((EditText) main.findViewById(id)).setText("admin2");
                }
                main.findViewById(R.id.edit_profile_update_password_btn).performClick();
            });
            TestSupport.leaveBeforeTheAnswers(main, refused, R.id.nav_impersonate, null, () -> {
                ((EditText) main.findViewById(R.id.impersonate_email_input)).setText("anna@example.com");
                main.findViewById(R.id.btn_impersonate_user).performClick();
            });
        }
    }

    /**
     * Reads the varargs as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException
     * when the last key is read.
     */
    private static Bundle args(String... keysAndValues) {
        Bundle args = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) args.putString(keysAndValues[i], keysAndValues[i + 1]);
        return args;
    }

    @Test
    public void comingSoonAndPrivacyOpenFromTheDrawer() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_coming_soon, null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the drawer menu handled the item.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_privacy, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_privacy, navController(main).getCurrentDestination().getId());
        // The privacy destination's root view is a single TextView holding the privacy text
        // resource.
        TextView page = (TextView) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView();
        assertEquals(main.getString(R.string.privacy_text), page.getText().toString());
    }
}
