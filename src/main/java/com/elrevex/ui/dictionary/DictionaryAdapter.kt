/*
 * Shows each dictionary hit in a platform two-line row. A tap opens the detail screen and passes
 * the entry's integer id under the key id.
 */
package com.elreVex.ui.dictionary

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.navigation.Navigation
import com.elreVex.DictionaryItem
import com.elreVex.R

/** Search result rows: the entry over its translations; choosing one opens the entry. */
class DictionaryAdapter(context: Context, items: ArrayList<DictionaryItem>) :
    ArrayAdapter<DictionaryItem>(context, android.R.layout.simple_list_item_2, android.R.id.text1, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val item = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1)!!.text = item.text
        // Example: ["hello", "hi"] gives "hello, hi"; an empty list leaves the line blank.
        view.findViewById<TextView>(android.R.id.text2)!!.text = item.translations.joinToString(", ")
        view.setOnClickListener {
            val bundle = Bundle()
            // An Int, unlike the string ids passed to other screens, so the detail screen must
            // read it with getInt.
            bundle.putInt("id", item.id)
            Navigation.findNavController(it).navigate(R.id.dictionaryDetailFragment, bundle)
        }
        return view
    }
}
