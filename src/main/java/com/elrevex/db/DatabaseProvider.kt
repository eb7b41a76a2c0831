/*
 * Picks the Room database of the course stored in preferences.
 */
package com.elreVex.db

import android.content.Context
import com.elreVex.utils.PreferenceConfig

/** The offline database of each course: acme_edu_dc, acme_edu_ds or acme_edu_dd. */
class DatabaseProvider {
    /** The database of the stored course. */
    fun getDatabase(context: Context): BaseDatabase = build(context, databaseName(PreferenceConfig(context).course))

    /**
     * Each course has its own singleton; any unknown name falls back to the DC database.
     */
    fun build(context: Context, databaseName: String): BaseDatabase = when (databaseName) {
        "acme_edu_ds" -> DSDatabase.companion.getInstance(context)
        "acme_edu_dd" -> DDDatabase.companion.getInstance(context)
        else -> DCDatabase.companion.getInstance(context)
    }

    companion object {
        /**
         * For example, "DS" gives acme_edu_ds and null gives acme_edu_dc.
         */
        @JvmStatic
        fun databaseName(course: String?) = "acme_edu_" + (course ?: "DC").toLowerCase()
    }
}
