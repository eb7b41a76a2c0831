/*
 * Shows the user's dashboard: profile stats, two bar charts, achievement icons and subscription
 * details. When the user is logged in, it fetches the profile from "profile/<id>" and the
 * subscription from "frontend/current-subscription". Once the profile has arrived, it also fetches
 * "achievements". OkHttp callbacks parse each reply with kotlinx serialization off the main
 * thread, then post view changes through activity.runOnUiThread, checking that the view still
 * exists. The profile callback fills achievementIds before it starts the achievements request, so
 * AchievementsCallback can tell earned icons from unearned ones. When the user is logged out, only
 * the user data stored in PreferenceConfig is shown.
 */
package com.elreVex.ui.dashboard

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elreVex.R
import com.elreVex.CurrentSubscriptionResponse
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.flexbox.FlexboxLayout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DashboardFragment : Fragment(), View.OnClickListener {
    /**
     * Set true in onViewCreated and false in onPause. AchievementsCallback reads it to decide
     * whether to add icons to the achievements container and make that container visible.
     */
    private var resumed: Boolean = false
    /**
     * Assigned in onCreate, before onViewCreated or any load method reads it. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var preferenceConfig: PreferenceConfig
    /**
     * Filled from the stored user in onViewCreated and read only when loadProfile builds its
     * endpoint.
     */
    private var profileId: Int? = null
    /**
     * Also read by the nested AchievementsCallback through its fragment reference, which Kotlin
     * allows for private members of the outer class.
     */
    private val logTag = "DASHBOARD";
    /**
     * Ids of the achievements the user has earned. The profile callback writes it on the OkHttp
     * thread before calling loadAchievements. The icons later compare each achievement id against
     * it to pick orange or gray. It stays empty until a profile reply has been parsed.
     */
    private var achievementIds: List<Int>  = emptyList()

    /**
     * Show profile data.
     */
    private fun showProfile(data: ProfileData) {
        // Runs on the UI thread with a live view, because requireView throws IllegalStateException
        // otherwise. Each lookup is forced with !!, so every id used here must exist in the
        // inflated layout.
        requireView().findViewById<TextView>(R.id.dashboard_username_text)!!.text = data.user.username
        // The join time is shown as relative text, for example "3 days ago", not as the raw
        // timestamp.
        val joinedAtDate = formatTimestamp(data.user.joinedAt)
        requireView().findViewById<TextView>(R.id.dashboard_joined_at_text)!!.text =
            getString(R.string.joined_at, joinedAtDate)

        // Website and hometown are changed only when present. When they are null, their views keep
        // the text and visibility the layout gives them.
        if (data.user.website != null) {
            requireView().findViewById<TextView>(R.id.dashboard_website_text)!!.text =
                data.user.website
            requireView().findViewById<TextView>(R.id.dashboard_website_text)!!.visibility =
                View.VISIBLE
        }

        if (data.user.hometown != null) {
            requireView().findViewById<TextView>(R.id.dashboard_hometown_text)!!.text =
                data.user.hometown
            requireView().findViewById<TextView>(R.id.dashboard_hometown_text)!!.visibility =
                View.VISIBLE
        }

        // Each count is passed as a format argument to its string resource, so the wording around
        // the number lives in the resources.
        requireView().findViewById<TextView>(R.id.dashboard_videos_completed_text)!!.text =
            getString(R.string.stats_videos, data.videosCompleted)
        requireView().findViewById<TextView>(R.id.dashboard_total_flashcards_text)!!.text =
            getString(R.string.stats_flashcards, data.totalFlashcards)
        requireView().findViewById<TextView>(R.id.dashboard_lessons_completed_text)!!.text =
            getString(R.string.stats_lessons, data.lessonsCompleted)
        requireView().findViewById<TextView>(R.id.dashboard_total_experience_text)!!.text =
            getString(R.string.stats_experience, data.totalExperience)

        // Glide loads the avatar asynchronously and crops it to a circle, showing the round
        // launcher icon until the image arrives. Glide.with(this) ties the request to this
        // fragment's lifecycle.
        Glide.with(this).load(data.user.avatar)
            .apply(RequestOptions.circleCropTransform())
            .placeholder(R.mipmap.ic_launcher_round)
            .into(requireView().findViewById<ImageView>(R.id.dashboard_avatar)!!)
    }

    /**
     * Draws one bar per value of the first dataset. Bar i sits at x = i, and ChartLabelFormatter
     * uses that same i as an index into labels. For example, values [2, 0, 5] with labels [a, b,
     * c] give bars of 2, 0 and 5 above a, b and c.
     */
    private fun renderChart(chart: BarChart, data: ChartData) {
        val entries = ArrayList<BarEntry>()

        var cnt = 0

        val labels = data.labels

        // Only datasets[0] is read, so the list must hold at least one dataset or the index
        // throws.
        for (yvals in data.datasets[0].values) {
            // Heights are truncated toward zero before drawing, so 2.9 becomes a bar of height 2.
            entries.add(BarEntry(cnt.toFloat(), yvals.toInt().toFloat()))
            cnt += 1
        }

        // This label is never drawn, because the legend is disabled further down.
        val chartSet = BarDataSet(entries, "Videos Completed")
        chartSet.setColor(resources.getColor(R.color.dc_colorPrimary))

        val barData = BarData(chartSet)
        // Bars are 0.9 x-units wide, so neighbours one unit apart have a 0.1 gap. setFitBars pads
        // the x range by half a bar, so the first and last bars are not clipped.
        barData.setBarWidth(0.9f)
        chart.data = barData

        chart.setFitBars(true)

        val xAxis: XAxis = chart.xAxis
        // The axis label text comes from labels, looked up by each x position.
        xAxis.setValueFormatter(ChartLabelFormatter(labels))
        val yAxisFormatter = ChartIntegerFormatter()
        // The formatter is applied to the numbers drawn above the bars: zero bars get no number,
        // and other bars get whole numbers.
        chart.data.setValueFormatter(yAxisFormatter)

        val legend = chart.legend
        legend.setEnabled(false)

        chart.setScaleEnabled(false)

        val descr = chart.description
        descr.setEnabled(false)

        val yAxisRight = chart.axisRight
        // Both y axes start at zero so bars grow from the baseline. Granularity 1 keeps axis steps
        // on whole numbers, matching the truncated heights.
        yAxisRight.setAxisMinimum(0.0f)

        val yAxisLeft = chart.axisLeft
        yAxisLeft.setAxisMinimum(0.0f)

        yAxisRight.setGranularity(1f)
        chart.axisRight.setDrawGridLines(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.axisLeft.setGranularity(1f)
        chart.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)

        // Forces a redraw so the new data and settings appear at once.
        chart.invalidate()
    }

    /**
     * Turns a UTC timestamp string into text relative to now. Past times read as "... ago" and
     * future times, such as a subscription end, read as "in ...".
     */
    private fun formatTimestamp(timestamp: String): CharSequence {
        // The timestamp must match this exact pattern, milliseconds included. Any other shape
        // makes parse() throw ParseException. The 'Z' is matched as a literal character, so the
        // time is read in UTC.
        val date = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.getDefault()
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(timestamp)
        // DateFormat.parse(String) either returns a Date or throws, so the !! only narrows the
        // type.
        val prevTimestamp = date!!.time
        // The current time is taken here, so the result is relative to the moment of the call.
        val nowTimestamp = Calendar.getInstance()

        // now turn this date into a relative duration string
        return DateUtils.getRelativeTimeSpanString(
            prevTimestamp,
            nowTimestamp.timeInMillis,
            DateUtils.MINUTE_IN_MILLIS
        )
    }

    /**
     * Called from the profile callback on the OkHttp thread, after achievementIds is set. If the
     * fragment is detached, context is null and no request is made.
     */
    private fun loadAchievements() {
        Log.d(logTag, "achievements")
        context?.let {
            ApiClient(it)
                .get("achievements")
                .enqueue(AchievementsCallback(this, "achievements"))
        }
    }

    /**
     * Load profile data for the user when online.
     */
    private fun loadProfile() {
        // If profileId is null, the endpoint ends with the text "null".
        val endpoint = "profile/" + profileId
        Log.d(logTag, endpoint)
        context?.let {
            ApiClient(it)
                .get(endpoint)
                .enqueue(object : Callback {
                    // Runs on an OkHttp background thread, so UI work is posted to the activity.
                    // If the activity is gone, nothing is shown. The placeholder is hidden so the
                    // loading text does not stay up after a failure.
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(logTag, "Error $e")
                        activity?.runOnUiThread {
                            // The reply can arrive after the view is destroyed, and requireView
                            // would then throw.
                            if (view == null) return@runOnUiThread
                            requireView().findViewById<TextView>(R.id.dashboard_placeholder)!!.visibility =
                                View.GONE
                            Toast.makeText(
                                context,
                                getString(R.string.failed_to_fetch_data),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body stream can be consumed only once, so it is read fully into a
                        // string and reused for logging and parsing.
                        val jsonStr = response.body!!.string()
                        Log.d(logTag, "Profile success response: $jsonStr")

                        // Only a status of 200 or below goes on to parsing. A higher code shows
                        // the failure toast and returns, leaving the placeholder visible.
                        if (response.code > 200) {
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return
                        }

                        // Unknown keys are ignored, so extra server fields do not fail parsing.
                        // Missing required fields are shown as a failure.
                        val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                        // A parse failure is wrapped in an IOException and handed to onFailure.
                        // That reuses its hide-placeholder-and-toast path, and the return ends
                        // onResponse there.
                        val profileData = try {
                            json.parse(ProfileResponse.serializer(), jsonStr).data
                        } catch (e: Exception) {
                            return onFailure(call, IOException(e))
                        }

                        Log.d(logTag, "Profile success response: $profileData")

                        // Written before loadAchievements is called, so the achievements callback
                        // sees the ids when it colours the icons.
                        achievementIds = profileData.achievementIds

                        // fetch achievements
                        loadAchievements()

                        // update ui elements needs to happen on ui thread
                        activity?.runOnUiThread {
                            // Charts, profile text and containers are touched only if the view
                            // still exists when this runnable runs.
                            if (view == null) return@runOnUiThread
                            val videoChart =
                                view?.findViewById<BarChart>(R.id.dashboard_video_chart)
                            videoChart?.let {
                                renderChart(videoChart, profileData.videoChart)
                            }


                            val flashcardChart =
                                view?.findViewById<BarChart>(R.id.dashboard_flashcard_chart)
                            flashcardChart?.let {
                                renderChart(flashcardChart, profileData.flashcardChart)
                            }

                            val usernameText =
                                view?.findViewById<TextView>(R.id.dashboard_username_text)

                            // The username view is used as a check that the online profile views
                            // are in the layout before showProfile forces its lookups.
                            if (usernameText != null) {
                                showProfile(profileData)
                            }

                            val placeholderText =
                                view?.findViewById<TextView>(R.id.dashboard_placeholder)

                            // Hides the loading placeholder and reveals the chart and stats
                            // containers only after the data has been drawn into them.
                            if (placeholderText != null) {
                                placeholderText.visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.dashboard_chart_container)!!.visibility =
                                    View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.dashboard_stats_container)!!.visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                })
        }
    }

    /**
     * Load subscription data for the user when online.
     */
    private fun loadSubscription() {
        // Fetched in parallel with the profile request, with no ordering between their callbacks.
        val endpoint = "frontend/current-subscription"
        Log.d(logTag, endpoint)
        context?.let {
            ApiClient(it)
                .get(endpoint)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(logTag, "Error $e")
                        activity?.runOnUiThread {
                            // Here the check is for the subscription placeholder rather than the
                            // whole view. When that view is gone, neither the hide nor the toast
                            // happens.
                            if (view?.findViewById<TextView>(R.id.dashboard_subscription_placeholder) != null) {
                                requireView().findViewById<TextView>(R.id.dashboard_subscription_placeholder)!!.visibility =
                                    View.GONE
                                Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val jsonStr = response.body!!.string()
                        Log.d(logTag, "Subscription info success response: $jsonStr")

                        // Same status rule as the profile request. For a code above 200, the
                        // subscription placeholder stays visible and only a toast appears.
                        if (response.code > 200) {
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return
                        }

                        val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                        // A reply that does not fit CurrentSubscriptionResponse goes to onFailure
                        // as an IOException, which hides the placeholder and shows the toast.
                        val subscriptionData = try {
                            json.parse(CurrentSubscriptionResponse.serializer(), jsonStr).data
                        } catch (e: Exception) {
                            return onFailure(call, IOException(e))
                        }

                        // A null subscription means the user has none. The UI branch below depends
                        // on that.
                        val subscriptionDetails = subscriptionData.subscription

                        // save subscription details
                        preferenceConfig.saveSubscription(subscriptionDetails)

                        Log.d(logTag, "Subscription info success response: $subscriptionData")

                        activity?.runOnUiThread {
                            // The details container doubles as the check that the subscription
                            // views exist.
                            if (view?.findViewById<LinearLayout>(R.id.dashboard_subscription_details_container) != null) {
                                // With no subscription, both the details and the cancel button are
                                // hidden. With one, the "no subscription" text is hidden, the
                                // subscribe button is relabelled as update, and the plan fields
                                // are filled.
                                if (subscriptionDetails == null) {
                                    // no subscription so hide subs info
                                    requireView().findViewById<LinearLayout>(R.id.dashboard_subscription_details_container)!!.visibility =
                                        View.GONE
                                    requireView().findViewById<Button>(R.id.dashboard_cancel_subscription_button)!!.visibility =
                                        View.GONE
                                } else {
                                    // display subs info
                                    requireView().findViewById<TextView>(R.id.dashboard_no_subscription_text)!!.visibility =
                                        View.GONE
                                    requireView().findViewById<Button>(R.id.dashboard_subscribe_button)!!.text =
                                        getString(R.string.update)

                                    requireView().findViewById<TextView>(R.id.dashboard_subscription_plan_name)!!.text =
                                        getString(
                                            R.string.subscription_detail_plan_name,
                                            subscriptionDetails.planName
                                        )
                                    requireView().findViewById<TextView>(R.id.dashboard_subscription_tier)!!.text =
                                        getString(
                                            R.string.subscription_detail_plan_title,
                                            subscriptionDetails.tier
                                        )
                                    requireView().findViewById<TextView>(R.id.dashboard_subscription_created_at)!!.text =
                                        getString(
                                            R.string.subscription_detail_created_at,
                                            formatTimestamp(subscriptionDetails.createdAt)
                                        )
                                    // The end time is formatted relatively, so a future end reads
                                    // like "in 12 days".
                                    requireView().findViewById<TextView>(R.id.dashboard_subscription_next_payment)!!.text =
                                        getString(
                                            R.string.subscription_detail_ends_at,
                                            formatTimestamp(subscriptionDetails.endsAt)
                                        )
                                }

                                // hide placeholder and show subs
                                requireView().findViewById<TextView>(R.id.dashboard_subscription_placeholder)!!.visibility =
                                    View.GONE
                                requireView().findViewById<LinearLayout>(R.id.dashboard_subscription_info_container)!!.visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                })
        }
    }

    /**
     * Show profile data stored in the preference config.
     * No fetching back-end data, and no charts either.
     */
    private fun showOfflineProfile() {
        // Reads only local preferences, so this works without a network.
        val subscription = preferenceConfig.user
        // Without a stored user, the offline texts keep their layout defaults, but the
        // placeholders are still hidden and the offline container is still shown.
        if (subscription != null) {
            val joinedAtDate = formatTimestamp(subscription.joinedAt)
            requireView().findViewById<TextView>(R.id.dashboard_offline_joined_at_text)!!.text =
                getString(R.string.joined_at, joinedAtDate)

            requireView().findViewById<TextView>(R.id.dashboard_offline_username_text)!!.text =
                subscription.username
            requireView().findViewById<TextView>(R.id.dashboard_offline_hometown_text)!!.text =
                subscription.hometown
            requireView().findViewById<TextView>(R.id.dashboard_offline_website_text)!!.text =
                subscription.website
        }

        // Both loading placeholders are hidden and only the offline container is shown. The online
        // chart, stats and subscription containers are not touched.
        requireView().findViewById<TextView>(R.id.dashboard_subscription_placeholder)!!.visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.dashboard_placeholder)!!.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.dashboard_offline_container)!!.visibility =
            View.VISIBLE
    }

    /**
     * Set resumed false, for async callback to know.
     */
    override fun onPause() {
        super.onPause()
        // After this, a pending AchievementsCallback builds its icons but does not add them or
        // show the container.
        resumed = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
            R.layout.fragment_dashboard, container,
            false
        )
    }

    /**
     * Render page after the view has been created.
     * Check if resume, for async callbacks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id comes from the stored user. If nothing is stored, string concatenation
        // puts the text "null" into the profile endpoint.
        profileId = preferenceConfig.user?.id
        // guard for async requests
        resumed = true;
        (activity as AppCompatActivity).supportActionBar?.setTitle(getString(R.string.dashboard))
        // Logged-in users get the network-backed dashboard; everyone else gets the stored profile
        // only.
        if (preferenceConfig.isLoggedIn) {
            // register onClicks for subscription buttons
            requireView().findViewById<Button>(R.id.dashboard_subscribe_button)!!
                .setOnClickListener(this)
            requireView().findViewById<Button>(R.id.dashboard_cancel_subscription_button)!!
                .setOnClickListener(this)
            loadProfile()
            loadSubscription()
        } else {
            showOfflineProfile()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before onViewCreated reads it. context!! relies on the fragment already being
        // attached when onCreate runs.
        preferenceConfig = PreferenceConfig(context!!)
        super.onCreate(savedInstanceState);
    }

    /**
     * Handle clicks to navigate to subscription page.
     */
    override fun onClick(view: View) {
        // Both subscription buttons go to the same subscription destination. Clicks from any other
        // view do nothing.
        val navController = Navigation.findNavController(view)
        when (view.id) {
            R.id.dashboard_cancel_subscription_button,
            R.id.dashboard_subscribe_button -> {
                navController.navigate(R.id.action_nav_dashboard_to_nav_subscription)
            }
        }
    }

    /**
     * Maps an x value to its label by truncating it to an index: 2.0 gives labels[2], and 1.5
     * gives labels[1]. Indexes come from the bar positions set in renderChart.
     */
    class ChartLabelFormatter(
        private val labels: List<String>,
    ) : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return labels[value.toInt()]
        }
    }

    /**
     * Turns bar values into whole-number text: 3.0 gives "3", 2.6 gives "2", and 0 or below gives
     * an empty string, so zero bars show no number.
     */
    class ChartIntegerFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            val floatVal = value.toInt()
            return if (floatVal > 0) {
                floatVal.toString()
            } else {
                ""
            }
        }
    }

    /**
     * A nested, not inner, class, so it reaches the fragment only through the reference it is
     * given. That reference lets it read logTag, achievementIds and resumed, and it keeps the
     * fragment reachable until the request finishes.
     */
    class AchievementsCallback(
        private val fragment: DashboardFragment,
        endpoint: String,
    ) : Callback {

        /**
         * The toast appears only if the fragment still has a view when the runnable runs.
         */
        override fun onFailure(call: Call, e: IOException) {
            Log.e(fragment.logTag, "Error $e")
            fragment.activity?.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                Toast.makeText(
                    fragment.context,
                    fragment.getString(R.string.failed_to_fetch_data),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            val jsonStr = response.body!!.string()
            Log.d(fragment.logTag, "Achievements success response: $jsonStr")

            // Status handling matches the other requests: any code above 200 shows the toast and
            // builds no icons.
            if (response.code > 200) {
                fragment.activity?.runOnUiThread {
                    if (fragment.view == null) return@runOnUiThread
                    Toast.makeText(
                        fragment.context,
                        fragment.getString(R.string.failed_to_fetch_data),
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }

            val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
            // A reply that does not fit AchievementsResponse becomes an IOException and takes the
            // onFailure path.
            val achievements = try {
                json.parse(AchievementsResponse.serializer(), jsonStr).data
            } catch (e: Exception) {
                return onFailure(call, IOException(e))
            }

            Log.d(fragment.logTag, "Achievements success response: $achievements")

            fragment.activity?.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                // create layout fields dynamically for each achievement
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                params.setMargins(10, 10, 10, 10)

                for (achievement in achievements) {
                    val imageView = ImageView(fragment.context)
                    imageView.layoutParams = params
                    imageView.setPadding(32, 32, 32, 32)
                    // Resource names cannot contain hyphens, so "gold-star" becomes "gold_star"
                    // before the drawable lookup. getIdentifier returns 0 when no drawable has
                    // that name.
                    val iconName = achievement.iconName.replace("-", "_")
                    val resId = fragment.resources.getIdentifier(
                        iconName,
                        "drawable",
                        fragment.activity?.packageName
                    )
                    imageView.setImageResource(resId)

                    // Tapping an icon shows the achievement's title and description in a short
                    // toast.
                    imageView.setOnClickListener{
                        Toast.makeText(
                            fragment.context,
                            fragment.getString(R.string.achievement_info_toast, achievement.title, achievement.description),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // Earned achievements, whose id appears in achievementIds, get an orange
                    // background; all others get gray.
                    imageView.setBackgroundColor(if(fragment.achievementIds.contains(achievement.id)) fragment.resources.getColor(R.color.orange) else fragment.resources.getColor(R.color.gray))

                    // Checked for each icon, so after onPause the icons are built but none is
                    // added.
                    if (fragment.resumed) {
                        fragment.requireView().findViewById<FlexboxLayout>(R.id.dashboard_achievements_container)!!
                            .addView(imageView)
                    }
                }

                // show achievements
                if (fragment.resumed) {
                    // The container is revealed only while resumed, matching the icons added
                    // above.
                    fragment.requireView().findViewById<FlexboxLayout>(R.id.dashboard_achievements_container)!!.visibility =
                        View.VISIBLE
                }
            }
        }

    }
}
