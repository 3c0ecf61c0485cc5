/*
 * Shows bookmarks as RecyclerView rows, each with an icon, a label and a trailing button. The
 * owner sets the list and the click listener through public fields. Tapping a row reports the
 * bookmark's url. The button reports the whole bookmark only for favourites and is inert
 * otherwise.
 */
package com.belvovio.ddna.view.homegiuffre.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.extensions.bookmarkDrawableIcon
import com.belvovio.ddna.model.Bookmark

class BookmarksListAdapter(private val context: Context) :
    RecyclerView.Adapter<BookmarksListAdapter.BookmarkViewHolder>() {
    /**
     * Assigning this does not notify the RecyclerView, so the caller must trigger a refresh; null
     * counts as zero rows.
     */
    var items: List<Bookmark>? = null
    var onLinkClickListener: OnItemClickListener? = null

    class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootItem: LinearLayout = itemView.findViewById(R.id.rootItem)
        val icon: ImageView = itemView.findViewById(R.id.imageViewIcon)
        val link: TextView = itemView.findViewById(R.id.textViewLink)
        val button: ImageButton = itemView.findViewById(R.id.imageButtonAction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, parent, false)
        return BookmarkViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        // A null list binds nothing, matching the zero count above.
        val item = items?.get(position) ?: return
        holder.icon.setImageDrawable(item.bookmarkDrawableIcon(context))
        holder.link.text = item.label
        // The listener is read at click time, so replacing onLinkClickListener later also affects
        // rows already bound.
        holder.itemView.setOnClickListener {
            onLinkClickListener?.onLinkClick(item.url)
        }
        // Holders are recycled, so the non-favourite branch clears the button listener to stop a
        // reused row from firing a favourite's action.
        if (item.isFav) {
            holder.button.setImageResource(R.drawable.ic_action_more)
            holder.rootItem.setBackgroundColor(Color.parseColor("#EFF5FF"))
            holder.button.setOnClickListener {
                onLinkClickListener?.onActionClick(item)
            }
        } else {
            holder.button.setImageResource(R.drawable.arrow_right)
            holder.button.setOnClickListener(null)
        }
    }

    interface OnItemClickListener {
        fun onLinkClick(url: String)
        fun onActionClick(bookmark: Bookmark)
    }
}
