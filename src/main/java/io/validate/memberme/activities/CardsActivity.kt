/*
 * Shows the member's cards one at a time. Each onResume fetches the card list behind a progress
 * dialog that cannot be cancelled, parses it into cards, and draws the card at position. The prev
 * and next arrows move position by one and call ImageViewAnimatedChange, which fades the card out,
 * calls setitem for the new index, and fades it back in. The fetch callback, onClick and the
 * animation all read and change cards and position. Click listeners are attached only after a
 * response has been parsed with a passed status.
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
import android.widget.FrameLayout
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

import kotlinx.android.synthetic.main.activity_voucher.*

class CardsActivity : BaseActivity(), View.OnClickListener {
    // Holds the last parsed response. It is null until the first successful fetch and is replaced
    // by each later one.
    var cards: VoucherCards? = null
    // Index into cards.data of the card on screen. It keeps its value across onResume, so a
    // refetch returns to the same card.
    var position = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher)


    }
    override fun init() {}

    // The list is fetched again on every resume, so coming back to the screen refreshes it, and
    // each fetch shows its own progress dialog.
    override fun onResume() {
        super.onResume()
        callwebservice()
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
        // The token is read from default shared preferences under "token" and sent as a Bearer
        // credential.
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null).toString()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $token"
        val apiController = APIController(ServiceVolley())
        // params is never filled; it is only logged, and the GET sends the headers alone.
        Log.d("Request body", Util.convertHashMapToJsonObject(params).toString())
        Log.v("Request body", "= ======== Requ" + Util.convertHashMapToJsonObject(params).toString())
        Log.v("Request body", "= ======== header" + headers.keys)
        // The callback gets the raw body and a success flag. Both branches dismiss the progress
        // dialog before showing anything else.
        apiController.get("/members/get-coffee-card-list", headers)
        { response, isSuccess ->
            val gson = Gson()
            // Parsed before the branch; a body that is not a JSON object is read as its message.
            val jsonObject = Util.parseJsonObject(response)
            if (isSuccess) {
                dialog.dismiss()
                val type = object : TypeToken<VoucherCards?>() {}.type
                cards = gson.fromJson(response, type)

                // Cards are shown only when the status is exactly "passed". Any other status shows
                // the response message as a toast, along with the empty-state text.
                if (cards!!.metadata.status!!.contentEquals("passed")) {

                    if (cards!!.data.size > 0) {
                        // A list that shrank while away shows its new last card.
                        if (position > cards!!.data.size - 1) position = cards!!.data.size - 1
                        fram_mail.visibility = View.VISIBLE
                        txt_nocards.visibility = View.GONE
                        // card height in proportion to its width
                        val pxHeight = (mainback.width * 0.63742).toInt()

                        // For example, a card 1000 px wide gets a height of 637 px, because 1000 ×
                        // 0.63742 = 637.42 and toInt truncates it.
                        mainback.setLayoutParams(FrameLayout.LayoutParams(mainback.width, pxHeight))
                        Log.d("height of card", "" + mainback.height)
                        mainback.layoutParams = FrameLayout.LayoutParams(mainback.width, pxHeight)
                        Log.d("height new of card", "" + mainback.height)
                        // The arrow at either end of the list is tinted line_color and the other
                        // arrow white, the same rule ImageViewAnimatedChange applies after each
                        // move. With a single card, both arrows get line_color.
                        if (position == 0) {
                            prev.setColorFilter(ContextCompat.getColor(this, R.color.line_color))
                        } else {
                            prev.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
                        }
                        if (position >= cards!!.data.size - 1) {
                            next.setColorFilter(ContextCompat.getColor(this, R.color.line_color))
                        } else {
                            next.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
                        }
                        setitem(position)
                    } else {
                        fram_mail.visibility = View.GONE
                        txt_nocards.visibility = View.VISIBLE
                    }


                    // Listeners are attached only here, after a passed response has set cards, so
                    // onClick can read it. They are attached even when the list is empty.
                    next.setOnClickListener(this)
                    prev.setOnClickListener(this)
                    icBack.setOnClickListener(this)
                    btnAddCard.setOnClickListener(this)
                } else {

                    Toast.makeText(this, cards!!.message.toString(), Toast.LENGTH_SHORT).show()

                    fram_mail.visibility = View.GONE
                    txt_nocards.visibility = View.VISIBLE
                }

            } else {
                dialog.dismiss()
                // Each error key maps to an array of messages, and every message is appended on
                // its own line. For example, {"email":["a","b"]} gives the text "\na\nb".
                val error = Util.getErrors(jsonObject)
                val keys = error.keys()
                var errorMessage = ""
                while (keys.hasNext()) {
                    val ar = error.getJSONArray(keys.next())
                    for (q in 0..ar.length() - 1) {
                        errorMessage = errorMessage + "\n" + ar.get(q)
                    }
                }
                MaterialDialog.Builder(this)
                        .title("Login failed!")
                        .content(errorMessage)
                        .positiveText("Okay")
                        .onPositive { dialog, _ -> dialog.dismiss() }

                        .show()


            }
        }

    }

    // Draws the card at the given index, which must be within cards.data. The background is first
    // reset to plain white and is replaced by the card image once Picasso delivers the bitmap. If
    // the load fails, the white background stays.
    private fun setitem(position: Int) {

        val data = cards!!.data.get(position)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainback.background = null
            mainback.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        }
        val target: Target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                //show the bitmap as the card background

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mainback.setBackgroundColor(ContextCompat.getColor(applicationContext, android.R.color.transparent));
                    mainback.background = BitmapDrawable(resources, bitmap)
                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        //keep the target in the layout's tag
        mainback.tag = target
        //the tag keeps a reference to the target so it doesn't get gc'ed while loading
        Picasso.get()
                .load(data.coffee_card_image)
                .into(target)

        mainback.setOnClickListener {

        }
    }

    // next and prev move only when another card exists in that direction, so position stays within
    // 0..size-1. The pre-increment or pre-decrement updates position before the animation begins.
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.noDataLL -> {
            }
            R.id.btnAddCard -> {

            }
            R.id.icBack -> {
                onBackPressed()
            }
            R.id.next -> {
                if (position < cards!!.data.size - 1) {
                    ImageViewAnimatedChange(this, mainback, ++position)
                }
            }
            R.id.prev -> {
                if (position > 0) {
                    ImageViewAnimatedChange(this, mainback, --position)
                }
            }
        }
    }

    // Tints the arrows for pos immediately, then fades v out over 250 ms. When the fade-out ends,
    // it draws card pos with setitem and fades v back in over 250 ms, so the image is swapped
    // while v is hidden.
    fun ImageViewAnimatedChange(c: Context, v: View, pos: Int) {

        if (pos == 0) {
            prev.setColorFilter(ContextCompat.getColor(this, R.color.line_color))
        } else {
            prev.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
        }
        if (pos >= cards!!.data.size - 1) {
            next.setColorFilter(ContextCompat.getColor(this, R.color.line_color))
        } else {
            next.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
        }
        // loadAnimation returns a new Animation on each call, so setting the durations here
        // affects only this transition.
        val anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out)
        val anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in)
        anim_out.duration = 250
        anim_in.duration = 250
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                setitem(pos)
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
