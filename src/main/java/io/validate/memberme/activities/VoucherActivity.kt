/*
 * Shows the signed-in member's vouchers one at a time as a card image. The list comes from the
 * "/members/get-member-vouchers" endpoint, which is called with a bearer token read from the
 * default shared preferences. onCreate starts the request, and its callback parses the body into
 * cards, sizes the card view, tints the arrows and shows the voucher at position through setitem,
 * which loads the front image with Picasso as the card's background. The arrow clicks move
 * position one step and call ImageViewAnimatedChange, which re-tints the arrows, fades the card
 * out, swaps the image and fades it back in. cards and position are shared by all of these, and
 * the click listeners are attached only inside the callback, after cards is set.
 */
package io.validate.memberme.activities

import android.content.Context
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

import org.json.JSONObject

class VoucherActivity: BaseActivity(), View.OnClickListener {
    /**
     * Stays null until a successful response is parsed; every later use force-unwraps it, so it
     * must only be read after the callback has assigned it.
     */
    var cards: VoucherCards? = null
    /**
     * Index into cards.data of the voucher on screen; onClick only moves it when a neighbour
     * exists, so it stays within 0..size-1 once cards are loaded.
     */
    var position = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher)
        // The request runs asynchronously, so the button below is hidden before any response
        // arrives.
        callwebservice()
        val btnAddCard = findViewById<Button>(R.id.btnAddCard)
        btnAddCard.visibility = View.INVISIBLE
    }

    private fun callwebservice() {
        val context: Context = this
        val dialog = MaterialDialog.Builder(context)
            .title("Getting CardList")
            .content("Please wait..")
            .progress(true, 0)
            .cancelable(false)
            .build()
        dialog.show()
        val params = HashMap<String, String>()
        val headers = HashMap<String, String>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing token gives null, and toString turns it into the text "null", which then goes
        // into the Authorization header.
        val token = preferences.getString("token", null).toString()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $token"
        val controller = APIController(ServiceVolley())
        // params stays empty and is not passed to get; it is only logged here.
        Log.d("Request body", Util.convertHashMapToJsonObject(params).toString())

        controller.get("/members/get-member-vouchers",
            headers) { response, success ->
            val gson = Gson()
            // The body is parsed before the success check; a body that is not a JSON object is
            // read as its message.
            val objResponse = Util.parseJsonObject(response)
            if (success) {
                dialog.dismiss()
                val type = object : TypeToken<VoucherCards?>() {}.type
                cards = gson.fromJson(response, type)
                // Any status other than "passed" goes to the else branch, which toasts the
                // response's message and shows the empty-list text.
                if (cards!!.metadata.status!!.contentEquals("passed")) {
                    if (cards!!.data.size > 0) {
                        // keep the card's aspect ratio
                        val desiredWidth = findViewById<LinearLayout>(R.id.mainback).width
                        // Height follows the card ratio: a view 1000 px wide becomes 637 px tall.
                        val desiredHeight = (desiredWidth * 0.63742).toInt()
                        findViewById<LinearLayout>(R.id.mainback).layoutParams = FrameLayout.LayoutParams(
                            findViewById<LinearLayout>(R.id.mainback).width,
                            desiredHeight
                        )
                        Log.d("height of card", findViewById<LinearLayout>(R.id.mainback).height.toString())
                        // The same layout params are applied a second time; the two log lines
                        // record the view's height around it.
                        findViewById<LinearLayout>(R.id.mainback).layoutParams = FrameLayout.LayoutParams(
                            findViewById<LinearLayout>(R.id.mainback).width,
                            desiredHeight
                        )
                        Log.d("height new of card", findViewById<LinearLayout>(R.id.mainback).height.toString())
                        // line_color marks an arrow with no card in that direction and white marks
                        // one that can move; with 3 cards and position 0, prev is dimmed and next
                        // is white, and with a single card both are dimmed.
                        if (position == 0) {
                            findViewById<ImageView>(R.id.prev).setColorFilter(
                                ContextCompat.getColor(
                                    this@VoucherActivity,
                                    R.color.line_color
                                )
                            )
                        } else {

                            findViewById<ImageView>(R.id.prev).setColorFilter(
                                ContextCompat.getColor(
                                    this@VoucherActivity,
                                    android.R.color.white
                                )
                            )
                        }
                        if (position >= cards!!.data.size - 1) {
                            findViewById<ImageView>(R.id.next).setColorFilter(
                                ContextCompat.getColor(
                                    this@VoucherActivity,
                                    R.color.line_color
                                )
                            )
                        } else {
                            findViewById<ImageView>(R.id.next).setColorFilter(
                                ContextCompat.getColor(
                                    this@VoucherActivity,
                                    android.R.color.white
                                )
                            )
                        }
                        setitem(position)
                    } else  {
                        findViewById<FrameLayout>(R.id.fram_mail).visibility = View.GONE
                        findViewById<TextView>(R.id.txt_nocards).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txt_nocards).text = "No Vouchers to display"
                    }

                    // Listeners are attached even when the list is empty; onClick then never
                    // moves, because position > 0 and position < size - 1 are both false.
                    findViewById<ImageView>(R.id.next).setOnClickListener(this)
                    findViewById<ImageView>(R.id.prev).setOnClickListener(this)
                    findViewById<ImageView>(R.id.icBack).setOnClickListener(this)


                } else {
                    Toast.makeText(this@VoucherActivity, cards!!.message.toString(), Toast.LENGTH_SHORT).show()
                    findViewById<FrameLayout>(R.id.fram_mail).visibility = View.GONE
                    findViewById<TextView>(R.id.txt_nocards).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txt_nocards).text = "No Vouchers to display"
                }
            } else {
                dialog.dismiss()
                // Without an "errors" object the body's message is shown; each key is expected to
                // map to an array of messages.
                val errors = Util.getErrors(objResponse)
                // Each message is added after a newline, so errorstr starts with "\n"; with no
                // keys the dialog content is empty.
                val keys = errors.keys()
                var errorstr = ""
                while (keys.hasNext()) {
                    val key = keys.next()
                    val messages = errors.getJSONArray(key)
                    // The range is empty when a key's array has no messages, so that key adds
                    // nothing.
                    for (i in 0..messages.length() - 1) {
                        errorstr = errorstr + "\n" + messages[i]
                    }
                }
                MaterialDialog.Builder(this@VoucherActivity)
                    .title("Login failed!")
                    .content(errorstr)
                    .positiveText("Okay")
                    .onPositive { dialog, which -> dialog.dismiss() }
                    .show()
            }
        }



    }

    private fun setitem(position: Int) {
        // position must be a valid index into cards.data, or this throws.
        val card = cards!!.data[position]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // The old image is cleared to plain white first, so the previous card does not stay
            // visible while the new image loads or if it fails.
            findViewById<LinearLayout>(R.id.mainback).background = null
            findViewById<LinearLayout>(R.id.mainback).setBackgroundColor(
                ContextCompat.getColor(this@VoucherActivity,
                    android.R.color.white))
        }

        val target: Target = object : Target {
            // An empty failure callback leaves the card white, with no error shown.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            // The downloaded bitmap replaces the white background; the transparent colour is set
            // just before and is then overwritten by the drawable.
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<LinearLayout>(R.id.mainback).setBackgroundColor(
                        ContextCompat.getColor(applicationContext,
                            android.R.color.transparent))
                    findViewById<LinearLayout>(R.id.mainback).background =
                        BitmapDrawable(resources, bitmap)

                }
            }
        }


        // Picasso keeps only a weak reference to a Target, so storing it in the view's tag keeps
        // it alive until the image arrives.
        findViewById<LinearLayout>(R.id.mainback).tag = target
        Picasso.get().load(card.frontImage).into(target)


        // The empty listener makes the card clickable without any action.
        findViewById<LinearLayout>(R.id.mainback).setOnClickListener { }
    }

    override fun init() {
    }

    override fun onClick(view: View?) {
        if (view != null) {
            val id = view.id
            if (id == R.id.prev) {
                if (position > 0) {
                    // The pre-decrement updates position before the call, so the method receives
                    // the new index.
                    ImageViewAnimatedChange(
                        this@VoucherActivity,
                        findViewById<View>(R.id.mainback),
                        --position
                    )
                }
            } else if (id == R.id.next) {
                // cards is force-unwrapped here, which is sound only because this listener is
                // attached after cards is parsed.
                if (position < cards!!.data.size - 1) {
                    ImageViewAnimatedChange(
                        this@VoucherActivity,
                        findViewById<View>(R.id.mainback),
                        ++position
                    )
                }
            }else if (id == R.id.icBack){
                onBackPressed()
            }
        }
    }


    /**
     * Takes the already-updated index pos and the view v to animate, and tints the arrows with the
     * same rule the callback uses.
     */
    fun ImageViewAnimatedChange(c: Context, v: View, pos: Int) {
        if (pos == 0) {
            findViewById<ImageView>(R.id.prev).setColorFilter(ContextCompat.getColor(
                this@VoucherActivity,
                R.color.line_color))
        } else {
            findViewById<ImageView>(R.id.prev).setColorFilter(
                ContextCompat.getColor(
                    this@VoucherActivity,
                    android.R.color.white
                )
            )
        }

        if (pos >= cards!!.data.size - 1) {
            findViewById<ImageView>(R.id.next).setColorFilter(ContextCompat.getColor(
                this@VoucherActivity,
                R.color.line_color))
        } else {
            findViewById<ImageView>(R.id.next).setColorFilter(
                ContextCompat.getColor(
                    this@VoucherActivity,
                    android.R.color.white
                )
            )
        }
        val anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out)
        val anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in)
        // Each half takes 250 ms, so one change takes about half a second.
        anim_out.duration = 250
        anim_in.duration = 250
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            // The image is swapped only after the fade-out ends, so the new card appears during
            // the fade-in rather than while the old one is still showing.
            override fun onAnimationEnd(animation: Animation) {
                setitem(pos)
                // The fade-in listener does nothing; the transition ends when the fade-in
                // finishes.
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }
}
