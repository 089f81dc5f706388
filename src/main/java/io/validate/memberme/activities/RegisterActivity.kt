/*
 * Collects a sign-up form, checks its fields in a fixed order, and posts them to
 * "/members/sign-up" while a progress dialog blocks the screen. init binds the layout and routes
 * the back and register buttons to onClick, which calls registerUser only when ServiceVolley
 * reports a network. registerUser stops at the first failing check and marks that field; only when
 * every check passes does performApiCall send the request. Each branch of the response callback
 * dismisses the progress dialog, then either leads on to LoginActivity, shows a toast, or lists
 * the server's validation messages.
 */
package io.validate.memberme.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivityRegisterBinding
import io.validate.memberme.model.WSProfile
import io.validate.memberme.model.WSResponse
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util

import org.json.JSONObject

public class RegisterActivity : BaseActivity(), View.OnClickListener {
    lateinit var binding: ActivityRegisterBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * binding is assigned here, so every later use of binding depends on init having run before
     * any click arrives.
     */
    override fun init() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_register)
        binding.icBack.setOnClickListener(this)
        binding.btnRegister.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // v is nullable; a null view or an unmatched id falls through every branch and does
        // nothing.
        when (v?.id) {
            R.id.ic_back -> {
                onBackPressed()
            }
            R.id.btn_register -> {
                if (ServiceVolley.isNetworkAvailable(this))
                    registerUser()
                else
                    Toast.makeText(this, "No internet available", Toast.LENGTH_SHORT).show()
            }
        }

    }

    private fun registerUser() {
        // Checks run top to bottom and stop at the first failure, so one tap marks at most one
        // field; an empty last name together with a bad email shows only the last-name error.
        if (binding.etFirstname.text.toString().isNullOrEmpty()) {
            binding.etFirstname.error = "Enter your name"
        } else if (binding.etLastName.text.toString().isNullOrEmpty()) {
            binding.etLastName.error = "Enter your last name"
        } else if (binding.etEmail.text.isNullOrEmpty()) {
            binding.etEmail.error = "Enter your email"
        } else if (!Patterns.EMAIL_ADDRESS.matcher(binding.etEmail.text.toString()).matches()) {
            binding.etEmail.error = "Enter valid email"
        } else if (binding.etPassword.text.toString().isNullOrEmpty()) {
            binding.etPassword.error = "Enter password"
        } else if (binding.etConfirmPassword.text.toString().isNullOrEmpty()) {
            binding.etConfirmPassword.error = "Confirm password"
        } else if (!binding.etConfirmPassword.text.toString().contentEquals(binding.etPassword.text.toString())) {
            binding.etConfirmPassword.error = "Password doesn't match"
        } else {
            performApiCall()
        }
    }

    private fun performApiCall() {
        // The dialog cannot be cancelled by the user, so every branch of the response callback has
        // to dismiss it.
        val dialog = MaterialDialog.Builder(this)
                .title("Registering")
                .content("Please wait..")
                .progress(true, 0)
                .cancelable(false)
                .build()
        dialog.show()
        // Both password and password_confirmation are sent as separate keys alongside the name and
        // email.
        val map = HashMap<String, String>()
        map.put("first_name", binding.etFirstname.text.toString())
        map.put("last_name", binding.etLastName.text.toString())
        map.put("email", binding.etEmail.text.toString())
        map.put("password_confirmation", binding.etConfirmPassword.text.toString())
        map.put("password", binding.etPassword.text.toString())
        val mApiController = APIController(ServiceVolley())
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        // Only the logged copy drops the two password keys; the full map is still what gets
        // posted.
        Log.d("Request body", Util.convertHashMapToJsonObject(HashMap(map - listOf("password", "password_confirmation"))).toString())
        mApiController.post("/members/sign-up", headers, Util.convertHashMapToJsonObject(map)) { response, status ->
            val gson = Gson()
            // The body is parsed before the status check; a failed response that is not JSON is
            // read as its message.
            val outputJson = Util.parseJsonObject(response)
            if (status) {
                // The anonymous TypeToken subclass keeps the generic arguments so Gson can build a
                // WSResponse of WSProfile.
                val type = object : TypeToken<WSResponse<WSProfile>>() {

                }.type
                val mResponse = gson.fromJson<WSResponse<WSProfile>>(response, type)
                // A success flag alone is not enough; the metadata status must also equal
                // "passed", and anything else shows the server message as a toast.
                if (mResponse._metadata.status.contentEquals("passed")) {
                    dialog.dismiss()
                    MaterialDialog.Builder(this@RegisterActivity)
                            .title("Registered")
                            .content(mResponse.message.toString())
                            .positiveText("Okay")
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // LoginActivity is opened and this screen finished, so Back
                                    // does not return to the filled form.
                                    startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                                    finish()
                                    dialog.dismiss()
                                }


                            }).show()
                } else {
                    dialog.dismiss()
                    Toast.makeText(this@RegisterActivity, mResponse.message.toString(), Toast.LENGTH_SHORT).show()
                }
            } else {
                // Every message is prefixed with a newline, so errors {"email":["taken"]} yield
                // "\ntaken" and the dialog text starts with a line break.
                var errorMessage = ""
                // Each validation message of every field goes on its own line
                val errors = Util.getErrors(outputJson)
                val keys = errors.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val keyarray = errors.getJSONArray(key)
                    // An empty array gives the range 0..-1, which runs no iterations.
                    for (i in 0..keyarray.length() - 1) {
                        errorMessage += "\n" + keyarray.get(i)
                    }
                }
                Log.d("TAG", errorMessage)
                dialog.dismiss()
                MaterialDialog.Builder(this@RegisterActivity)
                        .title("Registration unsuccessful")
                        .content(errorMessage)
                        .positiveText("Okay")
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                dialog.dismiss()
                            }


                        }).show()
            }

        }
    }
}
