/*
 * Lets a signed-in member change their password: a click on the update button validates the three
 * fields in order, and changePassword posts them with the stored bearer token only when all checks
 * pass. A blocking progress dialog covers the request. The completion handler dismisses it, then
 * either shows the server's message, closing the screen on a "passed" status, or lists every field
 * error the server returned. The back icon just finishes the activity.
 */
package io.validate.memberme.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivityChangePasswordBinding
import io.validate.memberme.model.WSProfile
import io.validate.memberme.model.WSResponse
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util
import org.json.JSONObject

class ChangePasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned only in init, which also attaches the click listeners that read it, so no click can
     * reach it uninitialized.
     */
    lateinit var binding : ActivityChangePasswordBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun init() {
        binding = DataBindingUtil.setContentView(this,R.layout.activity_change_password);
        binding.btnUpdate.setOnClickListener(this)
        binding.icBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ic_back ->{
                finish()
            }
            R.id.btn_update ->{
                // Checks run in order and stop at the first problem, so each click marks at most
                // one field: empty old password, then empty new, empty confirmation, then
                // mismatch. E.g. old "a", new "x", confirm "y" sets only the confirmation error.
                when {
                    binding.etOldPassword.text.toString().isEmpty() -> {
                        binding.etOldPassword.error = "Enter Old Password"
                    }
                    binding.etNewPassword.text.toString().isNotEmpty() -> {
                        if(binding.etNewPasswordConfirm.text.toString().isNotEmpty()){
                            if(binding.etNewPassword.text.toString() == binding.etNewPasswordConfirm.text.toString()){
                                changePassword()
                            }else{
                                binding.etNewPasswordConfirm.error = "Confirm Password doesn't match"
                            }
                        } else {
                            binding.etNewPasswordConfirm.error = "Enter Confirm Password"
                        }
                    }
                    else -> binding.etNewPassword.error = "Enter New Password"
                }
            }
        }
    }

    private  fun changePassword(){
        // Not cancelable, so the user cannot leave or resubmit until the completion handler
        // dismisses it in either branch.
        val dialog = MaterialDialog.Builder(this)
            .title("Changing Password")
            .content("Please wait..")
            .progress(true, 0)
            .cancelable(false)
            .build()
        dialog.show()

        val params = HashMap<String, String>()
        params.put("current_password",binding.etOldPassword.text.toString())
        params.put("password",binding.etNewPassword.text.toString())
        params.put("password_confirmation",binding.etNewPasswordConfirm.text.toString())

        val headers = HashMap<String, String>()
        headers.put("Accept", "application/json")

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The token is read from the default shared preferences under the key "token" on each
        // request.
        headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", null))

        val controller = APIController(ServiceVolley())

        controller.post(
            "/members/update-password",headers ,
            Util.convertHashMapToJsonObject(params),
            completionHandler = { result: String?, isSuccess: Boolean ->

                val gson = Gson()
                val json = Util.parseJsonObject(result)

                if (isSuccess) {
                    dialog.dismiss()
                    // A TypeToken keeps the generic WSProfile argument that a plain class
                    // reference would lose to erasure.
                    val type = object : TypeToken<WSResponse<WSProfile>>() {}.type
                    val response = gson.fromJson<WSResponse<WSProfile>>(result, type)
                    // Only the exact status "passed" counts as success; any other status on a
                    // successful call shows the server message as a toast instead.
                    if(response._metadata.status.equals("passed")) {

                        MaterialDialog.Builder(this)
                            .title("Change Password Success")
                            .content(response.message.toString())
                            .positiveText("Okay")
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                dialog.dismiss()
                                // The screen closes only after the user acknowledges the success
                                // dialog.
                                finish()
                            })
                            .show()
                    }else{
                        Toast.makeText(this, response.message.toString(), Toast.LENGTH_SHORT).show()
                    }

                } else {
                    dialog.dismiss()
                    val errors = Util.getErrors(json)
                    val keys: Iterator<String> = errors.keys()
                    var errorMessage = ""

                    // Every key must map to a JSON array, else getJSONArray throws. Each message
                    // gets a leading newline, so {"password":["too short","weak"]} yields "\ntoo
                    // short\nweak".
                    while (keys.hasNext()) {
                        val value = errors.getJSONArray(keys.next())
                        for(i in 0 until value.length()) {
                            errorMessage += "\n"+value.get(i)
                        }
                    }
                    // Unlike the success dialog, this one leaves the activity open so the user can
                    // correct the fields and retry.
                    MaterialDialog.Builder(this)
                        .title("Password Change Failed")
                        .content(errorMessage)
                        .positiveText("Okay")
                        .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                            dialog.dismiss()
                        })
                        .show()
                }

            })

    }

}
