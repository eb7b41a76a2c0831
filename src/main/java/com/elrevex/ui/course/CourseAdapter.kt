/*
 * Shows courses in the platform two-line row, name above description. A tap first replaces the
 * cached level with one that holds only this course's id, then opens the level index with the same
 * id as course_id.
 */
package com.elreVex.ui.course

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

/** Course rows; choosing one remembers it and opens its level index. */
class CourseAdapter(context: Context, courses: List<CourseItem>, private val preferenceConfig: PreferenceConfig) :
    ArrayAdapter<CourseItem>(context, android.R.layout.simple_list_item_2, android.R.id.text1, courses) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super.getView inflates or reuses the row and writes toString() into text1, which the
        // next step overwrites with the name.
        val view = super.getView(position, convertView, parent)
        val course = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1)!!.text = course.name
        // A null description leaves the second line empty.
        view.findViewById<TextView>(android.R.id.text2)!!.text = course.description
        // The whole cached entry is replaced, so no level or lesson left over from another course
        // remains.
        view.setOnClickListener {
            // The level index reads the cached course before its argument.
            preferenceConfig.saveCachedLevel(CachedLevel(null, null, null, null, course.id))
            val bundle = Bundle()
            bundle.putString("course_id", course.id)
            Navigation.findNavController(it).navigate(R.id.action_nav_course_index_to_nav_level_index, bundle)
        }
        return view
    }
}
