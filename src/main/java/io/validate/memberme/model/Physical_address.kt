/*
 * Immutable postal address with two address lines, city, postal code and numeric country id.
 */
package io.validate.memberme.model

data class Physical_address(
    val address2: String,
    val city: String,
    val address1: String,
    val postal_code: String,
    val country_id: Int
)
