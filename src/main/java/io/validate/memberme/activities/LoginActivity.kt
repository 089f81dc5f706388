/*
 * Shows the login screen and signs a member in against the web service. When the screen is set up,
 * it starts a repeating logo animation, wires the click handlers and fills in the saved email and,
 * if remember is on, the saved password from default shared preferences. The login button saves
 * the email, then posts the credentials while a progress dialog blocks input. A passed result
 * stores the profile response, token and login flag before opening the main screen. A failed
 * request lists the server's field errors in a dialog.
 */
package io.validate.memberme.activities

import android.animation.AnimatorInflater
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivityLoginBinding
import io.validate.memberme.model.WSProfile
import io.validate.memberme.model.WSResponse
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util
import org.json.JSONObject

class LoginActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    lateinit var binding: ActivityLoginBinding

    override fun init() {

        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)
        // The flip animator reverses on each repeat and never stops, so the logo turns back and
        // forth every 3 seconds for as long as the screen exists.
        val anim = AnimatorInflater.loadAnimator(this, R.animator.flip) as ObjectAnimator
        anim.target = binding.logo
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = ValueAnimator.INFINITE
        anim.duration = 3000L
        anim.start()
        binding.btnLogin.setOnClickListener(this)
        binding.register.setOnClickListener(this)
        binding.logo.setOnClickListener(this)
        binding.tvForgotPassword.setOnClickListener(this)

        // The remember choice is saved as soon as the box is clicked, not only on a successful
        // login, so the next visit's prefill follows the last click.
        binding.chkRememberPwd.setOnClickListener {
            if (binding.chkRememberPwd.isChecked) {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("remember_pass", "Yes")
                        .apply()
                Log.v("Login", "YES REMEMBER")

            } else {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("remember_pass", "No")
                        .apply()
                Log.v("Login", "NO REMEMBER")
            }
        }


        val userEmail = PreferenceManager.getDefaultSharedPreferences(this).getString("user_email", null)
        val userPassword = PreferenceManager.getDefaultSharedPreferences(this).getString("password", null)
        val rememberPassword = PreferenceManager.getDefaultSharedPreferences(this).getString("remember_pass", null)

        //auto fill user email
        if (userEmail != null)
            binding.etEmail.setText(userEmail)

        //auto fill user password if user remember it
        if (rememberPassword != null && rememberPassword == "Yes") {
            Log.v("Login", "Password is remember")
            binding.etPassword.setText(userPassword)
            binding.chkRememberPwd.isChecked = true
        }

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_login -> {
                // Both fields must be non-blank after trimming. Otherwise the click does nothing
                // and shows no message. The values sent are the untrimmed texts.
                if (binding.etEmail.text.toString().trim().isNotEmpty() && binding.etPassword.text.toString().trim().isNotEmpty()) {
                    if (ServiceVolley.isNetworkAvailable(this)) {
                        // The email is saved before the request, so it is prefilled next time even
                        // if the login then fails.
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit()
                                .putString("user_email", binding.etEmail.text.toString())
                                .apply()
                        login(binding.etEmail.text.toString(), binding.etPassword.text.toString())
                    } else {
                        Toast.makeText(this, "No internet available", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            //this is register button click
            R.id.register -> {
                startActivity(Intent(this, RegisterActivity::class.java))
            }

            R.id.logo -> {
                PreferenceManager.getDefaultSharedPreferences(this)
            }

            R.id.tv_forgot_password -> {
                startActivity(Intent(this, ForgotActivity::class.java))
            }
        }
    }

    private fun login(email: String, password: String) {
        // The dialog cannot be cancelled, so each branch of the callback must dismiss it or the
        // screen stays blocked.
        val materialDialog = MaterialDialog.Builder(this)
                .title("Login")
                .content("Please wait..")
                .progress(true, 0)
                .cancelable(false)
                .build()
        materialDialog.show()
        val params = hashMapOf<String, String>()
        params["email"] = email
        params["password"] = password

        val header = hashMapOf<String, String>()
        header["Accept"] = "application/json"

        val service = ServiceVolley()
        val apiController = APIController(service)
        apiController.post("/members/login", header, Util.convertHashMapToJsonObject(params)) { result, responseStatus ->

            val gson = Gson()
            // The response is parsed here, but the parsed object is used only in the error branch.
            val json = Util.parseJsonObject(result)

            if (responseStatus) {
                materialDialog.dismiss()
                // The anonymous TypeToken subclass keeps the generic WSResponse<WSProfile> type,
                // so Gson can build the nested profile instead of a map.
                val targetType = object : TypeToken<WSResponse<WSProfile>>() {}.type
                val res = gson.fromJson<WSResponse<WSProfile>>(result, targetType)
                val status = res._metadata.status
                //if status is ok
                if (status == "passed") {
                    Log.v("Login", "==== Login Response: ${res.data.toString()}")
                    saveUserInfo(result, res.data.api_token, password)
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing removes the login screen, so Back from the main screen does not
                    // return here.
                    finish()
                } else {
                    Toast.makeText(this, res.message.toString(), Toast.LENGTH_SHORT).show()
                }
            } else {
                //if error loading
                materialDialog.dismiss()
                var message = ""

                val errors = Util.getErrors(json)
                val keys = errors.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    val messages = errors.getJSONArray(key)
                    for (i in 0 until messages.length()) {
                        // Each message is prefixed with a newline, so the text starts with a blank
                        // line. For example, errors {"email":["a","b"]} give "\na\nb". If there
                        // are no errors, the dialog has empty content.
                        message = message + "\n" + messages.get(i)
                    }

                }

                MaterialDialog.Builder(this)
                        .title("Login failed!")
                        .content(message)
                        .positiveText("Okay")
                        .onPositive { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()

            }
        }
    }

    /**
     * Writes every value in one editor and applies it once, so the stored values change together,
     * in the background. The raw response is stored whole as the user info.
     */
    private fun saveUserInfo(response: String, token: String, password: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this).edit()
        sharedPreferences.putString("user_info", response)
        sharedPreferences.putString("token", token)
        sharedPreferences.putBoolean("logged_in", true)
        // The password is kept only while remember is checked and is removed otherwise. This
        // matches the prefill in init, which reads this same key.
        if (binding.chkRememberPwd.isChecked) {
            sharedPreferences.putString("password", password)
        } else {
            sharedPreferences.remove("password")
        }
        sharedPreferences.apply()

    }


}
