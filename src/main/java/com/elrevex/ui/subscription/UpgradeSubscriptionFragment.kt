/*
 * Shows the upgrade-subscription screen and sends its two buttons to other screens through
 * navigation actions. onCreate turns off the action bar's up arrow and builds the preference
 * store. onViewCreated sets the title and registers the fragment as the click listener for both
 * buttons. onClick then picks a navigation action from the clicked view's id, and the back
 * button's target depends on whether the stored preferences report a logged-in user.
 */
package com.elreVex.ui.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.utils.PreferenceConfig

class UpgradeSubscriptionFragment : Fragment(), View.OnClickListener {
    /**
     * Assigned in onCreate and read in onClick, so a click relies on onCreate having run first.
     */
    private lateinit var preferenceConfig: PreferenceConfig
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_upgrade_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (context as AppCompatActivity).supportActionBar?.setTitle(getString(R.string.upgrade_subscription))
        requireView().findViewById<Button>(ViewIds.upgrade_subscription_btn)!!.setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.upgrade_subscription_back_btn)!!.setOnClickListener(this)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // Context is present once the fragment is attached; if it were null the !! would throw
        // here.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!
    }

    override fun onClick(v: View?) {
        // The clicked view sits inside the nav host's hierarchy, so findNavController walks up
        // from it to find the controller.
        val navController = Navigation.findNavController(v!!)
        // Left unassigned here: each matched branch sets it and every other id returns early, so
        // navigate always receives a value.
        val destination: Int?
        when (v.id) {
            R.id.upgrade_subscription_btn -> destination = R.id.action_upgradeSubscriptionFragment_to_nav_subscription
            R.id.upgrade_subscription_back_btn -> {
                // Back leads to one of two dashboard actions, chosen by the stored login flag.
                destination = if (preferenceConfig.isLoggedIn) {
                    R.id.action_upgradeSubscriptionFragment_to_nav_dashboard
                } else {
                    R.id.action_upgradeSubscriptionFragment2_to_dashboardFragment
                }
            }
            else -> return
        }

        navController.navigate(destination)
    }

}
