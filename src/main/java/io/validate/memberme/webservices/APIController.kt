/*
 * Passes each request, with its arguments unchanged, to the ServiceInterface given to its
 * constructor, so callers depend only on the interface and the transport behind it can be swapped.
 */
package io.validate.memberme.webservices

import java.util.HashMap

import org.json.JSONObject

class APIController(serviceInjection: ServiceInterface):ServiceInterface {
    /**
     * Set once at construction; all three methods delegate here and add no handling of their own.
     */
    private val service: ServiceInterface = serviceInjection

    override fun post(path: String, headers: HashMap<String, String>, params: JSONObject, completionHandler: (response: String, result: Boolean) -> Unit) {
            service.post(path,headers,params,completionHandler)
    }

    override fun get(path: String, completionHandler: (response: String, result: Boolean) -> Unit) {
        service.get(path,completionHandler)
    }

    override fun get(path: String, headers: HashMap<String, String>, completionHandler: (response: String, result: Boolean) -> Unit) {
        service.get(path,headers,completionHandler)

    }
}
