/*
 * Builds the spinner adapters for choosing a timestamp provider or output format, and maps each
 * format string to its user-facing description. Both adapters use the platform's simple spinner
 * layouts, whose rows are single TextViews.
 */
package com.belvovio.ddna.timestamp.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.Constants
import com.belvovio.ddna.timestamp.R

/**
 * Spinner adapters and texts shared by the screens that choose a timestamp format or provider.
 */
object TimestampUIUtility {

    /**
     * The providers shown by name; a provider without a name shows its address.
     */
    @JvmStatic
    fun createTimestampProvidersAdapter(context: Context, providers: List<TimestampProviderModel>): ArrayAdapter<TimestampProviderModel> {
        // toMutableList always makes a new list, so later add or remove calls on the adapter
        // change a list it owns, not the caller's.
        val adapter = object : ArrayAdapter<TimestampProviderModel>(context, android.R.layout.simple_spinner_item, providers.toMutableList()) {
            // Without this override ArrayAdapter would show the model's toString(), so the closed
            // spinner relabels the row itself.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                label(super.getView(position, convertView, parent), getItem(position))

            // The open drop-down rows are built separately and need the same relabelling as
            // getView.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                label(super.getDropDownView(position, convertView, parent), getItem(position))

            // The cast holds because both spinner layouts are plain TextViews. A null item gives
            // an empty row, and a provider whose name is empty shows its url instead.
            private fun label(view: View, provider: TimestampProviderModel?): View {
                (view as TextView).text = provider?.let { if (it.name.isNotEmpty()) it.name else it.url } ?: ""
                return view
            }
        }
        // Drop-down rows take the roomier dropdown layout, while the closed spinner keeps
        // simple_spinner_item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    /**
     * The formats, as the format strings the timestamp task takes.
     */
    @JvmStatic
    fun createTimestampFormatsAdapter(context: Context): ArrayAdapter<String> {
        // The list order sets the positions: TSR at 0, which the spinner shows first, then TSD,
        // M7M and TST.
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, mutableListOf(
            Constants.TIMESTAMP_FORMAT_TSR,
            Constants.TIMESTAMP_FORMAT_TSD,
            Constants.TIMESTAMP_FORMAT_M7M,
            Constants.TIMESTAMP_FORMAT_TST))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    /**
     * Any string other than the four format constants yields an empty description rather than an
     * error.
     */
    @JvmStatic
    fun getTimestampFormatDescription(context: Context, format: String): String {
        return when (format) {
            Constants.TIMESTAMP_FORMAT_TSR -> context.getString(R.string.timestamp_format_tsr)
            Constants.TIMESTAMP_FORMAT_TSD -> context.getString(R.string.timestamp_format_tsd)
            Constants.TIMESTAMP_FORMAT_M7M -> context.getString(R.string.timestamp_format_m7m)
            Constants.TIMESTAMP_FORMAT_TST -> context.getString(R.string.timestamp_format_tst)
            else -> ""
        }
    }
}
