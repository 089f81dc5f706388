/*
 * Holds view references for every row layout used by the card, log and member card adapters. Each
 * adapter reads only the fields its own layout provides.
 */
package io.validate.memberme.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.validate.memberme.R;
import io.validate.memberme.SquareImageView;

public class PolicyRowViewHolder extends RecyclerView.ViewHolder {
    public TextView txt_card_title, txt_log_orgname, txt_log_date, txt_log_qty,category,expirydate, membername, memberno;
    public LinearLayout mainback;
    public ImageView img_card;
    SquareImageView image;

    /**
     * findViewById returns null for ids missing from the inflated layout, so fields that belong to
     * another adapter's row stay null and must not be used.
     */
    public PolicyRowViewHolder(View itemView, Context context) {
        super(itemView);

        txt_log_orgname = itemView.findViewById(R.id.txt_log_orgname);
        txt_log_date = itemView.findViewById(R.id.txt_log_date);
        txt_log_qty = itemView.findViewById(R.id.txt_log_qty);
        img_card = itemView.findViewById(R.id.img_card);
        mainback = itemView.findViewById(R.id.mainback);
        membername = itemView.findViewById(R.id.membername);
        memberno = itemView.findViewById(R.id.memberno);
        category = itemView.findViewById(R.id.category);
        expirydate = itemView.findViewById(R.id.expirydate);
        image = itemView.findViewById(R.id.image);
    }
}
