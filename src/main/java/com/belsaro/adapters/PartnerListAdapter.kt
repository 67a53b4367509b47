/*
 * Shows linked partners in a RecyclerView, with a circle-cropped logo, the name, and a status icon
 * and text derived from each partner's status strings and maintenance flag. The caller fills
 * partners or filteredPartners and sets filterQuery to choose which list is counted and bound.
 * Each bind runs in a fixed order: separator and padding, then name, logo and type text, then the
 * status branch, then the maintenance override, then the click listener. Rows are recycled, so
 * every visual state that one branch sets is reset by another branch.
 */
package com.belsaro.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.api.models.LinkedItemsResponse.LinkedItem.LinkedItemConfiguration
import com.belsaro.helpers.buildPartnerImageUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

class PartnerListAdapter(private val onPartnerClicked: (PartnerListAdapter.PartnerItem) -> Unit) :
    RecyclerView.Adapter<PartnerListAdapter.PartnerViewHolder>() {


    /**
     * The full list, which the caller fills or replaces; the adapter only reads it.
     */
    var partners = ArrayList<PartnerItem>()
    var filteredPartners = ArrayList<PartnerItem>()
    /**
     * Any non-null value switches counting and binding to filteredPartners; the text is not read.
     */
    var filterQuery: String? = null

    // While a filter query is set, the filtered list is shown instead of the full one
    override fun getItemCount() = filterQuery?.let { filteredPartners.count() } ?: partners.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerListAdapter.PartnerViewHolder =
        PartnerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.partners_list_cell, parent, false)
        )

    override fun onBindViewHolder(holder: PartnerListAdapter.PartnerViewHolder, position: Int) {
        var partner = partners[position]
        if (filterQuery != null) {
            partner = filteredPartners[position]
        }

        // The same list getItemCount used, scanned whole on each bind to find the last row with a
        // status.
        val partnersList = filterQuery?.let {
            filteredPartners
        } ?: partners

        // A separator is shown below the last partner that has a status, unless it ends the list
        val indexOfLastStatus = partnersList.indexOfLast { it.partnerStatus != "" }

        // With 5 rows where only rows 0 to 2 have a status, row 2 gets the separator; if only row
        // 4 has one, no row does, because 4 equals size - 1.
        if (indexOfLastStatus == position && position < partnersList.size - 1) {
            holder.itemView.run {
                findViewById<View>(R.id.listSeparator).visibility = View.VISIBLE
                // View.setPadding takes pixels, so these gaps do not scale with screen density.
                findViewById<ConstraintLayout>(R.id.partnerLayoutWrapper).setPadding(0, 0, 0, 20)
                findViewById<ConstraintLayout>(R.id.partnerLayout).setPadding(0, 0, 0, 30)
            }
        } else {
            // Clears the separator and padding a recycled row may still carry from being the
            // separator row.
            holder.itemView.run {
                findViewById<View>(R.id.listSeparator).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.partnerLayoutWrapper).setPadding(0, 0, 0, 0)
                findViewById<ConstraintLayout>(R.id.partnerLayout).setPadding(0, 0, 0, 0)
            }
        }

        holder.partnerName.text = partner.partnerName
        // This type text stays only when the else branch below runs; every other branch and the
        // maintenance block overwrite it.
        holder.partnerStatus.text = partner.partnerType.capitalize()
        // The listener hides the logo spinner on both outcomes and returns false, so Glide still
        // sets the image or error on the view.
        Glide.with(holder.partnerLogoImageView)
            .load(buildPartnerImageUrl(partner.partnerId))
            .apply(RequestOptions.circleCropTransform())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    holder.partnerLogoProgressBar.visibility = ProgressBar.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    holder.partnerLogoProgressBar.visibility = ProgressBar.GONE
                    return false
                }
            })
            .into(holder.partnerLogoImageView)

        // Restored on each bind because the else branch makes it invisible and a recycled row may
        // carry that state; likewise the connecting branch's endless rotation is stopped.
        holder.partnerStatusImageView.visibility = View.VISIBLE
        holder.partnerStatusImageView.clearAnimation()
        // Branches are tested in order and the first match wins, e.g. status "done" with error
        // code "authenticating" shows "Error", because that branch comes before the "Connected"
        // one.
        when {
            partner.partnerStatus == "authenticating" || partner.partnerStatus == "pending" ||
                partner.partnerStatus == "submitting_2fa" -> {
                holder.partnerStatusImageView.setBackgroundResource(R.drawable.ic_connecting)
                holder.partnerStatus.text = "Connecting..."
                // Turns half a turn about the icon's centre every 700 ms, repeating until a later
                // bind of this holder calls clearAnimation.
                val animate = RotateAnimation(
                    0F,
                    180F,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    interpolator = LinearInterpolator()
                    repeatCount = Animation.INFINITE
                    duration = 700
                }

                holder.partnerStatusImageView.startAnimation(animate)
            }
            partner.partnerStatus == "awaiting_2fa" -> {
                holder.partnerStatusImageView.setBackgroundResource(R.drawable.ic_action)
                holder.partnerStatus.text = "Need to update"
            }
            partner.partnerStatus == "error" || partner.partnerErrorCode == "authenticating" -> {
                holder.partnerStatusImageView.setBackgroundResource(R.drawable.error)
                holder.partnerStatus.text = "Error"
            }
            partner.partnerStatus == "extracting_data" || partner.partnerStatus == "done" -> {
                holder.partnerStatusImageView.setBackgroundResource(R.drawable.ic_connected)
                holder.partnerStatus.text = "Connected"
            }
            else -> { holder.partnerStatusImageView.visibility = View.INVISIBLE }
        }

        // Runs after the status branch, so its text and icon replace whatever that branch set.
        if (partner.underMaintenance) {
            holder.partnerName.alpha = 0.3F
            holder.partnerStatus.text = "Under maintenance"
            holder.partnerStatusImageView.setBackgroundResource(R.drawable.ic_block_24dp)
        } else {
            // Restores full opacity that a recycled maintenance row may have left at 0.3.
            holder.partnerName.alpha = 1F
        }

        // Only maintenance rows without an account lose their click listener; it is cleared so a
        // recycled row does not keep an old one.
        if (partner.underMaintenance && partner.accountId == null) {
            holder.itemView.setOnClickListener(null)
            return
        }

        // The lambda captures this bind's partner, so the callback receives the row currently
        // shown.
        holder.itemView.run {
            setOnClickListener {
                onPartnerClicked.invoke(partner)
            }
        }
    }

    /**
     * With underMaintenance true, a null accountId is what makes the row unclickable in
     * onBindViewHolder.
     */
    class PartnerItem(
        val accountId: String?,
        val partnerId: String,
        val partnerLogo: String,
        val partnerName: String,
        val partnerStatus: String,
        val partnerErrorCode: String,
        val partnerType: String,
        val partnerConfiguration: LinkedItemConfiguration,
        val underMaintenance: Boolean
    )

    /**
     * Views are found once per holder; a cast throws if an id is missing from partners_list_cell
     * or names another view type.
     */
    class PartnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val partnerLogoImageView =
            itemView.findViewById(R.id.partnerLogoImageView) as AppCompatImageView
        val partnerName = itemView.findViewById(R.id.dataPartnerNameTextView) as AppCompatTextView
        val partnerStatus = itemView.findViewById(R.id.partnerStatusTextView) as AppCompatTextView
        val partnerStatusImageView = itemView.findViewById(R.id.statusImageView) as AppCompatImageView
        val partnerLogoProgressBar = itemView.findViewById(R.id.partnerLogoProgressBar) as ProgressBar
        private val partnerLayout = itemView.findViewById(R.id.partnerLayout) as ConstraintLayout
    }
}
