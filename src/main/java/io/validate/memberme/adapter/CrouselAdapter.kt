/*
 * Shows membership cards in a RecyclerView, one inflated item layout per Datum in the list given
 * at construction. Each bind starts an asynchronous Picasso load that later sets the card
 * background, then encodes validateId as a QR bitmap and fills the name, category, member number
 * and expiry text. No method here replaces or edits the list after construction.
 */
package io.validate.memberme.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidmads.library.qrgenearator.QRGEncoder

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.validate.memberme.R
import io.validate.memberme.SquareImageView
import io.validate.memberme.model.membercard.Datum

class CrouselAdapter(val context: Context, cards :  List<Datum>) : RecyclerView.Adapter<CrouselAdapter.ViewHolder>(){

    /**
     * Keeps the passed list as is; getItemCount and onBindViewHolder both read it by position.
     */
    val items : List<Datum> = cards


    /**
     * Looks up each child view once per holder, so rebinding a recycled view needs no further
     * searches.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: SquareImageView = itemView.findViewById(R.id.image)
        val membername: TextView = itemView.findViewById(R.id.membername)
        val category: TextView = itemView.findViewById(R.id.category)
        val memberid : TextView = itemView.findViewById(R.id.memberno)
        val mainback : LinearLayout = itemView.findViewById(R.id.mainback)
        val expiry : TextView = itemView.findViewById(R.id.expirydate)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item, parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: Datum = items[position]



        // The background changes only when the bitmap arrives; a failed load leaves the view's
        // current background unchanged.
        Picasso.get().load(item.template.url).into(object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                // View.setBackground exists from API 16 on, so older devices get no background
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.mainback.background = BitmapDrawable(context.getResources(), bitmap)
                }
            }
        }.also { holder.mainback.tag = it }) // the tag holds the target: Picasso keeps only a weak reference

         // If encoding throws, the error is only logged and the image view keeps whatever bitmap
         // it already showed.
         val qrgEncoder = QRGEncoder(item.validateId, null, "TEXT_TYPE", 250)

            try {
                val bitmap = qrgEncoder.encodeAsBitmap()
                holder.imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                Log.v("qrcode", e.toString())
            }

        holder.membername.text = item.firstName+" "+item.lastName
            // Takes the part before the first space and reorders yyyy-MM-dd into dd/MM/yyyy; with no
            // renewal, or text not in that shape, the expiry stays empty.
            holder.expiry.text = ""
            if(item.renewal != null) {
                try {
                    var renewal = item.renewal.toString()
                    var parts = renewal.split(" ")
                    var date = parts[0].split("-")
                    // Text "Y-M-D rest" gives "Expiry: D/M/Y"; dash parts after the third are
                    // ignored, and fewer than three throw an index error that the catch absorbs.
                    holder.expiry.text = "Expiry: " + date[2]+"/"+date[1]+"/"+date[0]
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

        holder.category.text = item.subscription
        holder.memberid.text = "Member # "+ item.memberId
    }
}
