/*
 * Home screen for a signed-in member: it shows the stored profile (name, email and a QR code of
 * validate_id), plus three counts fetched from member endpoints, and it routes taps to other
 * screens. init binds the layout, registers this activity as the click listener for every tappable
 * view, and fills the profile from the "user_info" JSON in default shared preferences. onResume
 * sends three GET requests authorised with the saved "token". Each callback parses the body as
 * VoucherCards and writes the size of its data list into one counter view. binding must be
 * assigned by init before any callback or click touches it.
 */
package io.validate.memberme.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.EncodeHintType
import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivityMainBinding
import io.validate.memberme.model.WSProfile
import io.validate.memberme.model.WSResponse
import io.validate.memberme.model.vouchercard.VoucherCards
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util
import net.glxn.qrgen.android.QRCode
import org.json.JSONObject

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned only in init by DataBindingUtil. Every callback and click branch reads it, so using
     * it before init throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Holds the string form of the last card-list response parsed by Util.parseJsonObject. It
     * stays empty until the first card response arrives, and it can be read or replaced through
     * getJsonCards and setJsonCards.
     */
    private var jsonCards:String=""

    /**
     * Only delegates to the superclass; bindings, listeners and the profile are set up in init.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Requests the member's vouchers and puts the number of entries in tvNumberOfVouchers. It
     * keeps the old text when the request fails or the status is not "passed".
     */
    private fun callwebserviceForVouchers() {
        val TAG = "MainAct"
        Log.v(TAG, "========== callwebservice() ===============")
        val methodName = "/members/get-member-vouchers"
        val params = HashMap<String, String>()
        val headers = HashMap<String, String>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing token comes back as null, and toString turns it into the text "null", so the
        // Authorization header is still built and sent.
        val token = preferences.getString("token", null).toString()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $token"
        val apiController = APIController(ServiceVolley())
        // params stays empty and is only logged. It is not passed to get, so the request carries
        // nothing from it.
        Log.d(
            "Request body", Util.convertHashMapToJsonObject(params)
                .toString()
        )
        // The callback gets the raw response text and a success flag. Nothing is parsed or shown
        // unless the flag is true.
        apiController.get(methodName, headers) { jsonRes, isSuccess ->
            val gson = Gson()
            Log.v("Main","====== Main Res: $jsonRes")
            if (isSuccess) {
                // The anonymous TypeToken subclass gives Gson the full target type to map the JSON
                // onto.
                val wsResponse = gson.fromJson<VoucherCards>(
                    jsonRes,
                    object : TypeToken<VoucherCards>() {}.type
                )
                val status = wsResponse.metadata.status
                // status!! throws NullPointerException if the response metadata has no status.
                // Only the exact text "passed" updates the counter.
                if (status!!.contentEquals("passed")) {
                    // The view shows the list length as text, for example 3 vouchers become "3".
                    binding.tvNumberOfVouchers.text = wsResponse.data.size.toString()
                }
            }
        }
    }

    fun getJsonCards(): String {
        return jsonCards
    }

    fun setJsonCards(jsonCards: String) {
        this.jsonCards = jsonCards
    }

    /**
     * Requests the coffee card list, keeps the response in jsonCards, and shows the number of
     * cards in tvNumberOfCards.
     */
    private fun callwebserviceForCard() {
        val TAG = "MainAct"
        Log.v(TAG, "========== callwebservice() ===============")
        val methodName = "/members/get-coffee-card-list"
        val params = HashMap<String, String>()
        val headers = HashMap<String, String>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val token = preferences.getString("token", null).toString()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $token"
        val apiController = APIController(ServiceVolley())
        Log.d(
            "Request body", Util.convertHashMapToJsonObject(params)
                .toString()
        )
        apiController.get(methodName, headers) { jsonRes, isSuccess ->
            val gson = Gson()
            val res = Util.parseJsonObject(jsonRes)
            // This is written before isSuccess is checked, so jsonCards also holds the parsed text
            // of a failed response.
            jsonCards=res.toString()
            Log.v("Main","====== Main Res Cards: $jsonRes")
            if (isSuccess) {
                val wsResponse = gson.fromJson<VoucherCards>(
                    jsonRes,
                    object : TypeToken<VoucherCards>() {}.type

                )
                val status = wsResponse.metadata.status
                if (status!!.contentEquals("passed")) {
                    binding.tvNumberOfCards.text = wsResponse.data.size.toString()
                }
            }
        }
    }


    /**
     * Requests the rewards list. The body is parsed with the same VoucherCards type, and only the
     * size of its data list is used.
     */
    private fun callwebserviceForRewards() {
        val TAG = "MainAct"
        Log.v(TAG, "========== callwebserviceRewards() ===============")
        val methodName = "/members/get-rewards-list"
        val params = HashMap<String, String>()
        val headers = HashMap<String, String>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val token = preferences.getString("token", null).toString()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $token"
        val apiController = APIController(ServiceVolley())
        Log.d(
            "Request body", Util.convertHashMapToJsonObject(params)
                .toString()
        )
        apiController.get(methodName, headers) { jsonRes, isSuccess ->
            val gson = Gson()
            Log.v("Main","====== Main Res Cards: $jsonRes")
            if (isSuccess) {

                val wsResponse = gson.fromJson<VoucherCards>(
                    jsonRes,
                    object : TypeToken<VoucherCards>() {}.type

                )
                val status = wsResponse.metadata.status
                if (status!!.contentEquals("passed")) {
                    // The rewards count goes into tvOrgainisationCount, the view that opens the
                    // list with class "3".
                    binding.tvOrgainisationCount.text = wsResponse.data.size.toString()
                }
            }
        }
    }

    /**
     * setContentView both inflates activity_main and assigns binding, so it must stay the first
     * step here.
     */
    override fun init() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)


        binding.ivMenu.setOnClickListener(this)
        // Drawer entries are looked up by id inside drawerLayout with findViewById, and each one
        // gets this activity as its listener, like the direct binding views.
        binding.drawerLayout.findViewById<ConstraintLayout>(R.id.logout).setOnClickListener(this)
        binding.drawerLayout.findViewById<ConstraintLayout>(R.id.user_id).setOnClickListener(this)
        binding.drawerLayout.findViewById<ConstraintLayout>(R.id.about).setOnClickListener(this)
        binding.drawerLayout.findViewById<ConstraintLayout>(R.id.offer).setOnClickListener(this)
        binding.tvOrgainisation.setOnClickListener(this)
        binding.tvEvents.setOnClickListener(this)
        binding.drawerLayout.findViewById<ConstraintLayout>(R.id.forget).setOnClickListener(this)
        binding.clSeparator.setOnClickListener(this)
        binding.tvCardsText.setOnClickListener(this)
        binding.tvNumberOfCards.setOnClickListener(this)
        binding.tvVouchersText.setOnClickListener(this)
        binding.tvNumberOfVouchers.setOnClickListener(this)
        binding.tvOrgainisationCount.setOnClickListener(this)
        binding.clCards.setOnClickListener(this)
        binding.clVouchers.setOnClickListener(this)
        binding.llRewards.setOnClickListener(this)


        // If "user_info" was never saved, the profile views keep their layout defaults and no QR
        // code is drawn.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val json = sharedPreferences.getString("user_info", null)
        if (json != null) {
            val gson = Gson()
            val ws= gson.fromJson<WSResponse<WSProfile>>(
                json,
                object : TypeToken<WSResponse<WSProfile>>() {}.type
            )
            val profile = ws.data.profile
            binding.tvEmail.text = profile.email
            binding.tvUsername.text = profile.first_name + " " + profile.last_name

            try {
                // A null validate_id turns into the text "null" through toString, so this check
                // skips encoding when there is no id.
                if (profile.validate_id.toString() != "null") {
                    // The MARGIN hint of "0" tells ZXing to add no quiet-zone border, so the code
                    // fills the bitmap.
                    val myBitmap = QRCode.from(profile.validate_id.toString()).withHint(
                        EncodeHintType.MARGIN, "0"
                    ).bitmap()
                    binding.image.setImageBitmap(myBitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    /**
     * This runs every time the screen returns to the foreground, so the three counts are fetched
     * again after visiting any other screen. Each request writes only its own view, so the order
     * of the replies does not matter.
     */
    override fun onResume() {
        super.onResume()
        try {
            callwebserviceForVouchers()
            callwebserviceForCard()
            callwebserviceForRewards()
            // The name and email are read again from "user_info", so changes saved there while
            // away show up on return. The QR code is only set in init.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            val json = sharedPreferences.getString("user_info", null)
            if (json != null) {
                val gson = Gson()
                val ws= gson.fromJson<WSResponse<WSProfile>>(
                    json,
                    object : TypeToken<WSResponse<WSProfile>>() {}.type
                )
                val profile = ws.data.profile
                binding.tvEmail.text = profile.email
                binding.tvUsername.text = profile.first_name + " " + profile.last_name
                Log.v("Main", "Check Validate id: " + profile.validate_id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses the action by view id. A null view gives a null id, which matches no branch, so
     * nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_menu -> {
                binding.drawerLayout.openDrawer(Gravity.START)
            }
            // Removes "user_info" and sets "logged_in" to false. The saved "token" is left in
            // place. finish closes this screen, so Back does not come back to it after the login
            // screen opens.
            R.id.logout -> {
                val preferences =
                    PreferenceManager.getDefaultSharedPreferences(this)
                val editor = preferences.edit()
                editor.remove("user_info")
                editor.putBoolean("logged_in", false)
                editor.apply()
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }
            R.id.user_id -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, UpdateProfileActivity::class.java))
            }
            R.id.about -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, AboutActivity::class.java))
            }
            R.id.offer -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, ComingSoonActivity::class.java))
            }
            // The cards label, the card count and the clCards container all open the same list
            // with class "2", so a tap on any of them does the same thing.
            R.id.tvCardsText -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","2"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
            R.id.tvNumberOfCards -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","2"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            R.id.clCards -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","2"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
            // The rewards row, its count and tvOrgainisation all open the list with class "3".
            R.id.ll_rewards -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","3"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            R.id.tvOrgainisationCount   -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","3"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            R.id.tvOrgainisation   -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","3"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }


            // The vouchers label, the voucher count and clVouchers all open the list with class
            // "1".
            R.id.tvVouchersText -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","1"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
            R.id.tvNumberOfVouchers -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","1"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            R.id.clVouchers -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","1"))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            // Opens ComingSoonActivity, like the offer entry in the drawer, but with the slide
            // animation.
            R.id.tvEvents -> {
                binding.drawerLayout.closeDrawers()
                startActivity(Intent(this@MainActivity, ComingSoonActivity::class.java))
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            R.id.forget -> {
                binding.drawerLayout.closeDrawers()
                startActivity(
                    Intent(this@MainActivity, ChangePasswordActivity::class.java)
                )
            }
            // clSeparator is the only view that opens the list with class "0".
            R.id.clSeparator -> {
                Log.v("MAIN","=====ID PRESSED")
                binding.drawerLayout.closeDrawers()
                startActivity(
                    Intent(this@MainActivity, CardRecycleListActivity::class.java).putExtra("class","0")
                )
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        }
    }

}
