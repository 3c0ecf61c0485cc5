/*
 * Feeds a RecyclerView with timestamp provider rows, each showing a name and URL from a private
 * list. The providers setter replaces that list wholesale, and deleteItem shrinks it one row at a
 * time. Row taps go to onClickListener, and getItem maps an adapter position back to its model,
 * for example for a swipe handler.
 */
package com.belvovio.ddna.timestamp.ui.settings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R

class TimestampProviderAdapter : RecyclerView.Adapter<TimestampProviderAdapter.TimestampProviderViewHolder>() {

    var onClickListener: ((TimestampProviderModel) -> Unit)? = null

    /**
     * Writing copies the given list into items and redraws every row; a null or empty value clears
     * the adapter to zero rows.
     */
    var providers: List<TimestampProviderModel>? = null
        set(value) {
            items.clear()
            if (!value.isNullOrEmpty()) items.addAll(value)
            notifyDataSetChanged()
        }
    private val items = mutableListOf<TimestampProviderModel>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimestampProviderViewHolder {
        return TimestampProviderViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.timestamp_provider_list_item, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: TimestampProviderViewHolder, position: Int) {

        val model = items[position]
        holder.name.text = model.name
        holder.url.text = model.url

        // The listener is read at bind time, so rows bound before onClickListener is set get no
        // click handler until they are bound again.
        onClickListener?.let { listener ->
            holder.itemView.setOnClickListener { _ ->
                listener.invoke(model)
            }
        }
    }

    fun getItem(position: Int): TimestampProviderModel {
        return items[position]
    }

    /**
     * Removes only from the adapter's own list; a position outside 0 until itemCount throws
     * IndexOutOfBoundsException.
     */
    fun deleteItem(position: Int) {
        items.removeAt(position)

        notifyItemRemoved(position)
    }

    class TimestampProviderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textViewProviderName)
        val url: TextView = view.findViewById(R.id.textViewProviderUrl)
    }
}
