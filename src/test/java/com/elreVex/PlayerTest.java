/*
 * Exercises the video player fragment inside MainActivity against a local API server that is
 * started and stopped around every test. The play helper opens the player with a video ID and
 * waits for the action bar title. The player helper reaches the live fragment through the
 * navigation host, and choose drives the player's popup menus through Robolectric's popup and
 * looper shadows. Tests check stored preferences and playback parameters, the view moving between
 * the page and a full-screen dialog, the download request with back navigation, and what happens
 * when a video ends. The longest test plays a streamed video to its end by advancing the main
 * looper in steps.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.elreVex.ui.videos.VideoPlayerFragment;
import com.elreVex.utils.PreferenceConfig;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

/** The video player: settings, full screen, download, back and the end of a video. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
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

    private MainActivity play(String videoId) {
        Bundle args = new Bundle();
        args.putString(app.getString(R.string.video_id), videoId);
        MainActivity main = openMain("anna@example.com", "secret1", R.id.videoPlayerFragment, args);
        // An empty ID skips the wait, since no title is expected. Any other ID waits for the title
        // of v1, the only video these tests open.
        waitFor(() -> videoId.isEmpty() || "Saying hello".contentEquals(main.getSupportActionBar().getTitle()));
        return main;
    }

    private static VideoPlayerFragment player(MainActivity main) {
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The navigation host's primary navigation fragment is the destination being shown, here
        // the player.
        return (VideoPlayerFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Picks an entry of the popup menu the button opened. */
    private static void choose(MainActivity main, int button, int position) {
        // The first idle lets the popup opened by the click appear. The second lets the selected
        // item's handler run before the caller checks its effects.
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The most recent popup window recorded by the application shadow is taken to be the menu
        // just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        // performItemClick needs the row view, its position and its ID. A position beyond the
        // laid-out rows gives a null view from getChildAt.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the popup's view tree depth first and returns the first ListView it meets, or null
     * if there is none, in which case choose fails on the next line.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void playsTheVideoWithTheStoredSpeedQualityAndSubtitles() {
        MainActivity main = play("v1");
        PreferenceConfig prefs = new PreferenceConfig(app);
        PlayerView view = main.findViewById(R.id.video_player_instance);
        assertNotNull(view.getPlayer());

        // The sixth speed entry (position 5) is 1.5x: the choice is written to preferences and
        // applied to the live player at once.
        choose(main, R.id.exo_video_speed_btn, 5);
        assertEquals(1.5f, prefs.getVideoSpeed(), 0f);
        assertEquals(1.5f, view.getPlayer().getPlaybackParameters().speed, 0f);

        // The third quality entry stores quality 2 and confirms the change with a toast.
        choose(main, R.id.exo_video_quality_btn, 2);
        assertEquals(2, prefs.getVideoQuality());
        assertEquals(app.getString(R.string.video_quality_updated), ShadowToast.getTextOfLatestToast());

        // Subtitles start enabled, and the toolbar menu item turns the stored flag off.
        assertTrue(prefs.getSubtitlesEnabled());
        shadowOf(main).clickMenuItem(R.id.video_player_subtitle_btn);
        assertFalse(prefs.getSubtitlesEnabled());
    }

    @Test
    public void fullScreenMovesThePlayerIntoADialogAndBack() {
        MainActivity main = play("v1");
        PlayerView view = main.findViewById(R.id.video_player_instance);
        // The same button both enters and leaves full screen.
        main.findViewById(R.id.exo_fullscreen_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // assertSame shows that the existing PlayerView instance is moved into the dialog, not
        // recreated.
        assertSame(view, dialog.findViewById(R.id.video_player_instance));

        main.findViewById(R.id.exo_fullscreen_btn).performClick();
        assertFalse(dialog.isShowing());
        // Leaving full screen puts that same view back inside the main media frame.
        assertSame(view, main.findViewById(R.id.main_media_frame).findViewById(R.id.video_player_instance));
    }

    @Test
    public void downloadsTheVideoAndGoesBackToItsLesson() {
        MainActivity main = play("v1");
        // The download menu item enqueues one request for the video's own URL, which is the first
        // request the shadow records.
        shadowOf(main).clickMenuItem(R.id.video_player_download_btn);
        DownloadManager.Request request =
                shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("http://127.0.0.1:8089/dc/videos/v1.mp4", shadowOf(request).getUri().toString());

        // Back from the player returns to the learn destination for the video's lesson, ls1, with
        // the lesson ID in its arguments.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_learn, navController(main).getCurrentDestination().getId());
        assertEquals("ls1", navController(main).getBackStackEntry(R.id.nav_learn).getArguments()
                .getString(app.getString(R.string.lesson_id_key)));
    }

    @Test
    public void theEndOfAVideoMarksItWatchedAndMovesOnToTheNext() throws Exception {
        MainActivity main = play("v1");
        // goBack is private, so reflection calls it directly and runs the end-of-video handling
        // without playing the stream.
        java.lang.reflect.Method goBack = VideoPlayerFragment.class.getDeclaredMethod("goBack");
        goBack.setAccessible(true);
        goBack.invoke(player(main));

        // Ending v1 moves the stored last lesson on to the next video, v2, and the player then
        // reopens with v2 as its argument.
        waitFor(() -> "v2".equals(new PreferenceConfig(app).getLastLesson().getVideoId()));
        waitFor(() -> navController(main).getCurrentDestination().getId() == R.id.videoPlayerFragment
                && "v2".equals(navController(main).getCurrentBackStackEntry().getArguments().getString(app.getString(R.string.video_id))));
    }

    @Test
    public void aStreamedVideoPlaysWithItsSubtitlesToItsEndAtTheStoredSpeedAndIsMarkedWatched() throws Exception {
        // The speed is stored before the player opens, so it has to be applied when playback
        // starts rather than through the menu.
        new PreferenceConfig(app).setVideoSpeed(1.5f);
        MainActivity main = play("v1");
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) main.findViewById(R.id.video_player_instance)).getPlayer();
        // Maps each playback state to the speed in effect when that state was entered. A state
        // entered twice keeps the later speed.
        Map<Integer, Float> reached = new HashMap<>();
        List<String> cues = new ArrayList<>();
        // Every cue shown is recorded in order, so the test sees exactly the subtitle lines the
        // stream carries.
        player.addTextOutput(shown -> shown.forEach(cue -> cues.add(String.valueOf(cue.text))));
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                reached.put(state, player.getPlaybackParameters().speed);
            }
        });
        // The player's clock is the main looper's: it runs until the end is handled and the server has the watch.
        long deadline = System.currentTimeMillis() + 30_000;
        // The loop ends when the last lesson becomes v2, which happens only after the end has been
        // handled. Each pass advances the main looper, which drives the player's clock, by 250 ms
        // and then sleeps 5 ms so threads such as the HTTP server's can make progress. The
        // assertion fails the test on a player error or after 30 seconds, with the states seen so
        // far as its message.
        while (!"v2".equals(new PreferenceConfig(app).getLastLesson().getVideoId())) {
            assertTrue(reached.toString(), player.getPlayerError() == null && System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
        // The two subtitle cues appear in this order and nothing else is shown.
        assertEquals(Arrays.asList("Saying hello", "你好 (nǐ hǎo): hello, hi"), cues);
        // Both the ready and the ended state saw 1.5x, so the stored speed held from start to
        // finish.
        assertEquals(1.5f, reached.get(Player.STATE_READY), 0f);
        assertEquals(1.5f, reached.get(Player.STATE_ENDED), 0f);
        waitFor(() -> "v2".equals(navController(main).getCurrentBackStackEntry().getArguments().getString(app.getString(R.string.video_id))));
    }

    @Test
    public void anEmptyVideoIdIsRefused() {
        // The ID is put in the arguments as an empty string, so the refusal tested is for an empty
        // value, not a missing key.
        play("");
        assertEquals("No video ID.", ShadowToast.getTextOfLatestToast());
    }
}
