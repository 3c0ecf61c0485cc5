/*
 * Feeds a RecyclerView with bookmarks and picks one of two row layouts for each item from its
 * favourite flag. Assigning a new sites list refreshes every row. onCreateViewHolder builds the
 * holder that matches getItemViewType, and onBindViewHolder passes the bookmark and the shared
 * listener to that holder's bind. Plain rows show an icon loaded from the web or from app assets.
 * Favourite rows draw a letter icon from the site's host and report open and delete clicks
 * separately through OnItemClickListener.
 */
package com.belvovio.ddna.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.ddna.CrashHandler
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.model.Bookmark
import com.squareup.picasso.Picasso
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class SitesListAdapter(private val clickListener: OnItemClickListener) : RecyclerView.Adapter<SitesListAdapter.AbstractViewHolder>() {

    /**
     * The setter only runs when the property is reassigned, so changes made to the list without
     * reassigning it are not announced to the view.
     */
    var sites: List<Bookmark> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Favourites get type 1 and all other bookmarks get type 0, and this value comes back as
     * viewType in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (sites[position].isFav)
            FAV_SITE_VIEW_TYPE
        else
            DEFAULT_SITE_VIEW_TYPE
    }

    companion object {
        private const val DEFAULT_SITE_VIEW_TYPE = 0
        private const val FAV_SITE_VIEW_TYPE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val holder: AbstractViewHolder
        // Any view type other than the favourite one falls back to the plain row layout.
        if (viewType == FAV_SITE_VIEW_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fav_site_list_item, parent, false)
            holder = FavSitesViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.site_list_item, parent, false)
            holder = SitesViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        val site = sites[position]
        holder.bind(site, clickListener)
    }

    override fun getItemCount(): Int {
        return sites.size
    }

    /**
     * This shared base lets the adapter bind either row kind through the same bind call.
     */
    abstract class AbstractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(site: Bookmark, listener: OnItemClickListener)
    }

    class SitesViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        override fun bind(site: Bookmark, listener: OnItemClickListener) {
            with(itemView) {
                // Picasso loads the icon when it is a valid URL. Anything else is treated as an
                // asset path, and if that asset cannot be opened the image is set to null.
                if (URLUtil.isValidUrl(site.icon))
                    Picasso.get().load(site.icon).into(itemView.findViewById<ImageView>(R.id.siteIcon))
                else
                    itemView.findViewById<ImageView>(R.id.siteIcon).setImageDrawable(getDrawableFromAssets(this.context, site.icon))
                this.findViewById<TextView>(R.id.siteName).text = site.label
                // The whole row is the click target for plain bookmarks.
                setOnClickListener { listener.onItemClick(site, it) }
            }
        }


        /**
         * Removes every "./" from the name and opens the result under "homepage/" in the assets,
         * so "./img/a.png" becomes "homepage/img/a.png". Any IOException is swallowed and the
         * method returns null.
         */
        private fun getDrawableFromAssets(context: Context, fileName: String): Drawable? {
            var drawable: Drawable? = null
            try {
                val url = fileName.replace("./", "")
                context.assets.open("homepage/$url").use { inputStream ->
                    drawable = Drawable.createFromStream(inputStream, null)
                }
            } catch (ex: IOException) {
            }
            return drawable
        }
    }

    class FavSitesViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        override fun bind(site: Bookmark, listener: OnItemClickListener) {
            with(itemView) {
                itemView.findViewById<ImageView>(R.id.siteIcon).setImageBitmap(createFavSiteIcon(site.url))
                this.findViewById<TextView>(R.id.siteName).text = site.label
                // The info area and the delete button report to different callbacks, and the row
                // itself gets no listener.
                findViewById<RelativeLayout>(R.id.containerInfo).setOnClickListener {
                    listener.onItemClick(site, it)
                }
                findViewById<RelativeLayout>(R.id.deleteBtn).setOnClickListener {
                    listener.onDeleteClick(site, it)
                }
            }
        }

        private fun createFavSiteIcon(url:String): Bitmap {
            var host = ""
            var firstChar = ""

            try {
                val url = URL(url)
                host = url.host

                //get the first char of domain

                try {
                    val pattern = Regex("^www.*?\\.")
                    firstChar = pattern.replaceFirst(host, "").take(1)
                } catch (e: MalformedURLException) {
                    firstChar = host
                    CrashHandler.logException(e)
                    e.printStackTrace()
                }
            } catch (e: MalformedURLException) {
                CrashHandler.logException(e)
                e.printStackTrace()
            }

            // Draws the letter, which may be empty, in colorAccent into a new bitmap.
            return GraphicUtils.drawTextToBitmap(itemView.context, firstChar, R.color.colorAccent)
        }
    }

    /**
     * Both callbacks receive the bound bookmark and the view that was clicked. Plain rows only
     * ever call onItemClick.
     */
    interface OnItemClickListener {
        fun onItemClick(site: Bookmark, itemView: View)
        fun onDeleteClick(site: Bookmark, itemView: View)
    }
}
