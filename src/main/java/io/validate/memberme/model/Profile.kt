/*
 * Holds one member's profile as immutable values, including a nested Physical_address.
 */
package io.validate.memberme.model

/**
 * Fields declared Any accept any non-null value, so readers must check or cast the type before
 * use.
 */
data class Profile(
	val id: Int,
	val first_name: String,
	val middle_name: String,
	val last_name: String,
	val contact_no: String,
	val date_of_birth: String,
	val validate_id: Any,
	val email: String,
	val title: String,
	val facebook_id: Any,
	val known_as: Any,
	val gender: String,
	val phone: String,
	val password: String,
	val country_code: String,
	val member_id: String,
	val physical_address_id: Any,
	val postal_address_id: Any,
	val identity: Any,
	val created_at: String,
	val updated_at: String,
	val physical_address: Physical_address
)
