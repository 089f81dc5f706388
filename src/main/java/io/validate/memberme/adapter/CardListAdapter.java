/*
 * Shows a list of cards in a RecyclerView, one Picasso-loaded image per row. A tap on that image
 * does what the classStr given at construction selects: "3" opens a reward screen, "1" shows a QR
 * dialog over the current screen, and any other value opens a full-screen QR activity. The list is
 * kept by reference, so callers change it and then call notifyDataChanged to redraw.
 */
package io.validate.memberme.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.validate.memberme.R;
import io.validate.memberme.activities.QRCodeFullScreen;
import io.validate.memberme.activities.RewardActivity;
import io.validate.memberme.model.Card;

import java.util.Calendar;
import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Card> mItemList;
    Context mContext;
    OnLoadMoreListener loadMoreListener;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    boolean isLoading = false, isMoreDataAvailable = true;
    Calendar startCalendar;
    String type, classStr;

    /**
     * Keeps the caller's list without copying it and records the construction time in
     * startCalendar. classStr must not be null, because the click handler calls equals on it.
     */
    public CardListAdapter(List<Card> mItemList, Context mContext, String classStr) {
        this.mItemList = mItemList;
        this.mContext = mContext;
        startCalendar = Calendar.getInstance();
        this.classStr = classStr;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_card_list, parent, false);

        return new PolicyRowViewHolder(itemView, mContext);

    }

    /**
     * Sizes overlay to fill its FrameLayout parent and tints it black. The multiply moves value
     * into the top byte, so 128 gives 0x80000000, black at about half opacity. Values from 0 to
     * 255 map directly, but 256 wraps to 0, which is fully clear.
     */
    public void setOverlay(View overlay, int value) {
        // value becomes the alpha byte of a black background
        overlay.setBackgroundColor(value * 0x1000000);
        FrameLayout.LayoutParams radialParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        radialParams.gravity = Gravity.NO_GRAVITY;
        overlay.setLayoutParams(radialParams);
        overlay.invalidate();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PolicyRowViewHolder rowHolder = (PolicyRowViewHolder) holder;
        final Card card = mItemList.get(position);

        // Picasso replaces any earlier request on the same ImageView, so a recycled holder shows
        // the card now at this position.
        Picasso.get().load(card.img_url).into(rowHolder.img_card);

        rowHolder.img_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The final card is captured by the listener, so a tap acts on the card bound here.
               // In the "3" branch the context must be an Activity, because it is cast to apply
               // the enter and exit animations.
               if(classStr.equals("3")){
                   Intent intent = new Intent(mContext, RewardActivity.class);
                   intent.putExtra("img",card.img_url);
                   intent.putExtra("qrimg",card.qr_url);
                   intent.putExtra("code",card.rw_code);
                   intent.putExtra("expire",card.reward_expiry_date);
                   intent.putExtra("name",card.title);
                   intent.putExtra("org",card.organization);
                   mContext.startActivity(intent);
                   ((Activity) mContext).overridePendingTransition(R.anim.enter, R.anim.exit);
               } else if(classStr.equals("1")){
                   // For any classStr other than "1" or "3", the intent passes card_name as name
                   // and title as code.
                   showDialog(mContext,card.qr_url,card.title);
               } else
                    mContext.startActivity(new Intent(mContext,QRCodeFullScreen.class).putExtra("url",card.qr_url).putExtra("name",card.card_name).putExtra("code",card.title).putExtra("id",card.id));
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Shows the QR image, with the icon drawable until it loads, above the name on a transparent
     * window. A null or empty name hides the label, and a tap on the QR closes the dialog. If any
     * step throws, the exception is printed and the dialog is not shown.
     */
    private void showDialog(final Context context, String qrlink, String name) {
        try {
            final View dialoglayout = LayoutInflater.from(context).inflate(R.layout.dialog_image, null);
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setView(dialoglayout);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ImageView img_qr = dialoglayout.findViewById(R.id.img_qr);
            TextView txt_card_code = dialoglayout.findViewById(R.id.txt_card_code);

            Picasso.get().load(qrlink).placeholder(R.drawable.icon).into(img_qr);

            if(name != null && !name.equals("")) txt_card_code.setText(name); else  txt_card_code.setVisibility(View.GONE);

            img_qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
