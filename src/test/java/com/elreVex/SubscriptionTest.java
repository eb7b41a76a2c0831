/*
 * Checks the subscription screen and the upgrade screen inside MainActivity, signing in as
 * accounts whose stored plans differ. One account holds a current in-app plan, one bought on the
 * web, one bought through the other app store, and one has no plan. Plan prices and purchases come
 * from the BillingClient the tests use, whose static deliverPurchase pushes a purchase into the
 * open screen as if the store had reported it. Each test gets a fresh local API server, and
 * purchases are recorded through it, so stopping the server makes those posts fail.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.elreVex.ui.subscription.SubscriptionPlan;
import com.elreVex.utils.PreferenceConfig;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** The subscription screen with the billing stand-in, and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private ApiServer server;
    /**
     * Used both to read the expected strings and to open PreferenceConfig on the same preferences
     * the app writes.
     */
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
     * Opens the subscription destination and waits until its container is shown, which the tests
     * take as the plans having loaded.
     */
    private static MainActivity plans(String email, String password) {
        MainActivity main = openMain(email, password, R.id.nav_subscription, null);
        waitUntilVisible(main, R.id.subscription_container);
        return main;
    }

    @Test
    public void plansArePricedByTheStoreAndACurrentAndroidPlanCanBeChanged() {
        MainActivity main = plans("anna@example.com", "secret1");
        Spinner spinner = main.findViewById(R.id.subscription_select_plan_spinner);
        // Three plans are offered; the title pairs each plan's name with the price the billing
        // client reports for it.
        assertEquals(3, spinner.getCount());
        assertEquals("Premium yearly – 999.99 SEK", text(main, R.id.subscription_plan_title));
        assertTrue(text(main, R.id.subscription_plan_description).contains("• Offline videos"));
        assertEquals(app.getString(R.string.update_subscription), text(main, R.id.subscription_buy_button));
        // This account already holds Premium yearly, so the button offers an update rather than a
        // purchase.
        assertEquals("Your plan: Premium yearly", text(main, R.id.current_subscription_text));

        // Cancel does not end the plan here; it opens the store's subscription page for this
        // package and the current plan's product id.
        main.findViewById(R.id.subscription_cancel_button).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("http://play.google.com/store/account/subscriptions?package=com.elreVex&sku=premium_yearly", store.getDataString());

        // unpaid: the flow ends cancelled and the button is usable again
        spinner.setSelection(0);
        // Running the looper lets the spinner's selection listener update the title before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Basic monthly – 49.99 SEK", text(main, R.id.subscription_plan_title));
        // This plan's billing flow is never paid for, so it ends cancelled; after idling, the buy
        // button must be usable again.
        main.findViewById(R.id.subscription_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.subscription_buy_button).isEnabled());
    }

    @Test
    public void aWebOrAppStoreSubscriptionSaysWhereToChangeIt() {
        MainActivity web = openMain("admin@example.com", "admin2", R.id.nav_subscription, null);
        // Waits on the prefix because the placeholder is filled only once the account's
        // subscription is known, then checks the full sentence with the web address in it.
        waitFor(() -> text(web, R.id.subscription_placeholder).startsWith("Your subscription was bought on"));
        assertEquals(app.getString(R.string.visit_web_to_update_subscription, app.getString(R.string.dc_web)),
                text(web, R.id.subscription_placeholder));

        MainActivity ios = openMain("ben@example.com", "basic4", R.id.nav_subscription, null);
        waitFor(() -> app.getString(R.string.visit_app_store_to_update_subscription).equals(text(ios, R.id.subscription_placeholder)));
    }

    @Test
    public void aDeliveredPurchaseIsRecordedAndSignInRestarts() {
        MainActivity main = plans("free@example.com", "free3");
        assertEquals(app.getString(R.string.buy), text(main, R.id.subscription_buy_button));
        // Delivers a premium_monthly purchase with its token as the store would, with no click on
        // the screen.
        BillingClient.deliverPurchase("premium_monthly", "token-1");

        // Recording the purchase restarts sign-in, and by then the stored subscription already
        // carries the new plan and its features.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        PreferenceConfig prefs = new PreferenceConfig(app);
        assertEquals("Premium monthly", prefs.getSubscription().getPlanName());
        assertTrue(prefs.getSubscription().getFeatures().contains("DOWNLOAD_VIDEOS"));
    }

    @Test
    public void afterThreeFailedPostsThePurchaseCanBeEmailed() throws Exception {
        MainActivity main = plans("free@example.com", "free3");
        main.findViewById(R.id.subscription_buy_button).performClick(); // the plan the e-mail names
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the server now makes every post of the purchase fail; after three failures the
        // screen offers a dialog to send it by e-mail.
        server.stop();
        BillingClient.deliverPurchase("premium_monthly", "token-2");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button starts a chooser; the e-mail itself is the intent wrapped in its
        // EXTRA_INTENT, and the body carries the purchase token.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.failed_to_update_subscription_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("token-2"));
    }

    @Test
    public void theUpgradeScreenLeadsToTheSubscriptionOrBackToTheDashboard() {
        MainActivity main = openMain("ben@example.com", "basic4", R.id.upgradeSubscriptionFragment, null);
        // Back from the upgrade screen goes to the dashboard, whatever the previous destination
        // was.
        main.findViewById(R.id.upgrade_subscription_back_btn).performClick();
        assertEquals(R.id.nav_dashboard, navController(main).getCurrentDestination().getId());

        // Navigated to again, since back has left the upgrade screen.
        navController(main).navigate(R.id.upgradeSubscriptionFragment);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.upgrade_subscription_btn).performClick();
        assertEquals(R.id.nav_subscription, navController(main).getCurrentDestination().getId());
        // The account's stored subscription names a platform.
        assertFalse(new PreferenceConfig(app).getSubscription().getPlatform().isEmpty());
    }

    @Test
    public void withoutASubscriptionFlashcardsAndDictionaryLeadToTheUpgradeScreen() {
        // Starts on a destination that is not gated, then opens each gated drawer item; an account
        // without a subscription lands on the upgrade screen every time.
        MainActivity main = openMain("free@example.com", "free3", R.id.nav_coming_soon, null);
        for (int item : new int[]{R.id.nav_flashcard, R.id.nav_dictionary}) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            // Idling lets the menu's navigation settle before the current destination is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.id.upgradeSubscriptionFragment, navController(main).getCurrentDestination().getId());
        }
    }
}
