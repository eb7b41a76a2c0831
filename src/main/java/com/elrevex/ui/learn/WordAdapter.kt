/*
 * Shows each word over a line of its pinyin and translation; a tap does nothing.
 */
package com.elreVex.ui.learn

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elreVex.Word

/** Vocabulary rows: the word over its pronunciation and translation. */
class WordAdapter(context: Context, words: ArrayList<Word>) :
    ArrayAdapter<Word>(context, android.R.layout.simple_list_item_2, android.R.id.text1, words) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val word = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1)!!.text = word.word
        // Null parts are dropped before joining: pinyin null and translation "cat" gives "cat",
        // and both null give an empty line.
        view.findViewById<TextView>(android.R.id.text2)!!.text = listOfNotNull(word.pinyin, word.translation).joinToString(" · ")
        return view
    }
}
