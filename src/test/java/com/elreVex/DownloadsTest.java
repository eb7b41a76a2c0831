/*
 * Drives the app's DownloadManager wrapper, which queues a request with the system download
 * service and stores the video row in the offline database. complete plays the system service's
 * part: it writes the file at the path DownloadStorage gives (or skips that), sends the completion
 * broadcast, and drains the main looper. stored reads the row back, which must be marked
 * downloaded only when the broadcast's id matches a queued download and the file exists. The
 * finished download is then checked in MainActivity's list and OfflineActivity's list. Last, the
 * offline screen's internet check returns to login with the stored flag back online.
 */
package com.elreVex;

import static com.elreVex.TestSupport.nextStarted;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.navigation.Navigation;

import com.elreVex.db.DatabaseProvider;
import com.elreVex.db.Video;
import com.elreVex.utils.DownloadStorage;
import com.elreVex.utils.PreferenceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;
import kotlinx.serialization.json.Json;

/** Video downloads into the offline database and the downloaded-videos screen of both shells. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        TestSupport.signIn("anna@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Parses VideoInfo from JSON with the nonstrict parser. The id is filled into the title and
     * into the video URL on the local server; the remaining fields are the same for every video.
     */
    private static VideoInfo video(String id) {
        return Json.Default.getNonstrict().parse(VideoInfo.Companion.serializer(), "{\"id\": \"" + id + "\", "
                + "\"title\": \"Video " + id + "\", \"videoUrl\": \"http://127.0.0.1:8089/dc/videos/" + id + ".mp4\", "
                + "\"lessonId\": \"ls1\", \"lessonTitle\": \"Hello\", \"lessonNumber\": \"1\", \"chapterId\": \"ch1\", "
                + "\"chapterTitle\": \"Greetings\", \"levelId\": \"lv1\", \"levelTitle\": \"Level 1\", \"courseId\": \"c1\", "
                + "\"courseTitle\": \"Chinese for Beginners\", \"ordering\": 1, \"duration\": 95}");
    }

    /** The system download service finishing: the file written (or not), then its broadcast. */
    private void complete(long downloadId, String videoId, boolean writeFile) throws Exception {
        if (writeFile) {
            PreferenceConfig prefs = new PreferenceConfig(app);
            // The path depends on the stored storage key, so the same key is read from preferences
            // to write where the app will look.
            try (FileOutputStream out = new FileOutputStream(new DownloadStorage(app).getFilePath(videoId, prefs.getStorageKey()))) {
                // The content is not checked; only the file's presence matters.
                out.write(new byte[]{0, 0, 0, 24});
            }
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // The completion receiver runs on the main looper, so idling makes the database update
        // happen before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video's row in the offline database. */
    private static Video stored(String videoId) {
        return new DatabaseProvider().getDatabase(RuntimeEnvironment.getApplication()).videoDao().getVideo(videoId);
    }

    @Test
    public void aCompletedDownloadIsListedInBothShells() throws Exception {
        long downloadId = new com.elreVex.utils.DownloadManager(app).download(video("v10"));
        // The shadow of the system service keeps queued requests by id, which lets the requested
        // URI be read back.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(downloadId);
        assertEquals("http://127.0.0.1:8089/dc/videos/v10.mp4", shadowOf(request).getUri().toString());
        complete(downloadId, "v10", true);
        assertTrue(stored("v10").isDownloaded());

        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_downloaded_videos, null);
        waitUntilVisible(main, R.id.download_manager_list_container);
        ListView list = main.findViewById(R.id.download_manager_list_container);
        assertEquals("Video v10", ((Video) list.getAdapter().getItem(0)).getTitle());

        // The stored flag is cleared before OfflineActivity is built; the same database row must
        // appear in its list.
        new PreferenceConfig(app).setOnline(false);
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        Navigation.findNavController(offline, R.id.offline_nav_host_fragment).navigate(R.id.offline_nav_downloaded_videos);
        waitUntilVisible(offline, R.id.download_manager_list_container);
        assertEquals(1, ((ListView) offline.findViewById(R.id.download_manager_list_container)).getAdapter().getCount());

        // back online from the offline screen
        offline.findViewById(R.id.downloaded_video_check_internet).performClick();
        // With the server still up, the check-internet button starts LoginActivity and sets the
        // stored flag back to online.
        assertEquals(LoginActivity.class.getName(), nextStarted(offline).getComponent().getClassName());
        assertTrue(new PreferenceConfig(app).isOnline());
    }

    @Test
    public void anUnknownCompletionIsIgnoredAndOneWithoutItsFileIsNotMarkedReady() throws Exception {
        long downloadId = new com.elreVex.utils.DownloadManager(app).download(video("v11"));
        // An id 100 past the real one matches no queued download, so even with the file present
        // the row stays not downloaded.
        complete(downloadId + 100, "v11", true);
        assertFalse(stored("v11").isDownloaded());

        // Deletes the file written above, so the real completion that follows finds none.
        new File(new DownloadStorage(app).getDirectory(), "v11.mp4").delete();
        complete(downloadId, "v11", false);
        assertFalse(stored("v11").isDownloaded());
    }
}
