package com.belvovio.ddna.view.selectcountry.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.BookmarkCountry
import com.squareup.picasso.Picasso
import java.util.Locale

/**
 * Adapter for the country selection list. Every row is inflated from country_list_item and bound
 * by CountriesViewHolder.
 */
class CountryListAdapter(
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<CountryListAdapter.AbstractViewHolder>() {

    abstract class AbstractViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(country: BookmarkCountry, listener: OnItemClickListener)
    }

    interface OnItemClickListener {
        fun onItemClick(country: BookmarkCountry, itemView: View)
    }


    /**
     * Assign a new list to refresh the rows. The setter redraws everything through
     * notifyDataSetChanged, and changing the list's contents in place does not.
     */
    var countries: List<BookmarkCountry> = mutableListOf<BookmarkCountry>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    /**
     * Called when RecyclerView needs a new ViewHolder to represent an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds an inflated country list item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.country_list_item, parent, false)
        // viewType is ignored because there is only one row layout.
        return CountriesViewHolder(v)
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        // position is always below countries.size because getItemCount reports that size.
        holder.bind(countries[position], clickListener)

    }


    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int = countries.size

    class CountriesViewHolder(
        itemView: View
    ) : AbstractViewHolder(itemView) {

        private val view = itemView

        /**
         * Called by RecyclerView.Adapter's onBindViewHolder() method
         * @param country The bookmark country to bind at the view
         * @param listener to set at item click
         */
        override fun bind(
            country: BookmarkCountry,
            listener: OnItemClickListener
        ) {
            // Inside this block, findViewById, context and setOnClickListener all refer to the row
            // view.
            with(view) {
                //Flag Image
                country.flagImage?.let {
                    // Picasso loads the flag only for a valid URL. For a null or invalid value the
                    // ImageView is left as it is.
                    if (URLUtil.isValidUrl(it))
                        Picasso.get()
                            .load(it)
                            .into(findViewById<ImageView>(R.id.countryFlagImage))
                }


                // Labels take priority. The device language code is uppercased, so "it" becomes
                // "IT". Languages other than IT, PT and ES show the English label.
                country.labels?.let {
                    //Loads country name based on the device language
                    when (Locale.getDefault().language.toUpperCase()) {
                        "IT" -> findViewById<TextView>(R.id.countryName).text = it.countryLabelInItalian
                        "PT" -> findViewById<TextView>(R.id.countryName).text = it.countryLabelInPortuguese
                        "ES" -> findViewById<TextView>(R.id.countryName).text = it.countryLabelInEspanol
                        else -> findViewById<TextView>(R.id.countryName).text = it.countryLabelInEnglish
                    }
                } ?: run {
                    // Without labels, the name must match one of these enum names. Any other name
                    // leaves the text as it is.
                    when (country.name) {
                        //When the labels field is null, the text will be set
                        //   based on a list of country names checks
                        ConfigurationManager.COUNTRY.ES.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Spagnolo)
                        }
                        ConfigurationManager.COUNTRY.IT.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Italiano)
                        }
                        ConfigurationManager.COUNTRY.ES_GT.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Es_Guatemala)
                        }
                        ConfigurationManager.COUNTRY.ES_PE.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Es_Peru)
                        }
                        ConfigurationManager.COUNTRY.ES_DO.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Es_Repubblica_Dominicana)
                        }
                        ConfigurationManager.COUNTRY.EN_KY.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.En_Caymans)
                        }
                        ConfigurationManager.COUNTRY.ES_EC.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Es_Ecuador)
                        }
                        ConfigurationManager.COUNTRY.ES_PY.name -> {
                            findViewById<TextView>(R.id.countryName).text = context.getString(R.string.Es_Paraguay)
                        }
                    }
                }

                //When a country is already selected, the "check" icon will appear
                if (PrefUtils.getLanguage("") == country.name)
                    // Both branches set visibility on every bind, so a recycled row never keeps
                    // the previous country's check state.
                    findViewById<ImageView>(R.id.checkedIcon).visibility = View.VISIBLE
                else
                    findViewById<ImageView>(R.id.checkedIcon).visibility = View.GONE

                //The view's click listener is set
                setOnClickListener { view -> listener.onItemClick(country, view) }
            }


        }
    }
}
