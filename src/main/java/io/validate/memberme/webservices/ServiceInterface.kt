/*
 * Declares one POST and two GET requests, one of them with extra headers; each hands its outcome
 * to completionHandler as a response string plus a Boolean result flag.
 */
package io.validate.memberme.webservices

import java.util.HashMap

import org.json.JSONObject

interface ServiceInterface {
    fun post(path: String, headers:HashMap<String,String>, params:JSONObject, completionHandler: (response: String, result: Boolean) -> Unit)
    fun get(path: String, completionHandler: (response: String, result: Boolean) -> Unit)
    fun get(path: String, headers:HashMap<String,String>, completionHandler: (response: String, result: Boolean) -> Unit)
}
