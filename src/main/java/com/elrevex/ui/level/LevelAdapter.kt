/*
 * Lists a course's levels as two-line rows. A tap stores a cached level with this level's id and
 * name, keeps the course id from the cache, and then opens the lesson index with level_id.
 */
package com.elreVex.ui.level

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.navigation.Navigation
import com.elreVex.CachedLevel
import com.elreVex.R
import com.elreVex.utils.PreferenceConfig

/** Level rows; choosing one remembers it and opens its lesson index. */
class LevelAdapter(context: Context, levels: ArrayList<Level>, private val preferenceConfig: PreferenceConfig) :
    ArrayAdapter<Level>(context, android.R.layout.simple_list_item_2, android.R.id.text1, levels) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val level = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1)!!.text = level.name
        // A null description shows an empty second line.
        view.findViewById<TextView>(android.R.id.text2)!!.text = level.description
        // The course id comes from the cache, not from the level; if nothing is cached, it is
        // stored as null.
        view.setOnClickListener {
            // The lesson index reads the cached level before its argument.
            preferenceConfig.saveCachedLevel(CachedLevel(level.id, level.name, null, null, preferenceConfig.cachedLevel?.courseId))
            val bundle = Bundle()
            bundle.putString("level_id", level.id)
            Navigation.findNavController(it).navigate(R.id.action_nav_level_index_to_nav_lesson_index, bundle)
        }
        return view
    }
}
