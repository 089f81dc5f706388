/*
 * Loads the member's rewards from a web service once on creation. It shows them one card at a
 * time, with the reward image as the card background and prev/next arrows to step through the
 * list. `position` indexes `cards.data` and is shared by the response callback, `onClick` and the
 * fade animation. The arrows are greyed at either end of the list. Tapping the card opens
 * `RewardActivity` with that reward's details. A failed request shows the collected error messages
 * in a dialog.
 */
package io.validate.memberme.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.model.vouchercard.VoucherCards
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util

import java.util.HashMap

import org.json.JSONObject

class RewardListActivity : BaseActivity(), View.OnClickListener {

    /**
     * Index into `cards.data` of the card on screen. It starts at 0 and `onClick` only moves it
     * within 0 to size - 1.
     */
    var position: Int = 0
    /**
     * Stays null until a successful response is parsed. The listeners that dereference it with
     * `!!` are attached only after it is set.
     */
    var cards: VoucherCards? = null


    override fun init() {
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher)
        callwebservice()
        val btnAdd = findViewById<Button>(R.id.btnAddCard)
        btnAdd.visibility = View.INVISIBLE
    }

    /**
     * Shows a non-cancelable progress dialog and sends the GET request with a bearer token. The
     * callback either renders the first card or shows the errors, and the dialog is dismissed on
     * both paths.
     */
    private fun callwebservice() {
        val materialDialog = MaterialDialog.Builder(this)
            .title("Getting Rewards List")
            .content("Please wait..")
            .progress(true, 0)
            .cancelable(false)
            .build()
        materialDialog.show()

        val requestParams = HashMap<String, String>()

        val httpHeaders = HashMap<String, String>()
        // The token comes from default shared preferences under the key "token".
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null).toString()

        //define request headers
        httpHeaders["Accept"] = "application/json"
        httpHeaders["Authorization"] = "Bearer $token"

        val apiController = APIController(ServiceVolley())


        Log.d("Request body", Util.convertHashMapToJsonObject(requestParams).toString())

        // The callback receives the raw response body and a success flag. It renders straight into
        // this activity's views.
        apiController.get("/members/get-rewards-list", httpHeaders) { response, success ->
            val gson = Gson()
            // Parsed before the success check and used only for "errors" on failure. A body that
            // is not a JSON object is read as its message.
            val obj = Util.parseJsonObject(response)
            if (success) {
                materialDialog.dismiss()
                // The anonymous subclass captures the full `VoucherCards` type so Gson can build
                // the object graph.
                val type = object : TypeToken<VoucherCards>() {

                }.type
                cards = gson.fromJson(response, type)
                // Only the status "passed" counts as success. Any other status toasts the
                // response's message and shows the empty-state text instead of a card.
                if (cards!!.metadata.status!!.contentEquals("passed")) {
                    if (cards!!.data.size > 0) {
                        val mainlayout = findViewById<LinearLayout>(R.id.mainback)
                        // card height follows the card's aspect ratio
                        val h = (mainlayout.width.toDouble() * 0.63742).toInt()

                        findViewById<LinearLayout>(R.id.mainback).layoutParams = FrameLayout.LayoutParams(
                            findViewById<LinearLayout>(R.id.mainback).width,
                            h
                        )
                        Log.d("height of card", findViewById<LinearLayout>(R.id.mainback).height.toString())

                        findViewById<LinearLayout>(R.id.mainback).layoutParams = FrameLayout.LayoutParams(
                            findViewById<LinearLayout>(R.id.mainback).width,
                            h
                        )
                        Log.d("height new of card", findViewById<LinearLayout>(R.id.mainback).height.toString())

                        // The prev arrow uses `line_color` on the first card and white otherwise.
                        // The next arrow follows the same rule for the last card. With a single
                        // card both arrows are greyed, since position 0 is also >= size - 1.
                        if (position == 0) {
                            findViewById<ImageView>(R.id.prev).setColorFilter(
                                ContextCompat.getColor(
                                    this@RewardListActivity,
                                    R.color.line_color
                                )
                            )
                        } else
                            findViewById<ImageView>(R.id.prev).setColorFilter(
                                ContextCompat.getColor(
                                    this@RewardListActivity,
                                    android.R.color.white
                                )
                            )


                        if (position >= cards!!.data.size - 1) {
                            findViewById<ImageView>(R.id.next).setColorFilter(
                                ContextCompat.getColor(
                                    this@RewardListActivity,
                                    R.color.line_color
                                )
                            )
                        } else
                            findViewById<ImageView>(R.id.next).setColorFilter(
                                ContextCompat.getColor(
                                    this@RewardListActivity,
                                    android.R.color.white
                                )
                            )
                        // Draws the card at the current position, which is 0 on first load.
                        setitem(position)
                    } else {
                        // With an empty list the card frame is hidden and only the message
                        // remains.
                        findViewById<FrameLayout>(R.id.fram_mail).visibility = View.GONE
                        findViewById<TextView>(R.id.txt_nocards).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txt_nocards).text = "No Rewards to display"
                    }
                    // These listeners are attached for both empty and non-empty lists, but only
                    // after a "passed" status. As a result `onClick` never runs while `cards` is
                    // null.
                    findViewById<ImageView>(R.id.next).setOnClickListener(this)
                    findViewById<ImageView>(R.id.prev).setOnClickListener(this)
                    findViewById<ImageView>(R.id.icBack).setOnClickListener(this)

                } else {
                    Toast.makeText(this@RewardListActivity, cards!!.message.toString(), Toast.LENGTH_SHORT).show()
                    findViewById<FrameLayout>(R.id.fram_mail).visibility = View.GONE
                    findViewById<TextView>(R.id.txt_nocards).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txt_nocards).text = "No Rewards to display"

                }

            } else {
                materialDialog.dismiss()
                // An error body with no "errors" object gives its message. Each message gets its
                // own leading newline.
                val validationErrors = Util.getErrors(obj)
                // Worked example: {"email":["a","b"]} gives "\na\nb". Keys are read in the JSON
                // object's iteration order.
                val errorKeysIt = validationErrors.keys()
                var errorMessage = ""

                while (errorKeysIt.hasNext()) {
                    val key = errorKeysIt.next()
                    val errorArr = validationErrors.getJSONArray(key)
                    // An empty array gives the range 0..-1, which adds nothing.
                    for (i in 0..errorArr.length() - 1) {
                        errorMessage += "\n" + errorArr.get(i)
                    }
                }


                MaterialDialog.Builder(this)
                    .title("Login failed!")
                    .content(errorMessage)
                    .positiveText("Okay")
                    .onPositive { dialog, which ->
                        dialog.dismiss()
                    }
                    .show()
            }
        }
    }

    /**
     * Shows the reward at `position`. The background is first reset to plain white so the previous
     * card's image does not stay visible while Picasso loads the new one. The click listener is
     * replaced so a tap always opens the card now on screen.
     */
    private fun setitem(position: Int) {

        val singleitem = cards!!.data.get(position)
        // The `background` setter and this reset run only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<LinearLayout>(R.id.mainback).background = null
            findViewById<LinearLayout>(R.id.mainback).setBackgroundColor(
                ContextCompat.getColor(
                    this@RewardListActivity,
                    android.R.color.white
                )
            )
        }
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }

            // Clears the white color and installs the loaded bitmap as the card background.
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<LinearLayout>(R.id.mainback).setBackgroundColor(
                        ContextCompat.getColor(
                            applicationContext,
                            android.R.color.transparent
                        )
                    )
                    findViewById<LinearLayout>(R.id.mainback).background =
                        BitmapDrawable(resources, bitmap)
                }

            }

            // A failed load leaves the card plain white.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

            }

        }
        // The target is stored as the view's tag because Picasso holds a `Target` only weakly.
        // Without another reference it could be collected before `onBitmapLoaded` runs.
        findViewById<LinearLayout>(R.id.mainback).tag = target
        Picasso.get().load(singleitem.image).into(target)
        findViewById<LinearLayout>(R.id.mainback).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The reward's image, QR code, code, expiry date and name are passed as extras
                // under these keys.
                val intent = Intent(this@RewardListActivity, RewardActivity::class.java)
                intent.putExtra("img", singleitem.image)
                intent.putExtra("qrimg", singleitem.qr_code)
                intent.putExtra("code", singleitem.code)
                intent.putExtra("expire", singleitem.reward_expiry_date)
                intent.putExtra("name", singleitem.name)


                startActivity(intent)
            }

        })
    }

    /**
     * The next and prev arrows move `position` by one only inside the list bounds. Clicks at
     * either end do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.next -> {
                if (position < cards!!.data.size - 1) {
                    // The pre-increment updates `position` before the call, so the new index is
                    // passed in.
                    ImageViewAnimatedChange(this, findViewById(R.id.mainback), ++position)
                }
            }
            R.id.prev -> {
                if (position > 0)
                    ImageViewAnimatedChange(this, findViewById(R.id.mainback), --position)
            }
            R.id.icBack -> {
                onBackPressed()
            }
        }
    }

    /**
     * Recolors both arrows for `pos` right away. It then fades `v` out over 250 ms, swaps in the
     * card at `pos` when the fade-out ends, and fades back in over 250 ms, about 500 ms in total.
     * `position` has already changed when this starts.
     */
    fun ImageViewAnimatedChange(c: Context, v: View, pos: Int) {
        if (pos == 0) {
            findViewById<ImageView>(R.id.prev).setColorFilter(
                ContextCompat.getColor(
                    this@RewardListActivity,
                    R.color.line_color
                )
            )
        } else
            findViewById<ImageView>(R.id.prev).setColorFilter(
                ContextCompat.getColor(
                    this@RewardListActivity,
                    android.R.color.white
                )
            )


        if (pos >= cards!!.data.size - 1) {
            findViewById<ImageView>(R.id.next).setColorFilter(
                ContextCompat.getColor(
                    this@RewardListActivity,
                    R.color.line_color
                )
            )
        } else
            findViewById<ImageView>(R.id.next).setColorFilter(
                ContextCompat.getColor(
                    this@RewardListActivity,
                    android.R.color.white
                )
            )

        val anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out)
        val anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in)
        anim_out.duration = 250
        anim_in.duration = 250
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The swap waits until the view is fully faded out, so the new image never appears
                // at full opacity before the fade-in.
                setitem(pos)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationStart(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }

}
