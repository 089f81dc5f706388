package io.validate.memberme.model.vouchercard

import com.google.gson.annotations.SerializedName
import io.validate.memberme.model.Metadata

/**
 * The list responses of vouchers, stamp cards and rewards; each reader takes its own item fields.
 */
data class VoucherCards(
    @SerializedName("_metadata") val metadata: Metadata,
    val data: List<VoucherCard>,
    val message: Any?
)

data class VoucherCard(
    val coffee_card_image: String?,
    @SerializedName("front_image") val frontImage: String?,
    val image: String?,
    val qr_code: String?,
    val code: String?,
    val reward_expiry_date: String?,
    val name: String?
)
