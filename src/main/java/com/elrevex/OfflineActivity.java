/*
 * Offline shell built from a toolbar, a navigation drawer and a nav host fragment driven by the
 * Navigation component. onCreate themes the screen from the stored course before super.onCreate,
 * then wires the drawer and toolbar to the NavController with nine top-level destinations. It also
 * fills the drawer header from the stored user and subscription. The drawer's switch-course item
 * clears the course, logs out of Facebook and returns to LangSelectActivity. Tapping the offline
 * notice pings the server, and a status of 200 or lower marks the app online and restarts
 * LoginActivity. Back presses go first to the displayed fragment when it implements BackHandler.
 */
package com.elreVex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.ActivityKt;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.MenuItemKt;
import androidx.navigation.ui.NavControllerKt;
import androidx.navigation.ui.NavigationViewKt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OfflineActivity extends AppCompatActivity implements View.OnClickListener {

  private final String logTag = "OFFLINE";
  /**
   * Built in onCreate and read by onSupportNavigateUp. Its nine ids are top-level destinations, so
   * they show the drawer icon instead of an up arrow.
   */
  private AppBarConfiguration appBarConfiguration;
  private PreferenceConfig preferenceConfig;
  private HashMap viewCache;

  @Override
  protected void attachBaseContext(Context newBase) {
    // Created before onCreate because onCreate reads getCourse before super.onCreate. It also
    // wraps the base context.
    preferenceConfig = new PreferenceConfig(newBase);
    super.attachBaseContext(preferenceConfig.wrapContext(newBase));
  }

  // Navigates up within the offline navigation graph.
  @Override
  public boolean onSupportNavigateUp() {
    NavController navController = Navigation.findNavController(this, R.id.offline_nav_host_fragment);
    // navigateUp either opens the drawer on a top-level destination or pops the graph. Only when
    // it returns false does the platform handle up.
    return NavControllerKt.navigateUp(navController, appBarConfiguration)
        || super.onSupportNavigateUp();
  }

  @Override
  public void onBackPressed() {
    Log.d(logTag, "Back pressed!");
    Fragment hostFragment = getSupportFragmentManager().findFragmentById(R.id.offline_nav_host_fragment);
    NavHostFragment fm = hostFragment instanceof NavHostFragment ? (NavHostFragment) hostFragment : null;
    FragmentManager childManager;
    List<Fragment> children;
    Fragment current = null;
    // The nav host holds its displayed destination in its child fragment manager, so the first
    // child is taken as the current screen.
    if (fm != null && (childManager = fm.getChildFragmentManager()) != null && (children = childManager.getFragments()) != null) {
      current = children.get(0);
    }
    com.elreVex.utils.BackHandler fragment =
        current instanceof com.elreVex.utils.BackHandler
            ? (com.elreVex.utils.BackHandler) current
            : null;
    Log.d(logTag, String.valueOf(fragment));

    // A visible fragment that handles the back press stops the default behaviour.
    if (fragment != null) {
      // The handler returns a boxed Boolean; requireNonNull rejects null, and true consumes the
      // press.
      if (Objects.requireNonNull(fragment.onBackPressed())) {
        return;
      }
    }

    // Reached when no BackHandler is shown or it returned false, so the default back behaviour
    // applies.
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    // Only the offline notice is routed; it triggers a connectivity check.
    switch (Objects.requireNonNull(v).getId()) {
      case R.id.offline_notice:
        pingServer();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(logTag, "OfflineActivity booting.");

    // NoActionBar themes are used because the layout supplies its own Toolbar, installed below
    // with setSupportActionBar. They must be set before super.onCreate.
    String brand = preferenceConfig.getCourse();
    if (brand != null) {
      switch (brand) {
        case "DS":
          setTheme(R.style.DS_ThemeNoActionBar);
          break;
        case "DD":
          setTheme(R.style.DD_ThemeNoActionBar);
          break;
        case "DC":
          setTheme(R.style.DC_ThemeNoActionBar);
          break;
      }
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offline);
    Toolbar tb = (Toolbar) findViewById(R.id.offline_toolbar);
    setSupportActionBar(tb);

    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.offline_drawer_layout);
    NavigationView navView = (NavigationView) findViewById(R.id.offline_nav_view);

    NavController navController = Navigation.findNavController(this, R.id.offline_nav_host_fragment);
    appBarConfiguration =
        new AppBarConfiguration.Builder(
            R.id.offline_nav_dashboard, R.id.offline_nav_learn, R.id.offline_nav_course_index, R.id.offline_nav_level_index, R.id.offline_nav_lesson_index, R.id.offline_nav_downloaded_videos, R.id.offline_nav_preferences, R.id.offline_nav_coming_soon, R.id.offline_nav_privacy)
            .setDrawerLayout(drawerLayout)
            .setFallbackOnNavigateUpListener(AlwaysFalse.INSTANCE::invokeBoolean)
            .build();
    ActivityKt.setupActionBarWithNavController(this, navController, appBarConfiguration);
    NavigationViewKt.setupWithNavController(navView, navController);
    // This listener replaces the one installed by setupWithNavController, so closing the drawer
    // after a selection is done here by hand.
    navView.setNavigationItemSelectedListener(
            it -> {
              // Returns false for an item the NavController cannot navigate to. Among those, only
              // the switch-course id is acted on, and false is still returned for it.
              boolean handled = MenuItemKt.onNavDestinationSelected(it, navController);

              if (handled) {
                ViewParent parent = navView.getParent();
                if (parent instanceof DrawerLayout) {
                  ((DrawerLayout) parent).closeDrawer(navView);
                }
              } else if (it.getItemId() == R.id.offline_nav_switch_course) {
                switchCourse();
              }

              return handled;
            });
    View header = navView.getHeaderView(0);
    ImageView userAvatar = header.findViewById(R.id.navAvatar);
    TextView userName = header.findViewById(R.id.nav_user_name);
    TextView userEmail = header.findViewById(R.id.nav_user_email);
    // Both values come from PreferenceConfig. With no stored user the header keeps its layout
    // defaults, and the offline notice gets no click listener.
    User user = preferenceConfig.getUser();
    Subscription subscription = preferenceConfig.getSubscription();
    if (user != null) {
      // An avatar is loaded only for a non-null, non-empty URL. It is circle-cropped and shows the
      // round launcher icon until it loads.
      if (user.getAvatarUrl() != null) {
        if (!Objects.equals(user.getAvatarUrl(), "")) {
          ((RequestBuilder) Glide.with(this)
              .load(user.getAvatarUrl())
              .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
              .placeholder(R.mipmap.ic_launcher_round))
              .into(userAvatar);
        }
      }
      // An empty email leaves the header's existing text in place.
      if (!Objects.equals(user.getEmail(), "")) {
        userEmail.setText(user.getEmail());
      }
      userName.setText(user.getName());
      if (subscription != null) {
        TextView userSubscription = header.findViewById(R.id.nav_subscription_name);
        String subscriptionFormat = getString(R.string.subscription_name);
        // The subscription_name format gets the subscription name as its first argument and the
        // status as its second.
        String subscriptionName =
            String.format(subscriptionFormat, subscription.getName(), subscription.getStatus());
        userSubscription.setText(subscriptionName);
      }
      ((TextView) this.findCachedViewById(ViewIds.offline_notice)).setOnClickListener(this);
    }
  }

  /**
   * Clearing the course means LangSelectActivity's saved-course check no longer sends the user
   * straight on to login, so the chooser is shown again.
   */
  private void switchCourse() {
    Log.d(logTag, "Switch course");
    preferenceConfig.setCourse(null);
    com.facebook.login.LoginManager.getInstance().logOut();

    Intent intent1 = new Intent(this, LangSelectActivity.class);
    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent1);
  }

  /**
   * Sends a GET to "ping" asynchronously. Toasts from the callback thread are posted through
   * runOnUiThread.
   */
  private void pingServer() {
    new ApiClient(this)
        .get("ping")
        .enqueue(
            new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                Log.e(logTag, "Error " + e);
                runOnUiThread(
                    () -> Toast.makeText(OfflineActivity.this, getString(R.string.failed_to_connect_to_server), Toast.LENGTH_LONG)
                        .show());
              }

              @Override
              public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody responseBody = response.body();
                // Reading the body consumes it; it is kept only for logging, and a missing body
                // becomes the text "null".
                final String body = String.valueOf(responseBody != null ? responseBody.string() : null);
                Log.d(logTag, "Ping response.");
                Log.d(logTag, body);
                // Any code() value up to 200 counts as reachable. Higher values toast a failure and
                // stay offline.
                if (response.code() <= 200) {
                  runOnUiThread(
                          () -> Toast.makeText(OfflineActivity.this, getString(R.string.successfully_connected_to_server), Toast.LENGTH_LONG)
                                  .show());
                } else {
                  runOnUiThread(
                          () -> Toast.makeText(OfflineActivity.this, getString(R.string.failed_to_connect_to_server), Toast.LENGTH_LONG)
                                  .show());
                  return;
                }

                // Runs on the callback thread and only after a reachable response. Marking the app
                // online comes before LoginActivity restarts in a cleared task.
                preferenceConfig.setOnline(true);

                Intent intent1 = new Intent(OfflineActivity.this, LoginActivity.class);
                intent1.putExtra(getString(R.string.show_login_screen_key), 1);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
              }
            });
  }

  /**
   * Memoizes views in viewCache under the boxed id. A stored null reads as a miss, so that id is
   * looked up again.
   */
  public View findCachedViewById(int viewId) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View childView = (View) this.viewCache.get(viewId);
    if (childView == null) {
      childView = this.findViewById(viewId);
      this.viewCache.put(viewId, childView);
    }
    return childView;
  }
}
