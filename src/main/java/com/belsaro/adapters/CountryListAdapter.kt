/*
 * Shows countries in a RecyclerView, with each row giving the name, the dialling code with a "+"
 * in front, and a flag image that Glide loads from a URL built from the country code. Callers fill
 * countries and, to filter, fill filteredCountries and set filterQuery. Both getItemCount and
 * onBindViewHolder pick the list by whether filterQuery is null, so they always agree on which
 * list is shown. Tapping a row passes that row's CountryItem to the constructor callback.
 */
package com.belsaro.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.helpers.buildFlagUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class CountryListAdapter(private val onCountryClicked: (CountryListAdapter.CountryItem) -> Unit) :
    RecyclerView.Adapter<CountryListAdapter.CountryViewHolder>() {

    /**
     * The full list, which the caller fills or replaces; the adapter itself only reads it.
     */
    var countries = ArrayList<CountryItem>()
    var filteredCountries = ArrayList<CountryItem>()
    /**
     * Any non-null value, even an empty one, switches both the count and the binding to
     * filteredCountries; the query text itself is never read here.
     */
    var filterQuery: String? = null

    // While a filter query is set, the filtered list is shown instead of the full one
    override fun getItemCount() = filterQuery?.let { filteredCountries.count() } ?: countries.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder =
        CountryViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.country_list_cell, parent, false)
        )

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        var country = countries[position]
        // Picks the row from the same list that getItemCount counted, e.g. with a query set and 3
        // filtered items, positions 0 to 2 index filteredCountries.
        if (filterQuery != null) {
            country = filteredCountries[position]
        }

        holder.countryName.text = country.countryName
        // A callingCode of 44 is shown as "+44".
        holder.phoneCode.text = "+${country.callingCode}"
        // Glide ties the request to the image view, so rebinding a recycled holder replaces that
        // view's earlier flag request.
        Glide.with(holder.countryFlagImageView)
            .load(buildFlagUrl(country.countryCode))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The spinner is hidden on failure as well as success; returning false leaves
                    // Glide's default handling of the target in place.
                    holder.countryFlagProgressBar.visibility = ProgressBar.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    holder.countryFlagProgressBar.visibility = ProgressBar.GONE
                    return false
                }
            })
            .into(holder.countryFlagImageView)

        // The lambda captures this bind's country, so a recycled row's new listener points at the
        // item it now shows.
        holder.itemView.run {
            setOnClickListener {
                onCountryClicked.invoke(country)
            }
        }
    }

    /**
     * callingCode is an Int, so a leading zero in a dialling code would be lost.
     */
    class CountryItem(
        val countryName: String,
        val countryCode: String,
        val callingCode: Int
    )

    /**
     * Looks up the row's views once per holder so later binds reuse them; a cast throws if an id
     * is missing or names another view type.
     */
    class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countryFlagImageView =
            itemView.findViewById(R.id.countryFlagImageView) as AppCompatImageView
        val countryName = itemView.findViewById(R.id.countryNameTextView) as AppCompatTextView
        val phoneCode = itemView.findViewById(R.id.phoneCodeTextView) as AppCompatTextView
        val countryFlagProgressBar = itemView.findViewById(R.id.countryFlagProgressBar) as ProgressBar
    }
}
