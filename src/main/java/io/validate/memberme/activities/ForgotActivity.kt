/*
 * Lets a member ask for a password reset email and then sends them back to LoginActivity. init
 * inflates the data-bound layout and routes the back and submit clicks to onClick. For a non-empty
 * email with the network up, onClick shows a blocking progress dialog and posts the email as JSON
 * through APIController backed by ServiceVolley. The callback dismisses that dialog in both
 * branches, then either reads a WSResponse<WSProfile> and reports its message, or collects the
 * per-field error messages from the body into one dialog.
 */
package io.validate.memberme.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivityForgotBinding
import io.validate.memberme.model.WSProfile
import io.validate.memberme.model.WSResponse
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util
import org.json.JSONArray
import org.json.JSONObject

class ForgotActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in init; the click listeners are also attached there, so onClick never runs before
     * it is set.
     */
    lateinit var binding: ActivityForgotBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun init() {
        // DataBindingUtil both sets the content view and returns the generated binding, so no
        // separate setContentView call is needed.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_forgot)
        with(binding) {
            // Inside with(binding) the receiver is the binding, so the activity must be named
            // explicitly as the listener.
            ivBack.setOnClickListener(this@ForgotActivity)
            tvLogin.setOnClickListener(this@ForgotActivity)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.tvLogin -> {
                with(binding) {
                    // Only empty text is rejected; any other text is sent exactly as typed.
                    if (etEmail.text.toString().isEmpty()) {
                        etEmail.error = "Please enter email"
                    } else {
                        if (ServiceVolley.isNetworkAvailable(this@ForgotActivity)) {
                            // The dialog cannot be cancelled, so the user stays on this screen
                            // until the callback dismisses it.
                            val progressDialog = MaterialDialog.Builder(this@ForgotActivity)
                                    .title("Password reset")
                                    .content("Please wait..")
                                    .progress(true, 0)
                                    .cancelable(false)
                                    .build()
                            progressDialog.show()

                            val jsonMap: HashMap<String, String> = HashMap()
                            jsonMap.put("email", etEmail.text.toString())

                            var headers: HashMap<String, String> = HashMap()
                            headers.put("Accept", "application/json")

                            val service: APIController = APIController(ServiceVolley())

                            Log.d("Request body", Util.convertHashMapToJsonObject(jsonMap).toString())

                            // The callback gets the raw response body and a success flag; both
                            // branches below read the same body.
                            service.post("/members/send-reset-email", headers, Util.convertHashMapToJsonObject(jsonMap), { result, status ->
                                val gson: Gson = Gson()
                                // The body is parsed as a JSON object before the status is
                                // checked; text that is no JSON object is read as its message.
                                val jsonObject: JSONObject = Util.parseJsonObject(result)
                                if (status) {
                                    progressDialog.dismiss()

                                    val type = object : TypeToken<WSResponse<WSProfile>>() {

                                    }.type
                                    // The anonymous TypeToken subclass keeps the generic WSProfile
                                    // argument, which Gson would otherwise lose to erasure.
                                    val wsResponse: WSResponse<WSProfile> = gson.fromJson(result, type)

                                    // Success is decided by the metadata status string, not by the
                                    // transport flag alone; any other value shows the message as a
                                    // toast.
                                    if (wsResponse._metadata.status.contentEquals("passed")) {
                                        MaterialDialog.Builder(this@ForgotActivity)
                                                .title("Password reset")
                                                .content(wsResponse.message.toString())
                                                .positiveText("Okay")
                                                .onPositive { dialog, which ->
                                                    startActivity(Intent(this@ForgotActivity, LoginActivity::class.java))
                                                    // Finishing after starting LoginActivity keeps this
                                                    // screen off the back stack.
                                                    finish()
                                                    dialog.dismiss()
                                                }
                                                .show()
                                    } else {
                                        Toast.makeText(this@ForgotActivity, wsResponse.message.toString(), Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    progressDialog.dismiss()
                                    //parsing errors
                                    val errors: JSONObject = Util.getErrors(jsonObject)
                                    // Starts empty, so each message is added with a leading
                                    // newline.
                                    var errorDesc: String = ""
                                    val keys: MutableIterator<String> = errors.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()
                                        // Each key maps to an array of messages; for example
                                        // {"email":["a","b"]} builds "\na\nb".
                                        val jsonArray: JSONArray = errors.getJSONArray(key)
                                        // For an empty array the range 0..-1 is empty and nothing
                                        // is appended.
                                        for (i in 0..(jsonArray.length() - 1)) {
                                            errorDesc += "\n" + jsonArray.get(i)
                                        }
                                    }
                                    MaterialDialog.Builder(this@ForgotActivity)
                                            .title("Login failed!")
                                            .content(errorDesc)
                                            .positiveText("Okay")
                                            .onPositive { dialog, which ->
                                                dialog.dismiss()
                                            }
                                            .show()
                                }
                            })
                        } else {
                            // No request is sent and no dialog is shown when the network check
                            // fails.
                            Toast.makeText(this@ForgotActivity, "No internet connection", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
