/*
 * Shows a list of icon-and-title rows and reports taps as the row position plus its Item. The list
 * starts empty and is swapped as a whole through setItems.
 */
package io.validate.memberme.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.validate.memberme.R
import io.validate.memberme.activities.CardsActivityCarosoul

class ItemAdapter (val itemClick: (Int, CardsActivityCarosoul.Item) -> Unit) :
    RecyclerView.Adapter<ItemViewHolder>() {

    private var items: List<CardsActivityCarosoul.Item> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.caro_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
        // Position is captured at bind time; setItems forces a full rebind, so listeners stay
        // matched to the current list.
        holder.itemView.setOnClickListener {
            itemClick(position, items[position])
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Swaps the reference rather than copying, then rebinds every visible row.
     */
    fun setItems(newItems: List<CardsActivityCarosoul.Item>) {
        items = newItems
        notifyDataSetChanged()
    }
}
