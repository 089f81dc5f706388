/*
 * Fetches the signed-in member's cards from "/members/get-member-cards" and shows one card at a
 * time on the screen, with a vertical carousel holding the list. The request carries a bearer
 * token read from the default shared preferences; a "passed" response fills `cards`, sizes
 * `mainback`, sets the arrow tints and shows the item at `position`. `setitem` loads the card's
 * template image through Picasso, then fills the QR code, name, expiry, category and member number
 * once the bitmap arrives. Prev and next clicks step `position` and swap the shown card with a
 * fade-out and fade-in. A failed request lists the server's error messages in a dialog.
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
import androidx.databinding.DataBindingUtil

import com.afollestad.materialdialogs.MaterialDialog
import com.azoft.carousellayoutmanager.CarouselLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.EncodeHintType
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.adapter.CrouselAdapter
import io.validate.memberme.databinding.ActivityOrganizationBinding
import io.validate.memberme.model.membercard.Membercards
import io.validate.memberme.webservices.APIController
import io.validate.memberme.webservices.ServiceVolley
import io.validate.util.Util

import kotlinx.android.synthetic.main.activity_organization.*

import net.glxn.qrgen.android.QRCode

import org.json.JSONObject

/**
 * Holds the state shared by its methods. `cards` is set by the request callback, `position` is
 * read by `onClick`, `setitem` and the arrow tinting, and `dialog` is shown by `setitem` and
 * dismissed by the Picasso callbacks.
 */
class OrganizationActivity : BaseActivity(), View.OnClickListener {
    lateinit var binding: ActivityOrganizationBinding
    /**
     * Stays null until a successful response is parsed. The click handlers dereference it with
     * `!!`, and they are registered only after it is set.
     */
    var cards: Membercards? = null
    /**
     * Must be built before `setitem` runs, because `setitem` calls `dialog!!.show()`; `onCreate`
     * builds it before starting the request.
     */
    var dialog: MaterialDialog? = null
    override fun init() {}
    /**
     * Index into `cards.getData()` of the card on screen. It starts at 0, and only `onClick`
     * changes it, within 0 to size - 1.
     */
    var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This progress dialog is reused for every template image load. The request uses its own
        // dialog.
        dialog = MaterialDialog.Builder(this)
            .title("Getting CardList")
            .content("Please wait..")
            .progress(true, 0)
            .build()

        binding = DataBindingUtil.setContentView(this, R.layout.activity_organization)
        // Together with `setMaxVisibleItems(1)`, at most one carousel item shows at a time.
        val layoutmanager = CarouselLayoutManager(CarouselLayoutManager.VERTICAL)
        layoutmanager.setMaxVisibleItems(1)
        binding.rc.layoutManager = layoutmanager
        binding.rc.setHasFixedSize(true)
        // Comes after `setContentView`, because the response callback uses `binding.rc`.
        callwebservice()
    }

    private fun callwebservice() {
        // Not cancelable, so the user cannot dismiss it while the request is running; both
        // branches of the callback dismiss it.
        val customAlertDialog = MaterialDialog.Builder(this)
                .title("Getting CardList")
                .content("Please wait..")
                .progress(true, 0)
                .cancelable(false)
                .build()
        customAlertDialog.show()
        // Left empty; it is only logged and is not sent with the GET.
        val map = HashMap<String, String>()

        val header = HashMap<String, String>()


        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // If no token is stored, `getString` returns null and `toString()` turns it into the text
        // "null", so the header reads "Bearer null".
        val token = sharedPreferences.getString("token", null).toString()

        header["Accept"] = "application/json"
        header["Authorization"] = "Bearer $token"

        val apiController = APIController(ServiceVolley())

        Log.d("Request body", Util.convertHashMapToJsonObject(map).toString())
        apiController.get("/members/get-member-cards", header)
        { result, success ->
            val gson = Gson()
            // The body is parsed before success is checked; a response that is not a JSON
            // object is read as its message.
            var jsonRootObject: JSONObject = Util.parseJsonObject(result)
            if (success) {
                customAlertDialog.dismiss()
                val type = object : TypeToken<Membercards>() {}.type
                // `cards!!` and `status!!` below throw if the body does not parse into
                // `Membercards` or has no status.
                cards = gson.fromJson(result, type)
                val metadata = cards!!.getMetadata()
                val status = metadata.status
                if (status!!.contentEquals("passed")) {
                    // The adapter is set even when the list is empty. Only the sizing and display
                    // below need at least one item.
                    binding.rc.adapter = CrouselAdapter(this, cards!!.getData())

                    if (cards!!.getData().size > 0) {
                        // card height keeps the card's aspect ratio
                        val width = mainback.width
                        // Height is 0.63742 of the width. For example, a width of 1080 gives (1080
                        // * .63742).toInt() = 688.
                        val ratio = (width * .63742).toInt()
                        mainback.layoutParams = FrameLayout.LayoutParams(
                            mainback.width,
                            ratio
                        )
                        Log.d("height of card", mainback.height.toString())
                        mainback.layoutParams = FrameLayout.LayoutParams(
                            mainback.width,
                            ratio
                        )
                        Log.d("height new of card", mainback.height.toString())




                        // An arrow is dimmed with `line_color` at its end of the list and white
                        // otherwise. With 3 items at position 2, prev is white and next is dimmed
                        // (2 >= 2); with 1 item, both are dimmed.
                        if (position == 0)
                            prev.setColorFilter(
                                ContextCompat.getColor(this, R.color.line_color)
                            )
                        else
                            prev.setColorFilter(
                                ContextCompat.getColor(
                                    this,
                                    android.R.color.white
                                )
                            )
                        if (position >= cards!!.getData().size - 1)
                            next.setColorFilter(
                                ContextCompat.getColor(this, R.color.line_color)
                            )
                        else
                            next.setColorFilter(
                                ContextCompat.getColor(
                                    this,
                                    android.R.color.white
                                )
                            )

                        setitem(position)
                    }
                    // Registered only for a "passed" status. With an empty list, both bounds
                    // checks in `onClick` are false (0 > 0, and 0 < -1), so clicks do nothing.
                    next.setOnClickListener(this)
                    prev.setOnClickListener(this)
                    binding.icBack.setOnClickListener(this)
                } else {
                    // A parsed response whose status is not "passed" shows only its message.
                    Toast.makeText(this, cards!!.getMessage().toString(), Toast.LENGTH_SHORT).show()
                }
            } else {
                customAlertDialog.dismiss()

                // A failure body's "errors" object maps each key to an array of messages; without
                // one, its message is shown.
                val errors = Util.getErrors(jsonRootObject)
                // Joins every message of every key, each one preceded by a newline. For example,
                // {"email":["a","b"],"password":["c"]} becomes "\na\nb\nc". Keys with empty arrays
                // add nothing because `lastindex` is -1.
                val keys = errors.keys()
                var errormessage = ""
                while (keys.hasNext()) {
                    val eachkey = keys.next()
                    val jsonarray_each_key_message = errors.getJSONArray(eachkey)
                    val lastindex = jsonarray_each_key_message.length() - 1
                    if (lastindex >= 0) {
                        for (i in 0..lastindex) {
                            val eachmessage = jsonarray_each_key_message[i]
                            errormessage += "\n" + eachmessage
                            if (i == lastindex) {
                                break
                            }
                        }
                    }
                }

                // Every failure of this request is shown under the title "Login failed!".
                MaterialDialog.Builder(this).title("Login failed!").content(errormessage)
                    .positiveText("Okay")
                    .onPositive { dialog, which ->
                        dialog.dismiss()

                    }
                    .show()
            }
        }
    }

    /**
     * Clears `mainback` to white and shows the progress dialog, then loads the item's template
     * image. All view updates for the item happen in `onBitmapLoaded`. On failure, the previous
     * item's text stays in place.
     */
    private fun setitem(position: Int) {
        val singleitem = cards!!.getData().get(position)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainback.setBackground(null)
            mainback.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        }
        dialog!!.show()
        val picasso = Picasso.get()
        picasso.isLoggingEnabled = true
        val target: Target = object : Target {
            override fun onBitmapLoaded(
                bitmap: Bitmap?,
                from: Picasso.LoadedFrom?
            ) {
                // Everything in this callback, the dialog dismissal included, runs only on Jelly
                // Bean or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    dialog!!.dismiss()
                    mainback.setBackgroundColor(
                        ContextCompat.getColor(
                            this@OrganizationActivity.getApplicationContext(),
                            android.R.color.transparent
                        )
                    )
                    // The downloaded template becomes the card background, and the member's fields
                    // are drawn over it.
                    mainback.setBackground(
                        BitmapDrawable(
                            resources,
                            bitmap
                        )
                    )
                    // Encodes the item's validate id as a QR bitmap with zero margin.
                    val qrcode =
                        QRCode.from(singleitem.getValidateId())
                            .withHint(
                                EncodeHintType.MARGIN,
                                "0"
                            )
                            .bitmap()
                    image.setImageBitmap(qrcode)
                    membername.setText(
                        singleitem.getFirstName() + " " + singleitem.getLastName()
                    )
                    if (singleitem.getRenewal() != null) {
                        try {
                            // Cleared first, so that a renewal value which does not split into
                            // three dash-separated parts throws, gets caught, and leaves the
                            // expiry blank rather than showing the previous card's date.
                            expirydate.setText("")
                            // renewal is "yyyy-MM-dd HH:mm:ss", shown as dd/MM/yyyy
                            val renew = singleitem.getRenewal().toString()
                                .split(" ")
                            val onlydate =
                                renew.get(0).split("-")
                            // Reverses the date parts, so year-month-day shows as day/month/year
                            // after "Expiry: ".
                            expirydate.setText(
                                "Expiry: " + onlydate.get(2) + "/" + onlydate.get(
                                    1
                                ) + "/" + onlydate.get(
                                    0
                                )
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        expirydate.setText("")
                    }
                    category.setText(singleitem.getSubscription())
                    memberno.setText("Member # " + singleitem.getMemberId())
                }
            }

            override fun onBitmapFailed(
                e: java.lang.Exception?,
                errorDrawable: Drawable?
            ) {
                dialog!!.dismiss()
                // A null exception dismisses the dialog without a message.
                if (e != null) {
                    Toast.makeText(
                        this@OrganizationActivity,
                        e.message + "",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        // keeps a strong reference so Picasso's weakly held target is not collected
        mainback.tag = target
        // Loading is asynchronous. `setitem` returns at once, and the target callbacks finish the
        // display later.
        picasso.load(singleitem.getTemplate().url).into(target)
    }

    /**
     * `position` is changed before the animation starts, so a quick second click steps again from
     * the new index.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ic_back -> {
                this@OrganizationActivity.onBackPressed()
            }
            R.id.prev -> {
                // Pre-decrement, so the new index is both stored and passed. At position 0,
                // nothing happens.
                if (position > 0) ImageViewAnimatedChange(
                    this@OrganizationActivity,
                    mainback,
                    --position
                )
            }

            R.id.next -> {
                // Moves forward only while a later item exists; at the last index, the click is
                // ignored.
                if (position < cards!!.getData().size - 1) ImageViewAnimatedChange(
                    this@OrganizationActivity,
                    mainback,
                    ++position
                )
            }
        }
    }

    /**
     * Retints the arrows for `pos`, then fades `v` out over 250 ms. When the fade-out ends, it
     * calls `setitem(pos)` and fades `v` back in. Because the image loads asynchronously, the
     * fade-in can show the white background before the new template arrives.
     */
    fun ImageViewAnimatedChange(c: Context, v: View, pos: Int) {

        if (pos == 0)
            prev.setColorFilter(
                ContextCompat.getColor(this, R.color.line_color)
            )
        else
            prev.setColorFilter(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        // Same end-of-list rule as in the response callback, applied to the target index.
        if (pos >= cards!!.getData().size - 1)
            next.setColorFilter(
                ContextCompat.getColor(this, R.color.line_color)
            )
        else
            next.setColorFilter(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )

        val anim = AnimationUtils.loadAnimation(c, android.R.anim.fade_out)
        val anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in)
        // Both halves of the swap take 250 ms each, about half a second in total.
        anim.setDuration(250)
        anim_in.setDuration(250)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // Runs only after the fade-out completes, so the old card's content stays visible
                // while it fades.
                setitem(pos)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                // The fade-in starts right after `setitem` is called and does not wait for the
                // image to load.
                v.startAnimation(anim_in)
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        // Starts the fade-out. The listener above chains the content change and the fade-in.
        v.startAnimation(anim)
    }
}
