/*
 * Shows the signed-in member's coffee cards one at a time, and fetches the list from the server
 * each time the screen resumes. callwebservice sends an authenticated GET with the stored token
 * and parses the reply into VoucherCards. It then sizes the card frame, tints the arrows and
 * passes the current index to setitem, which loads that card's image as the frame background
 * through Picasso. onClick moves the shared position field within bounds, and
 * ImageViewAnimatedChange fades the frame out, swaps the card and fades it back in.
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

class CardsActivityCarosoul : BaseActivity(), View.OnClickListener {
    /**
     * Assigned only inside the success branch of callwebservice, and the arrow listeners are
     * attached only after that assignment, so the non-null reads in onClick and
     * ImageViewAnimatedChange happen once it holds a value.
     */
    var cards: VoucherCards? = null
    /**
     * Index into cards.data of the card on screen. The clamp in callwebservice and the bounds
     * checks in onClick keep it in 0..size-1. It is not reset on resume, so a reload keeps showing
     * the same card where it still exists.
     */
    var position: Int = 0

    data class Item(val title: String, val icon: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.caro_activity_main)

    }

    override fun onResume() {


        super.onResume()

        // Fetching here rather than in onCreate reloads the list every time the activity comes
        // back to the foreground.
        callwebservice()
    }

    override fun init() {

    }

    /**
     * The progress dialog cannot be cancelled, so the screen stays blocked until the callback
     * dismisses it on either the success or the failure branch.
     */
    private fun callwebservice() {
        val builder = MaterialDialog.Builder(this)
                .title("Getting CardList")
                .content("Please wait..")
                .progress(true, 0)
                .cancelable(false)

        val dialog = builder.build()
        dialog.show()

        val map: HashMap<String, String> = HashMap<String, String>()
        val headerMap = HashMap<String, String>()
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null)
        headerMap["Accept"] = "application/json"
        headerMap["Authorization"] = "Bearer $token"

        val controller = APIController(ServiceVolley())
        val url = "/members/get-coffee-card-list"
        Log.d("Request body", Util.convertHashMapToJsonObject(map).toString())
        Log.v("Request body", "= ======== Requ" + Util.convertHashMapToJsonObject(map).toString())
        Log.v("Request body", "= ======== header" + headerMap.keys.toString())

        controller.get(url, headerMap) { response, isSuccess ->
            val gson = Gson()
            // This is parsed before the success check; a body that is not a JSON object is read as
            // its message.
            val jObj = Util.parseJsonObject(response)
            if (isSuccess) {
                dialog.dismiss()
                val type = object : TypeToken<VoucherCards>() {}.type
                cards = gson.fromJson(response, type)
                // A successful HTTP reply can still carry a status other than "passed". In that
                // case its message is toasted and the empty state is shown.
                if (cards!!.metadata.status!!.contentEquals("passed")) {
                    if (cards!!.data.size > 0) {
                        // A list that shrank while away shows its new last card.
                        if (position > cards!!.data.size - 1) position = cards!!.data.size - 1

                        val fram_mail = findViewById<FrameLayout>(R.id.fram_mail)
                        fram_mail.visibility = View.VISIBLE

                        val txt_nocards = findViewById(R.id.txt_nocards) as TextView
                        txt_nocards.visibility = View.GONE

                        // Card height follows the card image's aspect ratio
                        val mainBack = findViewById(R.id.mainback) as LinearLayout
                        // Height is 0.63742 of the current frame width. For example, a width of
                        // 1080 px gives 688.41, which toInt truncates to 688 px.
                        val ratio: Double = mainBack.width * 0.63742

                        mainBack.layoutParams = FrameLayout.LayoutParams(mainBack.width, ratio.toInt())
                        Log.d("height of card", mainBack.height.toString())

                        mainBack.layoutParams = FrameLayout.LayoutParams(mainBack.width, ratio.toInt())
                        Log.d("height new of card", mainBack.height.toString())
                        // The prev arrow is dimmed with line_color on the first card and the next
                        // arrow on the last. With 3 cards and position 2, next is dimmed and prev
                        // stays white. ImageViewAnimatedChange repeats these rules after each
                        // step.
                        if (position == 0) {
                            (findViewById(R.id.prev) as ImageView).setColorFilter(ContextCompat.getColor(this, R.color.line_color))
                        } else
                            (findViewById(R.id.prev) as ImageView).setColorFilter(ContextCompat.getColor(this, android.R.color.white))

                        if (position >= cards!!.data.size - 1) {
                            (findViewById(R.id.next) as ImageView).setColorFilter(ContextCompat.getColor(this, R.color.line_color))
                        } else {
                            (findViewById(R.id.next) as ImageView).setColorFilter(ContextCompat.getColor(this, android.R.color.white))

                        }

                        setitem(position)
                    } else {
                        // An empty list hides the card frame and shows the no-cards text instead.
                        // The arrow and button listeners below are still attached.
                        val fram_mail = findViewById(R.id.fram_mail) as FrameLayout
                        fram_mail.visibility = View.GONE

                        val txt_nocards = findViewById(R.id.txt_nocards) as TextView
                        txt_nocards.visibility = View.VISIBLE

                    }

                    (findViewById(R.id.next) as ImageView).setOnClickListener(this)
                    (findViewById(R.id.prev) as ImageView).setOnClickListener(this)
                    (findViewById(R.id.icBack) as ImageView).setOnClickListener(this)
                    (findViewById(R.id.btnAddCard) as Button).setOnClickListener(this)
                } else {
                    Toast.makeText(this, cards!!.message.toString(), Toast.LENGTH_SHORT).show()
                    val fram_mail = findViewById(R.id.fram_mail) as FrameLayout
                    fram_mail.visibility = View.GONE

                    val txt_nocards = findViewById(R.id.txt_nocards) as TextView
                    txt_nocards.visibility = View.VISIBLE
                }

            } else {
                dialog.dismiss()
                // The error body is read as an object whose keys each map to an array of messages.
                // Every message is appended with a leading newline, so {"email":["a","b"]} yields
                // "\na\nb". An empty array adds nothing, because 0..-1 is an empty range.
                val errorArray = Util.getErrors(jObj)

                var errorMessage = ""
                val keys = errorArray.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val array = errorArray.getJSONArray(key)
                    for (count in 0..(array.length() - 1)) {
                        errorMessage = errorMessage + "\n" + array.get(count)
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

    /**
     * cards must already be set and position must lie within data. The frame is first reset to
     * plain white so the previous card does not stay visible while the new image loads.
     */
    private fun setitem(position: Int) {
        val card = cards!!.data.get(position)

        // Both the reset and the image swap in onBitmapLoaded are guarded by this API-level check,
        // so below Jelly Bean the frame keeps whatever background it already had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            (findViewById(R.id.mainback) as LinearLayout).background=null
            (findViewById(R.id.mainback) as LinearLayout).setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        }

        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    (findViewById(R.id.mainback) as LinearLayout).setBackgroundColor(ContextCompat.getColor(applicationContext, android.R.color.transparent))

                    // Passing resources lets the drawable scale the bitmap for the screen density.
                    val drawable = BitmapDrawable(resources, bitmap)
                    (findViewById(R.id.mainback) as LinearLayout).background = drawable
                }
            }

            // On a failed load nothing changes, so the frame stays white.
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {



                        }
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }
        }
        // Keeps a strong reference to the target while Picasso loads
        (findViewById(R.id.mainback) as LinearLayout).tag = target
        // The load is asynchronous: the background changes only when onBitmapLoaded runs, which
        // can be after any fade that follows has finished.
        Picasso.get()
                .load(card.coffee_card_image)
                .into(target)

        (findViewById(R.id.mainback) as LinearLayout).setOnClickListener {
        }
    }

    /**
     * prev and next change position only when a neighbouring card exists, so clicks at either end
     * do nothing. position is updated before the animation starts, and each animation carries its
     * own copy of the index.
     */
    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.icBack -> {
                onBackPressed()

            }
            R.id.prev -> {

                if (position > 0) {
                    val mainBack = findViewById(R.id.mainback) as LinearLayout

                    position--
                    ImageViewAnimatedChange(this, mainBack, position)
                }
            }
            R.id.next -> {
                if (position < cards!!.data.size - 1) {
                    val mainBack = findViewById(R.id.mainback) as LinearLayout
                    position++
                    ImageViewAnimatedChange(this, mainBack, position)
                }
            }


        }
    }

    /**
     * Tints the arrows for the new index with the same rules used after loading, then runs a 250
     * ms fade-out on v followed by a 250 ms fade-in. A step therefore takes about half a second,
     * plus whatever time the image load needs.
     */
    fun ImageViewAnimatedChange(c: Context, v: View, pos: Int) {
        if (pos == 0) {
            (findViewById(R.id.prev) as ImageView).setColorFilter(ContextCompat.getColor(this, R.color.line_color))
        } else
            (findViewById(R.id.prev) as ImageView).setColorFilter(ContextCompat.getColor(this, android.R.color.white))

        if (pos >= cards!!.data.size - 1) {
            (findViewById(R.id.next) as ImageView).setColorFilter(ContextCompat.getColor(this, R.color.line_color))
        } else {
            (findViewById(R.id.next) as ImageView).setColorFilter(ContextCompat.getColor(this, android.R.color.white))

        }
        val anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out)
        val anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in)

        anim_out.duration = 250
        anim_in.duration = 250


        // Fade out, swap the card, then fade back in
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The card is swapped between the two fades, so setitem's white reset happens out
                // of sight before the frame fades back in.
                setitem(pos)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        v.startAnimation(anim_out)
    }

}
