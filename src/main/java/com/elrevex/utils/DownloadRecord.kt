package com.elreVex.utils

import kotlinx.serialization.Serializable

/** A video download handed to the system: its download id, the video's id and the database it belongs in. */
@Serializable
data class DownloadRecord(val downloadId: Long, val id: String, val databaseName: String)
