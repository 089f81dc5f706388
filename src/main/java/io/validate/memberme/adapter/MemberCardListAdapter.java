/*
 * Lists member ID cards as template images in a RecyclerView. Tapping a card opens a full-screen
 * dialog with the card template, a QR code built locally from validate_id, and the member's name,
 * number, category and formatted expiry. Fields the server marks with the text "null" are left
 * out, and separate try blocks keep one failing field from stopping the dialog. Rows come from
 * row_member_card_list through the shared PolicyRowViewHolder.
 */
package io.validate.memberme.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.EncodeHintType;
import com.squareup.picasso.Picasso;

import io.validate.memberme.R;
import io.validate.memberme.model.membercard.MemberIdCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.glxn.qrgen.android.QRCode;

public class MemberCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MemberIdCard> mItemList;
    Context mContext;
    OnLoadMoreListener loadMoreListener;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    boolean isLoading = false, isMoreDataAvailable = true;
    Calendar startCalendar;
    String type, classStr;

    public MemberCardListAdapter(List<MemberIdCard> mItemList, Context mContext, String classStr) {
        this.mItemList = mItemList;
        this.mContext = mContext;
        startCalendar = Calendar.getInstance();
        this.classStr = classStr;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_member_card_list, parent, false);

        return new PolicyRowViewHolder(itemView, mContext);

    }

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
        // templete_img_url must not be null, since its length is read. When it is 20 characters or
        // shorter, no load is started for this row.
        final MemberIdCard card = mItemList.get(position);
        // short values are not usable image urls
        if(card.templete_img_url.length()> 20)
            Picasso.get().load(card.templete_img_url).into(rowHolder.img_card);

        // The tap listener captures this row's final card, so the dialog shows the card that was
        // tapped.
        rowHolder.img_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(mContext,card);
            }
        });
    }

    /**
     * Turns a server timestamp in "yyyy-MM-dd HH:mm:ss" form into day, abbreviated month name and
     * year, using the default locale. Text that does not parse is logged and yields an empty
     * string, so the caller's "Expiry: " label then ends with no date. Only the leading part needs
     * to match, because SimpleDateFormat.parse ignores trailing text.
     */
    public String dateFormatter(String d) {
        String dd = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date convertedDate;
            try {
                convertedDate = dateFormat.parse(d);
                SimpleDateFormat sdformat = new SimpleDateFormat("dd MMM yyyy");
                dd = sdformat.format(convertedDate);
            } catch (ParseException e) {
                Log.v("Exception", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dd;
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

    /**
     * Redraws every row and resets isLoading.
     */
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
     * Builds the enlarged card in dialog_id_card. Text views whose value is "null" keep whatever
     * text the layout gives them.
     */
    private void showDialog(final Context context, final MemberIdCard card) {
        try {
            final View dialoglayout = LayoutInflater.from(context).inflate(R.layout.dialog_id_card, null);
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setView(dialoglayout);
            // A dimAmount of 1.0 blacks out the screen behind the dialog completely.
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            attrs.dimAmount = 1.0f;
            dialog.getWindow().setAttributes(attrs);

            ImageView img_card = dialoglayout.findViewById(R.id.img_card);
            TextView membername = dialoglayout.findViewById(R.id.membername);
            TextView memberno = dialoglayout.findViewById(R.id.memberno);
            TextView category = dialoglayout.findViewById(R.id.category);
            TextView expirydate = dialoglayout.findViewById(R.id.expirydate);
            ImageView image = dialoglayout.findViewById(R.id.image);

            // If a field is null, its equals call throws, and the fields after it are skipped. The
            // catch still lets dialog.show run, so the dialog appears partly filled.
            try {
                Picasso.get().load(card.templete_img_url).into(img_card);
                try {
                    // the server sends the text "null" for missing values
                    if (!card.validate_id.equals("null"))
                        image.setImageBitmap(QRCode.from(card.validate_id).withHint(EncodeHintType.MARGIN, "0").bitmap());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!card.membername.equals("null"))
                    membername.setText(card.membername);
                if (!card.member_id.equals("null"))
                    memberno.setText("Member # " + card.member_id);
                if (!card.renewal.equals("null"))
                    expirydate.setText("Expiry: " + dateFormatter(card.renewal));
                if (!card.subscription.equals("null"))
                    category.setText(card.subscription);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
