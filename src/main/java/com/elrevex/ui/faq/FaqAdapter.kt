/*
 * Puts each FAQ's question and answer into the two lines of a platform row; a tap does nothing.
 */
package com.elreVex.ui.faq

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elreVex.Faq

/** FAQ rows: the question over its answer. */
class FaqAdapter(context: Context, faqs: ArrayList<Faq>) :
    ArrayAdapter<Faq>(context, android.R.layout.simple_list_item_2, android.R.id.text1, faqs) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Replaces the toString() text that super.getView put in text1.
        view.findViewById<TextView>(android.R.id.text1)!!.text = getItem(position)!!.question
        view.findViewById<TextView>(android.R.id.text2)!!.text = getItem(position)!!.answer
        return view
    }
}
