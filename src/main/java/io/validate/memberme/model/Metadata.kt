/*
 * Immutable value holding a single status string.
 */
package io.validate.memberme.model

data class Metadata(
    val status: String
)
