/*
 * Room entity and Gson model of a TVOD product stored in the "tvods" table, with each field bound
 * to a JSON key and the embedded purchase info's columns kept in the same row. Most members are
 * plain data; the logic reads purchaseInfo to build display text. appendExpirationDateTo adds
 * either the remaining rental time or a coloured expired label to a status string, and isExpired
 * checks the purchase expiry against the current time.
 */
package tv.vhx.api.models.tvod

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.Product
import tv.vhx.api.models.PurchaseInfo
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.util.time.ReadableRelativeTimeSpan

@Entity(tableName = "tvods")
class Tvod : Product {
    @SerializedName("created_at") override var createdAt = Date()

    @SerializedName("description") override var description: String? = null

    @PrimaryKey @SerializedName("id") override var id: Long = 0

    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null

    @SerializedName("items_count") override var itemsCount: Int = 0

    @SerializedName("page_url") override var pageUrl: String? = null

    @SerializedName("rental_access_period") var rentalAccessPeriodInSeconds: Long? = null

    @SerializedName("site_id") override var siteId: Long? = null

    @SerializedName("title") override var title: String? = null

    @SerializedName("trailer_video_id") override var trailerVideoId: Long? = null

    @SerializedName("updated_at") override var updatedAt = Date()

    @SerializedName("sku") override var sku = ""

    @Embedded @SerializedName("purchase_info") override var purchaseInfo: PurchaseInfo? = null

    /** A purchase that stays watchable after its expiry date (kept by the expired-purchase cleanup). */
    @ColumnInfo(name = "redemption_guaranteed") @SerializedName("redemption_guaranteed") var redemptionGuaranteed: Boolean = false

    /**
     * Whole days, with any part day dropped: 172800 seconds gives 2, while 129600 seconds (1.5
     * days) gives 1.
     */
    val rentalAccessPeriodInDays: Long? get() = rentalAccessPeriodInSeconds?.run { TimeUnit.SECONDS.toDays(this) }

    /***
     * @desc rentals should have an expiration attached to the end of a purchase/status if available.
     * @param string - String to apply span onto
     * @return SpannableString with color styling if available
     */
    fun appendExpirationDateTo(string: String?): SpannableString {
        // No purchase info, or any purchase type other than rental, skips to the end and returns
        // the input unchanged, with null turned into empty text.
        purchaseInfo?.let { purchaseInfo ->
            if (purchaseInfo.purchaseType == PurchaseInfo.Type.RENTAL) {
                var result = if (string.isNullOrEmpty()) "" else string
                // The separator is added only when there is leading text, so an empty or null
                // input yields just the time text.
                if (result.isNotEmpty()) {
                    result += " • "
                }
                val dateNow = Calendar.getInstance()

                // An expiry date gives the time left until it, for example 10800000 ms when it is
                // three hours away. Without one, the full rental period is used. With neither, the
                // input comes back without a separator.
                val expirationMs = purchaseInfo.expiresAt?.let {
                    it.time - dateNow.time.time
                } ?: rentalAccessPeriodInSeconds?.run {
                    TimeUnit.SECONDS.toMillis(this)
                } ?: return SpannableString(string.orEmpty())

                // Zero or negative time left counts as expired.
                return if (expirationMs > 0) {
                    val appendedString = VHXApplication.context.run {
                        getString(R.string.library_purchases_available_time_text,
                                ReadableRelativeTimeSpan.fromMilliseconds(expirationMs, ReadableRelativeTimeSpan.TimeSpanUnit.HOURS))
                    }
                    SpannableString("$result$appendedString")
                } else {
                    val appendedString = VHXApplication.context.getString(R.string.library_purchases_expired_text)
                    SpannableString("$result$appendedString").apply {
                        // The colour covers only the appended expired text, from the end of the
                        // leading text to the end, so the original status keeps its default
                        // colour.
                        setSpan(ForegroundColorSpan(VHXApplication.getColor(R.color.offline_video_cancel)),
                                result.length, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
        return SpannableString(string.orEmpty())
    }

    val isExpired: Boolean get() {
        // Without purchase info or an expiry date this is false, and an expiry equal to the
        // current instant is not yet expired.
        purchaseInfo?.expiresAt?.let { expiration ->
            return expiration < Date()
        }
        return false
    }
}
