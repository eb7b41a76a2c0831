/*
 * Decodes a profile: required totals, earned achievement ids and two bar charts, along with the
 * list of all achievements those ids refer to. Any missing required field fails the whole decode.
 */
package com.elreVex.ui.dashboard

import kotlinx.serialization.Serializable

/** Answer of `profile/{id}`. */
@Serializable
data class ProfileResponse(val data: ProfileData)

/** The user's public profile, totals, earned achievements and activity charts. */
@Serializable
data class ProfileData(
    val user: ProfileUser,
    val videosCompleted: Int,
    val totalFlashcards: Int,
    val lessonsCompleted: Int,
    val totalExperience: Int,
    val achievementIds: List<Int>,
    val videoChart: ChartData,
    val flashcardChart: ChartData,
)

/**
 * Only username and joinedAt are required; joinedAt stays an unparsed string.
 */
@Serializable
data class ProfileUser(
    val username: String,
    val joinedAt: String,
    val website: String? = null,
    val hometown: String? = null,
    val avatar: String? = null,
)

/** Bars: one label and one value per bar. */
@Serializable
data class ChartData(val labels: List<String>, val datasets: List<ChartDataset>)

/**
 * Nothing here checks that the number of values matches the number of labels.
 */
@Serializable
data class ChartDataset(val values: List<Double>)

/** Answer of `achievements`. */
@Serializable
data class AchievementsResponse(val data: List<Achievement>)

@Serializable
data class Achievement(val id: Int, val iconName: String, val title: String, val description: String)
