/*
 * Generic response wrapper carrying metadata, typed data, message and error strings.
 */
package io.validate.memberme.model

data class WSResponse<T>(
	val _metadata: Metadata,
	val data: T,
	val message: Any,
	val errors: List<String>
)
