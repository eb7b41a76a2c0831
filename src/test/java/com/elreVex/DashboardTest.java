/*
 * Runs the dashboard and preferences screens against a local ApiServer that is started before each
 * test and stopped after it. The default time zone is switched to UTC+14 for each test and
 * restored afterwards. Tests sign in through TestSupport, open MainActivity at a navigation
 * destination, and wait for views that asynchronous requests fill. They then check texts, chart
 * bars, toasts and navigation. The offline test stops the server and clears the stored online flag
 * before building OfflineActivity, which must show only the stored profile.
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
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import apiserver.ApiServer;

/** The dashboard, online and offline, and the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so stopServer can put back the JVM-wide default zone; without it, later tests in the
     * same JVM would run at UTC+14.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Local time 14 hours ahead of UTC means the local date can differ from the UTC date. The
        // chart's today bar and the relative times are therefore checked in the local zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // UTC+14
    }

    @After
    public void stopServer() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    /**
     * Builds the expected text the way the screen renders it: DateUtils against the current time,
     * in minute resolution. The expected string follows the running clock instead of being fixed.
     */
    private static CharSequence relative(String utc) {
        return DateUtils.getRelativeTimeSpanString(Instant.parse(utc).toEpochMilli(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    @Test
    public void theDashboardShowsTheProfileStatsChartsAchievementsAndSubscription() throws Exception {
        TestSupport.signIn("anna@example.com", "secret1");
        // Posts one watch before the screen opens, so the server's completed count and today's bar
        // are both 1. The empty body and the response closed at once mean only the side effect
        // matters.
        new ApiClient(app).post("videos/v1/watch", "").execute().close();
        MainActivity main = TestSupport.openMain("anna@example.com", "secret1", R.id.nav_dashboard, null);
        waitUntilVisible(main, R.id.dashboard_stats_container);
        assertEquals("anna", text(main, R.id.dashboard_username_text));
        assertEquals(app.getString(R.string.joined_at, relative("2026-01-15T10:00:00.000Z")), text(main, R.id.dashboard_joined_at_text));
        assertEquals("https://anna.example.com", text(main, R.id.dashboard_website_text));
        assertEquals("Videos completed: 1", text(main, R.id.dashboard_videos_completed_text));
        // The first data set holds seven daily bars, with the last at index 6 being today in the
        // UTC+14 zone; it carries the single watch posted above.
        List<BarEntry> bars = ((BarChart) main.findViewById(R.id.dashboard_video_chart)).getData().getDataSets().get(0).getValues();
        assertEquals(7, bars.size());
        assertEquals(1f, bars.get(6).getY(), 0f); // today

        waitUntilVisible(main, R.id.dashboard_achievements_container);
        FlexboxLayout achievements = main.findViewById(R.id.dashboard_achievements_container);
        assertEquals(3, achievements.getChildCount());
        // An earned achievement is drawn orange and an unearned one gray; only the first is earned
        // after one watch.
        assertEquals(ContextCompat.getColor(app, R.color.orange), ((ColorDrawable) achievements.getChildAt(0).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.gray), ((ColorDrawable) achievements.getChildAt(1).getBackground()).getColor());
        // Tapping an achievement toasts its title and description.
        achievements.getChildAt(0).performClick();
        assertEquals("First video: Watch your first video.", ShadowToast.getTextOfLatestToast());

        waitUntilVisible(main, R.id.dashboard_subscription_info_container);
        assertEquals("Plan: Premium yearly", text(main, R.id.dashboard_subscription_plan_name));
        assertEquals(app.getString(R.string.subscription_detail_created_at, relative("2026-01-15T10:05:00.000Z")),
                text(main, R.id.dashboard_subscription_created_at));
        // The account already has a plan, so the button reads update; clicking it navigates to the
        // subscription screen.
        assertEquals(app.getString(R.string.update), text(main, R.id.dashboard_subscribe_button));
        main.findViewById(R.id.dashboard_subscribe_button).performClick();
        assertEquals(R.id.nav_subscription, navController(main).getCurrentDestination().getId());
    }

    @Test
    public void offlineTheDashboardShowsTheStoredProfileOnly() {
        TestSupport.signIn("anna@example.com", "secret1");
        // The server is stopped after signIn, so everything shown must come from what was stored
        // locally at sign-in.
        server.stop();
        new PreferenceConfig(app).setOnline(false);
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.dashboard_offline_container).getVisibility());
        assertEquals("anna", ((TextView) offline.findViewById(R.id.dashboard_offline_username_text)).getText().toString());
        assertEquals("Uppsala", ((TextView) offline.findViewById(R.id.dashboard_offline_hometown_text)).getText().toString());
        // Statistics need the server, so their container stays gone offline.
        assertEquals(View.GONE, offline.findViewById(R.id.dashboard_stats_container).getVisibility());
    }

    @Test
    public void preferencesStoreLanguageAndQualityAndUpdateTheName() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_preferences, null);
        PreferenceConfig prefs = new PreferenceConfig(app);
        ((Spinner) main.findViewById(R.id.profile_edit_preferred_language_spinner)).setSelection(2);
        main.findViewById(R.id.edit_profile_update_language_btn).performClick();
        assertEquals(2, prefs.preferredLanguageIndex());
        // wrapContext applies the stored language to a context's configuration; the first locale
        // shows that the choice took effect.
        assertEquals("sv", prefs.wrapContext(app).getResources().getConfiguration().getLocales().get(0).getLanguage());
        ((Spinner) main.findViewById(R.id.profile_edit_preferred_video_quality_spinner)).setSelection(1);
        main.findViewById(R.id.edit_profile_update_video_quality_btn).performClick();
        assertEquals(1, prefs.getVideoQuality());

        EditText first = main.findViewById(R.id.profile_edit_first_name_input);
        assertEquals("Anna", first.getText().toString());
        // A blank first name is refused with a toast before any request, so that assertion needs
        // no wait.
        first.setText("");
        main.findViewById(R.id.edit_profile_update_name_btn).performClick();
        assertEquals("First name cannot be blank.", ShadowToast.getTextOfLatestToast());
        first.setText("Annika");
        main.findViewById(R.id.edit_profile_update_name_btn).performClick();
        // The success toast comes only after the server answers, so this waits instead of
        // asserting at once.
        waitFor(() -> "Profile updated!".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh MainActivity reloads the user; the navigation header shows first and last name,
        // proving the update reached stored state and not just this screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = ((NavigationView) again.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Annika Berg", ((TextView) header.findViewById(R.id.nav_user_name)).getText().toString());
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightCurrentPasswordAndAMatchingNewOne() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_preferences, null);
        EditText current = main.findViewById(R.id.profile_current_password_input);
        EditText password = main.findViewById(R.id.profile_edit_password_input);
        EditText confirmation = main.findViewById(R.id.profile_edit_password_confirmation_input);
        current.setText("secret1");
        password.setText("secret22");
        confirmation.setText("secret23");
        main.findViewById(R.id.edit_profile_update_password_btn).performClick();
        // A mismatched confirmation is caught locally, so the toast is already there without
        // waiting.
        assertEquals("Password do not match.", ShadowToast.getTextOfLatestToast());

        // The new passwords now match but the current one is wrong, so the server refuses and the
        // toast begins with the failure text.
        current.setText("wrong");
        confirmation.setText("secret22");
        main.findViewById(R.id.edit_profile_update_password_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to update password"));

        current.setText("secret1");
        main.findViewById(R.id.edit_profile_update_password_btn).performClick();
        waitFor(() -> "Password updated!".equals(ShadowToast.getTextOfLatestToast()));
        // After success the current-password field is emptied, and signing in with the new
        // password proves the server stored it.
        assertTrue(current.getText().toString().isEmpty());
        TestSupport.signIn("anna@example.com", "secret22");
    }
}
