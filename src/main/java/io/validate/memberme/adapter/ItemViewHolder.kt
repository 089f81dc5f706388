/*
 * Fills one row's text and icon from an Item, calling findViewById on every bind instead of
 * caching the child views.
 */
package io.validate.memberme.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.validate.memberme.R
import io.validate.memberme.activities.CardsActivityCarosoul

class ItemViewHolder (private val view: View) : RecyclerView.ViewHolder(view) {

    fun bind(item: CardsActivityCarosoul.Item) {
        view.findViewById<TextView>(R.id.list_item_text).text = item.title
        view.findViewById<ImageView>(R.id.list_item_icon).setImageResource(item.icon)
    }
}
