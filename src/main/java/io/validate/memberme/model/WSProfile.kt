/*
 * Pairs a profile with its API token; profile is module-internal.
 */
package io.validate.memberme.model

data class WSProfile(internal val profile: Profile, val api_token: String)
