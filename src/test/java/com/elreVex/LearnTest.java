/*
 * Drives the learn screen end to end under Robolectric against a local API server that is started
 * before each test and stopped after it. Online tests open MainActivity at the learn destination
 * with a lesson and video ID. They wait for the fetched lesson to render, then check its fields,
 * where its buttons navigate and which downloads reach the shadowed DownloadManager. Offline tests
 * sign in and store videos through the app's own download helper, so the lesson lands in the Room
 * database, then switch the stored online flag off and open OfflineActivity instead. The UI fills
 * in asynchronously, so every check that depends on a response sits behind waitFor or
 * waitUntilVisible.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.text;
import static com.elreVex.TestSupport.waitFor;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.elreVex.db.DatabaseProvider;
import com.elreVex.utils.PreferenceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** The learn screen, online from the API and offline from the Room database. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {
    private ApiServer server;
    /**
     * Robolectric's application context, used to resolve the string resources that serve as
     * argument keys and to reach system services and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Started here before each test and stopped in stopServer after it, so no test shares a
        // running server with another.
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the arguments the learn destination reads. The keys come from string resources, so
     * they match the names the screen looks up. Offline tests pass a null video ID, which Bundle
     * keeps as a null entry.
     */
    private Bundle lesson(String lessonId, String videoId) {
        Bundle args = new Bundle();
        args.putString(app.getString(R.string.lesson_id_key), lessonId);
        args.putString(app.getString(R.string.video_id_key), videoId);
        return args;
    }

    @Test
    public void onlineLessonShowsItsDetailsAndOpensItsQuiz() {
        // Lesson ls1 is opened for a user whose subscription covers it; the next test shows
        // another user's plan leading to the upgrade screen instead.
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_learn, lesson("ls1", "v1"));
        waitUntilVisible(main, R.id.study_dictionary_container);
        // The lesson number is awaited on its own after the container is visible, and only then
        // are the other fields read, so the assertions below run against a filled screen.
        waitFor(() -> "1".equals(text(main, R.id.study_lesson_number_text)));
        assertEquals("Hello", text(main, R.id.study_lesson_title_text));
        assertEquals("Saying hello and goodbye.", text(main, R.id.study_lesson_description));
        // ls1 has two dictionary entries, and the grammar container holds one TextView per note,
        // each starting with a bullet.
        assertEquals(2, ((ListView) main.findViewById(R.id.study_dictionary_items_container)).getAdapter().getCount());
        LinearLayout grammar = main.findViewById(R.id.study_grammar_container);
        assertEquals("• 你好 is used at any time of day.", ((TextView) grammar.getChildAt(0)).getText().toString());
        // The quiz button is pressed only after the video list has an adapter, so the whole lesson
        // has finished loading first.
        waitFor(() -> ((ListView) main.findViewById(R.id.study_list_view_container)).getAdapter() != null);

        main.findViewById(R.id.study_lesson_mastery_quiz_btn).performClick();
        // The mastery quiz button navigates at once, with no looper idling, and hands the quiz the
        // lesson's ID together with the quiz type lesson.
        assertEquals(R.id.quizFragment, navController(main).getCurrentDestination().getId());
        Bundle quiz = navController(main).getBackStackEntry(R.id.quizFragment).getArguments();
        assertEquals("ls1", quiz.getString(app.getString(R.string.type_id)));
        assertEquals("lesson", quiz.getString(app.getString(R.string.quiz_type)));
    }

    @Test
    public void aLessonTheSubscriptionDoesNotCoverOpensTheUpgradeScreen() {
        MainActivity main = openMain("ben@example.com", "basic4", R.id.nav_learn, lesson("ls2", "v3"));
        // Nothing on the learn screen is asserted: the test passes only once navigation has
        // replaced learn with the upgrade screen.
        waitFor(() -> navController(main).getCurrentDestination().getId() == R.id.upgradeSubscriptionFragment);
    }

    @Test
    public void playStartsTheShownLessonsVideo() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_learn, lesson("ls3", "v4"));
        // The play button stays disabled until the lesson has loaded, so a click before that point
        // would do nothing.
        waitFor(() -> main.findViewById(R.id.study_play_btn).isEnabled());
        main.findViewById(R.id.study_play_btn).performClick();
        // Idling the main looper lets any work queued by the click finish before the destination
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.videoPlayerFragment, navController(main).getCurrentDestination().getId());
        // The player gets v4, the ID passed to learn, but under the video_id key rather than
        // learn's video_id_key.
        assertEquals("v4", navController(main).getBackStackEntry(R.id.videoPlayerFragment).getArguments()
                .getString(app.getString(R.string.video_id)));
    }

    @Test
    public void downloadsTheVocabularyPdfAndReDownloadsAMissingVideo() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_learn, lesson("ls1", "v1"));
        waitUntilVisible(main, R.id.study_dictionary_container); // the lesson has loaded
        main.findViewById(R.id.download_lesson_pdf_btn).performClick();
        // The shadow records every enqueued request in order, and the indices below rely on it: 0
        // is the PDF, 1 and 2 are the two seeded videos, and 3 and 4 are the re-downloads.
        org.robolectric.shadows.ShadowDownloadManager downloads =
                shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        String token = new PreferenceConfig(app).getToken();
        // The PDF URL is the API base plus the lesson path, with the session token stored at
        // sign-in added as a query parameter.
        assertEquals(app.getString(R.string.dc_api) + "lessons/ls1/pdf?token=" + token,
                shadowOf(downloads.getRequest(0)).getUri().toString());

        // v1 was downloaded once (ready in the database) but its file is gone
        new com.elreVex.utils.DownloadManager(app).download(kotlinx.serialization.json.Json.Default.getNonstrict().parse(
                VideoInfo.Companion.serializer(), "{\"id\": \"v1\", \"title\": \"Saying hello\", \"videoUrl\": \"http://127.0.0.1:8089/dc/videos/v1.mp4\", "
                        + "\"lessonId\": \"ls1\", \"lessonTitle\": \"Hello\", \"chapterId\": \"ch1\", \"chapterTitle\": \"Greetings\", "
                        + "\"levelId\": \"lv1\", \"levelTitle\": \"Level 1\", \"courseId\": \"c1\", \"courseTitle\": \"Chinese\"}"));
        // Marking v1 ready records it as finished, although the shadowed download manager only
        // recorded the request.
        new DatabaseProvider().getDatabase(app).videoDao().markReady("v1");
        // v2's download was started but never finished
        new com.elreVex.utils.DownloadManager(app).download(kotlinx.serialization.json.Json.Default.getNonstrict().parse(
                VideoInfo.Companion.serializer(), "{\"id\": \"v2\", \"title\": \"Saying goodbye\", \"videoUrl\": \"http://127.0.0.1:8089/dc/videos/v2.mp4\", "
                        + "\"lessonId\": \"ls1\", \"lessonTitle\": \"Hello\", \"chapterId\": \"ch1\", \"chapterTitle\": \"Greetings\", "
                        + "\"levelId\": \"lv1\", \"levelTitle\": \"Level 1\", \"courseId\": \"c1\", \"courseTitle\": \"Chinese\"}"));
        // One PDF request plus the two seeded video downloads: 1 + 2 = 3.
        assertEquals(3, downloads.getRequestCount());

        main.findViewById(R.id.study_download_lesson_videos_btn).performClick();
        // The videos button first asks for confirmation, and only the positive button starts the
        // downloads.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both v1 (ready but without its file) and v2 (never finished) are requested again, which
        // takes the count from 3 to 5.
        waitFor(() -> downloads.getRequestCount() == 5);
        // The two new requests are compared as a set, because the test does not fix the order in
        // which the lesson's videos are requested again.
        java.util.Set<String> again = new java.util.HashSet<>();
        for (int i = 3; i < 5; i++) again.add(shadowOf(downloads.getRequest(i)).getUri().toString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("http://127.0.0.1:8089/dc/videos/v1.mp4",
                "http://127.0.0.1:8089/dc/videos/v2.mp4")), again);
    }

    @Test
    public void offlineLessonComesFromTheRoomDatabase() {
        // Only a stored session is needed here, since no MainActivity is opened in this test.
        TestSupport.signIn("anna@example.com", "secret1");
        // This download call is what puts the lesson into the database the offline screen reads,
        // including its number, quiz flag and description.
        new com.elreVex.utils.DownloadManager(app).download(kotlinx.serialization.json.Json.Default.getNonstrict().parse(
                VideoInfo.Companion.serializer(), "{\"id\": \"v20\", \"title\": \"Saying goodbye\", \"videoUrl\": \"http://127.0.0.1:8089/dc/videos/v20.mp4\", "
                        + "\"lessonId\": \"ls20\", \"lessonTitle\": \"Hello\", \"lessonNumber\": \"1\", \"hasQuiz\": true, \"description\": \"Offline copy.\", "
                        + "\"chapterId\": \"ch20\", \"chapterTitle\": \"Greetings\", \"levelId\": \"lv20\", \"levelTitle\": \"Level 1\", "
                        + "\"courseId\": \"c20\", \"courseTitle\": \"Chinese\"}"));
        // The flag is cleared before OfflineActivity is built, so the learn screen takes its
        // offline path from the start.
        new PreferenceConfig(app).setOnline(false);
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // Offline navigation uses its own host and destination IDs, and the video ID is null here.
        Navigation.findNavController(offline, R.id.offline_nav_host_fragment).navigate(R.id.offline_nav_learn, lesson("ls20", null));
        waitUntilVisible(offline, R.id.study_screen_container);

        assertEquals("Hello", text(offline, R.id.study_lesson_title_text));
        assertEquals("Offline copy.", text(offline, R.id.study_lesson_description));
        // The quiz button is visible because the stored lesson has hasQuiz set to true.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.study_lesson_mastery_quiz_btn).getVisibility());
        // The single stored video, v20, must end up as the only entry in the list.
        waitFor(() -> ((ListView) offline.findViewById(R.id.study_list_view_container)).getAdapter() != null
                && ((ListView) offline.findViewById(R.id.study_list_view_container)).getAdapter().getCount() == 1);
        assertNotNull(((VideoItem) ((ListView) offline.findViewById(R.id.study_list_view_container)).getAdapter().getItem(0)).getTitle());
        // Play is enabled offline as well, although no video ID was passed.
        assertTrue(offline.findViewById(R.id.study_play_btn).isEnabled());
    }

    @Test
    public void anOfflineLessonThatWasNeverDownloadedShowsTheFetchFailure() {
        TestSupport.signIn("anna@example.com", "secret1");
        new PreferenceConfig(app).setOnline(false);
        // The controller is kept so the activity can be paused and resumed later in the test.
        org.robolectric.android.controller.ActivityController<OfflineActivity> screen = Robolectric.buildActivity(OfflineActivity.class).setup();
        OfflineActivity offline = screen.get();
        Navigation.findNavController(offline, R.id.offline_nav_host_fragment).navigate(R.id.offline_nav_learn, lesson("ls4", null));
        // Nothing is stored for ls4 yet, so the offline screen shows its placeholder with the
        // failure text instead of the lesson.
        waitUntilVisible(offline, R.id.study_screen_placeholder);
        waitFor(() -> app.getString(R.string.failed_to_fetch_data).equals(text(offline, R.id.study_screen_placeholder)));

        // paused and resumed, the screen still shows the lesson once it is stored
        screen.pause().resume();
        // The video is stored after the resume, while the screen is still open. The title then
        // appears without any new navigation, so the screen picks up lesson data written later.
        new com.elreVex.utils.DownloadManager(app).download(kotlinx.serialization.json.Json.Default.getNonstrict().parse(
                VideoInfo.Companion.serializer(), "{\"id\": \"v5\", \"title\": \"Ordering\", \"videoUrl\": \"http://127.0.0.1:8089/dc/videos/v5.mp4\", \"lessonId\": \"ls4\", \"lessonTitle\": \"At the restaurant\", "
                        + "\"chapterId\": \"ch3\", \"chapterTitle\": \"Food\", \"levelId\": \"lv2\", \"levelTitle\": \"Level 2\", \"courseId\": \"c1\", \"courseTitle\": \"Chinese\"}"));
        waitFor(() -> "At the restaurant".equals(text(offline, R.id.study_lesson_title_text)));
    }
}
