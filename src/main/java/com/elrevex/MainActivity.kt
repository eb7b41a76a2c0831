/*
 * Hosts the app's navigation drawer and Navigation component graph, themed by the stored course.
 * attachBaseContext creates the PreferenceConfig that onCreate then reads for the course theme,
 * the last lesson shown in the drawer menu, and the user and subscription shown in the drawer
 * header. Drawer items either navigate through the NavController or, for logout and course
 * switching, clear stored data and restart the task on another activity. Back presses are first
 * offered to the visible fragment when it implements BackHandler.
 */
package com.elreVex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elreVex.utils.BackHandler
import com.elreVex.utils.PreferenceConfig
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity() {

    /**
     * Built in onCreate from the top-level destination set and the drawer. onSupportNavigateUp
     * reads it, so up navigation depends on onCreate having run.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var preferenceConfig: PreferenceConfig
    private val logTag = "MAIN"

    /**
     * attachBaseContext runs before onCreate, so preferenceConfig is ready there, and every
     * resource lookup in this activity goes through the context returned by wrapContext.
     */
    override fun attachBaseContext(newBase: Context) {
        preferenceConfig = PreferenceConfig(newBase)
        super.attachBaseContext(
            preferenceConfig.wrapContext(newBase))
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController =
            findNavController(R.id.nav_host_fragment)
        // On a destination listed in appBarConfiguration this opens the drawer; elsewhere it pops
        // to the previous destination. The default up handling runs only when neither applies.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        Log.d(logTag, "Back pressed!")
        // This finds the NavHostFragment itself; the screen shown is the first fragment in its
        // child manager.
        val currentFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        // This stays null when the visible fragment is not a BackHandler. Only an explicit true
        // from onBackPressed stops the default back behaviour.
        var backHandled : Boolean? = null
        // The visible fragment may consume the back press itself
        ((currentFragment as? NavHostFragment)?.childFragmentManager?.fragments?.get(0) as? BackHandler).let {
            Log.d(logTag, it.toString())
            backHandled = it?.onBackPressed()
        }
        if (backHandled == true) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(logTag, "MainActivity booting.")

        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. A stored course other than DS, DC or DD, or no course, keeps the activity's default
        // theme.
        preferenceConfig.getCourse()?.let {
            when (it) {
                "DS" -> setTheme(R.style.DS_ThemeNoActionBar)
                "DC" -> setTheme(R.style.DC_ThemeNoActionBar)
                "DD" -> setTheme(R.style.DD_ThemeNoActionBar)
            }
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)!!
        val navView: NavigationView = findViewById(R.id.nav_view)!!
        val navController = findNavController(R.id.nav_host_fragment)
        // Destinations in this set are top level: the toolbar shows the drawer toggle there
        // instead of an up arrow.
        val navigationIds = setOf(
            R.id.nav_dashboard,
            R.id.nav_learn,
            R.id.nav_flashcard,
            R.id.nav_dictionary,
            R.id.nav_blog,
            R.id.nav_course_index,
            R.id.nav_level_index,
            R.id.nav_lesson_index,
            R.id.nav_downloaded_videos,
            R.id.nav_subscription,
            R.id.nav_preferences,
            R.id.nav_impersonate,
            R.id.nav_faq,
            R.id.nav_feedback,
            R.id.nav_coming_soon,
            R.id.nav_privacy
        )
        appBarConfiguration = AppBarConfiguration(navigationIds, drawerLayout,)
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        // This replaces the item listener installed by setupWithNavController, so it repeats that
        // work: navigate, then close the drawer. Returning false for logout and course switching
        // leaves those items unselected.
        navView.setNavigationItemSelectedListener { menuItem ->
            // Handle own navigation events here
            val isHandled =
                NavigationUI.onNavDestinationSelected(menuItem, navController)
            if (isHandled) {
                val parent = navView.parent
                if (parent is DrawerLayout) {
                    parent.closeDrawer(navView)
                }
            } else {
                // Handle items not in our navigator here
                when (menuItem.itemId) {
                    R.id.nav_logout -> {
                        doLogout()
                    }
                    R.id.nav_switch_course -> {
                        doSwitchCourse()
                    }
                }
            }

            isHandled
        }

        val headerView = navView.getHeaderView(0)
        val avatarImageView = headerView.findViewById<ImageView>(R.id.navAvatar)!!
        val nameTextView = headerView.findViewById<TextView>(R.id.nav_user_name)!!
        val emailTextView = headerView.findViewById<TextView>(R.id.nav_user_email)!!

        // Item 5's submenu needs at least three entries. They are retitled, for example to
        // "Course: " followed by the stored course name.
        preferenceConfig.getLastLesson()?.let {  // Update navigation headings
            val item = navView.menu.getItem(5)
            item.subMenu!!.getItem(0).title = "Course: ${it.courseName}"
            item.subMenu!!.getItem(1).title = "Level: ${it.levelName}"
            item.subMenu!!.getItem(2).title = "Lesson: ${it.lessonName}"
        }


        preferenceConfig.getUser()?.let {
            // Item 8 is made visible only when the stored user's permissions contain
            // IMPERSONATE_USER.
            if (it.permissions.contains("IMPERSONATE_USER")) {
                val impersonateItem = navView.menu.getItem(8)
                impersonateItem.isVisible = true
            }
            if (it.avatarUrl != null && it.avatarUrl != "" ) Glide.with(this)  // Load avatar
                .load(it.avatarUrl)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.mipmap.ic_launcher_round)
                .into(avatarImageView)

            if (it.email != "") {
                emailTextView.text = it.email
            }

            // The name is set only when both parts are non-null and non-empty, so a user with just
            // a first name keeps the layout's text.
            if (it.firstName != null && it.firstName != "" && it.lastName != null && it.lastName != "") {
                nameTextView.text = "${it.firstName} ${it.lastName}"
            }

            // The subscription line is filled only when a user is stored as well. The format
            // string receives the name, then the status.
            preferenceConfig.getSubscription()?.let { subscription ->
                val subNameTextView = headerView.findViewById<TextView>(R.id.nav_subscription_name)!!
                val subStatus = String.format(getString(R.string.subscription_name), subscription.name, subscription.status)
                subNameTextView.text = subStatus
            }
        }

    }


    /**
     * Clears the stored login data and the Facebook session, then opens LoginActivity with the
     * show-login extra set to 1. CLEAR_TASK with NEW_TASK empties the task, so back cannot return
     * here.
     */
    private fun doLogout() {
        Log.d(logTag, "Logging out...")
        preferenceConfig.setLoginData(null)
        LoginManager.getInstance().logOut()
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra(getString(R.string.show_login_screen_key), 1)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Clears the stored course so a new one is chosen in LangSelectActivity. It also ends the
     * Facebook session and resets the task as logout does.
     */
    private fun doSwitchCourse() {
        Log.d(logTag, "Switch course")
        preferenceConfig.setCourse(null)
        LoginManager.getInstance().logOut()
        val intent = Intent(this, LangSelectActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Showing uses toggleSoftInput, which flips the keyboard's state, so passing true while the
     * keyboard is open closes it. Hiding uses the root view's window token, so no particular view
     * needs focus.
     */
    fun toggleKeyboard(visible: Boolean) {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (visible)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        else
            imm.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)
    }


}
