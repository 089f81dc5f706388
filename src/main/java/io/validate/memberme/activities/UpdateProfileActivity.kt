/*
 * Lets a member edit their personal profile and send it to the server. init prefills the form from
 * the profile JSON stored under user_info in the default shared preferences, and it fills the
 * country spinner from a country-list request. onClick handles the back icon, the date-of-birth
 * picker and the update button. The update button posts the non-empty fields with the stored
 * bearer token. A successful reply replaces the stored profile. If the email was changed, the
 * member is also logged out and sent to LoginActivity. oldEmailId and newEmailId are shared
 * between init, the email TextWatcher and the update callback.
 */
package io.validate.memberme.activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.validate.memberme.BaseActivity
import io.validate.memberme.DateFormatter
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivityUpdateProfileBinding
import io.validate.memberme.model.WSProfile
import io.validate.memberme.model.WSResponse
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

class UpdateProfileActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in init by setContentView, so every listener and callback in this class needs init
     * to have run first.
     */
    lateinit var binding: ActivityUpdateProfileBinding
    /**
     * Raw JSON of the last saved profile response, read from preferences in init; null when
     * nothing is stored.
     */
    var user_info: String? = null
    /**
     * Read from the "token" preference and sent as the Bearer credential on the update request.
     */
    lateinit var token: String
    /**
     * Assigned only when user_info is non-null, so reading it with no stored profile throws; the
     * country-list callback relies on a try block for that case.
     */
    lateinit var wsResponse: WSResponse<WSProfile>

    /**
     * Both start as the stored email, or stay "" if there is none. The TextWatcher keeps
     * newEmailId current, and any difference at a successful update triggers the logout path; with
     * no stored email, typing any address makes them differ.
     */
    var oldEmailId = ""
    var newEmailId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Dispatches clicks from the three views registered in init: the back icon, the date-of-birth
     * field and the update button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ic_back -> {
                onBackPressed()
            }
            R.id.etDateOfBirth -> {
                // Today's date is the picker's starting selection.
                val c = Calendar.getInstance()
                val year = c.get(Calendar.YEAR)
                val month = c.get(Calendar.MONTH)
                val day = c.get(Calendar.DAY_OF_MONTH)


                val datePicker =
                    DatePickerDialog(
                        this,
                        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            var mnth: String
                            // DatePickerDialog reports months zero-based, so one is added before
                            // display.
                            val month = monthOfYear + 1
                            mnth = "" + month
                            // Month and day are zero-padded to two digits. For example,
                            // monthOfYear 2 and dayOfMonth 5 produce "05/03/" followed by the
                            // year.
                            if (month <= 9) {
                                mnth = "0$month"
                            }
                            var dt: String
                            dt = "" + dayOfMonth

                            if (dayOfMonth <= 9) {
                                dt = "0$dayOfMonth"
                            }
                            binding.etDateOfBirth.setText("" + dt + "/" + mnth + "/" + year)
                        },
                        year,
                        month,
                        day
                    )

                datePicker.show()
            }
            R.id.btn_update -> {
                if (ServiceVolley.isNetworkAvailable(this@UpdateProfileActivity)) {


                    // Non-cancelable progress dialog; both branches of the response callback
                    // dismiss it, but a non-network failure outside the callback would leave it
                    // showing.
                    val dialog = MaterialDialog.Builder(this).title("Updating profile")
                        .content("Please wait..").progress(true, 0).cancelable(false).build()

                    dialog.show()

                    // Only fields with text are added, so an empty field is left out of the
                    // request rather than sent as blank. Gender and country are always included.
                    val parameters = HashMap<String, String>()

                    if (!binding.etFirstName.text.isNullOrEmpty()) {
                        parameters["first_name"] =
                            binding.etFirstName.text.toString()
                    }
                    if (!binding.etLastName.text.isNullOrEmpty()) {
                        parameters["last_name"] =
                            binding.etLastName.text.toString()
                    }
                    if (!binding.etDateOfBirth.text.isNullOrEmpty()) {
                        parameters["date_of_birth"] =
                            binding.etDateOfBirth.text.toString()
                    }
                    if (!binding.etMobile.text.isNullOrEmpty()) {
                        parameters["contact_no"] = binding.etMobile.text.toString()
                    }
                    if (!binding.etEmail.text.isNullOrEmpty()) {
                        parameters["email"] = binding.etEmail.text.toString()
                    }

                    parameters["gender"] = binding.spinnerGender.selectedItem.toString()

                    if (!binding.etCountryCode.text.isNullOrEmpty()) {
                        parameters["country_code"] = binding.etCountryCode.text.toString()
                    }
                    // Sends the spinner position, not a country name; position 0 is the "Select
                    // Country" entry added when the list loads.
                    parameters["country"] = binding.etCountry.selectedItemPosition.toString()
                    if (!binding.etpostalCode.text.isNullOrEmpty()) {
                        parameters["postal_code"] = binding.etpostalCode.text.toString()
                    }
                    if (!binding.etCity.text.isNullOrEmpty()) {
                        parameters["city"] = binding.etCity.text.toString()
                    }
                    if (!binding.etaddress.text.isNullOrEmpty()) {
                        parameters["address"] = binding.etaddress.text.toString()
                    }

                    if (!binding.etCountry.isSelected) {
                        parameters["country"] = binding.etCountry.selectedItemPosition.toString()
                    }
                    val apiController: APIController = APIController(ServiceVolley())


                    Log.d("Request body", Util.convertHashMapToJsonObject(parameters).toString())
                    val headers = HashMap<String, String>()

                    headers["Accept"] = "application/json"
                    // Token comes from the "token" preference read in init.
                    headers["Authorization"] = "Bearer $token"

                    Log.d("Request body", Util.convertHashMapToJsonObject(parameters).toString())
                    // The boolean passed to the callback is true when the request succeeded
                    apiController.post(
                        "/members/update-personal-profile",
                        headers,
                        Util.convertHashMapToJsonObject(parameters)
                    ) { response, isSuccess ->
                        val gson = Gson()
                        val jsonObject = Util.parseJsonObject(response)
                        // isSuccess only reflects the transport result. A successful call can
                        // still carry a _metadata.status other than "passed", which is shown to
                        // the member as a toast.
                        if (isSuccess) {
                            dialog.dismiss()
                            val responseType = object : TypeToken<WSResponse<WSProfile>>() {
                            }.type
                            val result: WSResponse<*> = gson.fromJson(response, responseType)
                            val status = result._metadata.status!!
                            if (status.contentEquals("passed")) {
                                // Stores the whole response as the new user_info, which init
                                // parses the same way the next time this screen opens.
                                saveUserInfo(response)
                                // A changed email requires re-verification. Confirming the alert
                                // clears the stored profile, sets logged_in to false and replaces
                                // this screen with the login screen.
                                if (oldEmailId != newEmailId) {
                                    val builder: AlertDialog.Builder =
                                        AlertDialog.Builder(this@UpdateProfileActivity)
                                    builder.setMessage("The email has been updated. A verification email has been sent. Verify this email and then login using the new address.")
                                        .setCancelable(false)
                                        .setPositiveButton("Ok",
                                            DialogInterface.OnClickListener { dialog, id ->
                                                val editor =
                                                    PreferenceManager.getDefaultSharedPreferences(
                                                        this@UpdateProfileActivity
                                                    ).edit()
                                                editor.remove("user_info")
                                                editor.putBoolean("logged_in", false)
                                                editor.apply()
                                                startActivity(
                                                    Intent(
                                                        this,
                                                        LoginActivity::class.java
                                                    )
                                                )
                                                finish()
                                            })
                                    val alertDialog: AlertDialog = builder.create()
                                    alertDialog.setTitle("successful")
                                    alertDialog.show()
                                } else {
                                    Toast.makeText(
                                        this@UpdateProfileActivity,
                                        "Profile updated",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // No email change, so the screen simply closes after the
                                    // toast.
                                    finish()
                                }
                            } else {
                                Toast.makeText(this@UpdateProfileActivity, result.message.toString()
                                    , Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            dialog.dismiss()
                            var error =""
                            // Builds one message from every error array, each entry preceded by a
                            // newline. For example, {"email":["taken"],"city":["required"]} gives
                            // "\ntaken\nrequired" when the keys come back in that order.
                            val errors = Util.getErrors(jsonObject)
                            val iterator = errors.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()
                                val arrayError = errors.getJSONArray(key)
                                for (i in 0..(arrayError.length()) - 1) {
                                    error = error + "\n" + arrayError.get(i)
                                }
                            }

                            Log.d("TAG", error)


                            MaterialDialog.Builder(this@UpdateProfileActivity)
                                .title("Profile update failed!")
                                .content(error)
                                .positiveText("Okay")
                                .onPositive { materialDialog: MaterialDialog, dialogAction: DialogAction ->
                                    materialDialog.dismiss()
                                }.show()
                        }
                    }
                } else {
                    Toast.makeText(
                        this@UpdateProfileActivity,
                        "No internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Overwrites user_info with the raw server response; apply writes asynchronously.
     */
    fun saveUserInfo(response: String) {
        val editor: SharedPreferences.Editor =
            PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString("user_info", response)
        editor.apply()

    }

    override fun init() {
        // Inflates the layout and wires the click listeners that onClick dispatches.
        binding =
            DataBindingUtil.setContentView(this, R.layout.activity_update_profile)
        binding.icBack.setOnClickListener(this)
        binding.btnUpdate.setOnClickListener(this)
        binding.etDateOfBirth.setOnClickListener(this)

        // With no stored profile, user_info stays null and the form is not prefilled.
        user_info = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("user_info", null)
        token =
            PreferenceManager.getDefaultSharedPreferences(this).getString("token", null).toString()
        // Prefills each field only when the stored value is non-empty, leaving layout defaults
        // otherwise.
        if (user_info != null) {
            val gson = Gson()
            val responseType = object : TypeToken<WSResponse<WSProfile>>() {

            }.type
            wsResponse =
                gson.fromJson(user_info, responseType)

            // The stored date is passed through DateFormatter before display.
            if (!wsResponse.data.profile.date_of_birth.isNullOrEmpty())
                binding.etDateOfBirth.setText(
                    DateFormatter.formateDate(
                        wsResponse.data.profile.date_of_birth
                    )
                )

            if (!wsResponse.data.profile.email.isNullOrEmpty()) {
                binding.etEmail.setText(wsResponse.data.profile.email)
                // Both email fields are set here, before the TextWatcher is attached below. The
                // setText above therefore does not count as an edit.
                oldEmailId = wsResponse.data.profile.email
                newEmailId = wsResponse.data.profile.email
            }
            if (!wsResponse.data.profile.first_name.isNullOrEmpty()) {
                binding.etFirstName.setText(wsResponse.data.profile.first_name)
            }
            if (!wsResponse.data.profile.last_name.isNullOrEmpty()) {
                binding.etLastName.setText(wsResponse.data.profile.last_name)
            }
            if (!wsResponse.data.profile.contact_no.isNullOrEmpty()) {
                binding.etMobile.setText(wsResponse.data.profile.contact_no)
            }
            if (!wsResponse.data.profile.country_code.isNullOrEmpty()) {
                binding.etCountryCode.setText(wsResponse.data.profile.country_code)
            }
            if (!wsResponse.data.profile.gender.isNullOrEmpty()) {
                // Maps the stored gender to spinner positions: "not specified" gives 0, "female"
                // gives 2, and any other non-empty value gives 1. The comparison is
                // case-insensitive.
                if (wsResponse.data.profile.gender.toLowerCase().contentEquals("not specified")) {
                    binding.spinnerGender.setSelection(0)
                } else if (wsResponse.data.profile.gender.toLowerCase().contentEquals("female")) {
                    binding.spinnerGender.setSelection(2)
                } else {
                    binding.spinnerGender.setSelection(1)
                }


            }
            // Any exception while reading the physical address is discarded, so the address fields
            // after the failing one stay unfilled.
            try {
                if(!wsResponse.data.profile.physical_address.city.isNullOrEmpty())
                {
                    binding.etCity.setText(wsResponse.data.profile.physical_address.city)
                }
                if(!wsResponse.data.profile.physical_address.address1.isNullOrEmpty())
                {
                    binding.etaddress.setText(wsResponse.data.profile.physical_address.address1)
                }
                if(!wsResponse.data.profile.physical_address.postal_code.isNullOrEmpty()){
                    binding.etpostalCode.setText(wsResponse.data.profile.physical_address.postal_code)

                }

            }
            catch (e:Exception){
            }



        }

        // Keeps newEmailId equal to the field's current text so the update callback can detect an
        // email change.
        binding.etEmail.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Runs on every keystroke, so the value is the final text by the time the update
                // button is pressed.
                newEmailId = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Recolors the selected item's text to white on each global layout pass.
        binding.spinnerGender.viewTreeObserver.addOnGlobalLayoutListener {

            (binding.spinnerGender.selectedView as TextView).setTextColor(Color.WHITE)
        }


        binding.etCountry.viewTreeObserver.addOnGlobalLayoutListener {
            // Before the country adapter is set the spinner has no items and no selected view, so
            // the guard avoids a null cast.
            if (binding.etCountry.count > 0) {
                (binding.etCountry.selectedView as TextView).setTextColor(Color.WHITE)
            }
        }

        val apiController: APIController = APIController(ServiceVolley())
        // Loads the country names asynchronously; until it returns, the country spinner is empty
        // and the update sends position -1 or whatever the spinner reports.
        apiController.get("/get-all-country-list-mb") { response, isSuccess ->

            if (isSuccess) {
                val jsonObject = JSONObject(response)
                val country = jsonObject.getJSONObject("data")
                val iterator = country.keys()

                val countryList = ArrayList<String>()
                // The placeholder occupies position 0, so each country's spinner position is one
                // more than its order among the response's keys.
                countryList.add("Select Country")
                while (iterator.hasNext()) {
                    countryList.add(
                        country.getString(iterator.next())
                    )
                }

                Log.d("TAG", "${countryList.size}")

                val arrayAdapter =
                    ArrayAdapter(
                        this@UpdateProfileActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        countryList
                    )
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding.etCountry.adapter = arrayAdapter
                try {

                // Uses the stored country_id directly as a spinner position. With no stored
                // profile, wsResponse is uninitialized and the exception is swallowed, leaving the
                // placeholder selected.
                binding.etCountry.setSelection(wsResponse.data.profile.physical_address.country_id)
                }
                catch (e:Exception){


                }

            }
        }
    }

    private fun parseDate(inputDate: String): String? {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd")
        val outputFormat = SimpleDateFormat("dd/mm/yyyy")
        val date = inputFormat.format(inputDate)
        val str = ArrayList<String>()
        val outputDate = date?.let { String.format(it, outputFormat) }
        return outputDate
    }
}
