package com.elreVex.ui.learn

import kotlinx.serialization.Serializable

/** Answer of `frontend/lessons/{id}/completed`: the lesson's videos the user has watched. */
@Serializable
data class CompletedVideosResponse(val data: List<String>)
