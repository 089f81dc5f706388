/*
 * Binds a list of log entries to RecyclerView rows, filling each row_log_list row with the entry's
 * organization name, date and quantity text. Rows are built through the shared
 * PolicyRowViewHolder, and only its three log text fields are set here. The list is kept by
 * reference, and notifyDataChanged redraws it after callers change it.
 */
package io.validate.memberme.adapter;

import android.app.AlertDialog;
import android.content.Context;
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
import io.validate.memberme.model.Log;

import java.util.Calendar;
import java.util.List;

public class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Log> mItemList;
    Context mContext;
    OnLoadMoreListener loadMoreListener;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    boolean isLoading = false, isMoreDataAvailable = true;
    Calendar startCalendar;
    String type, classStr;

    /**
     * Keeps the caller's list as given, so any later change to it shows up only after
     * notifyDataChanged.
     */
    public LogListAdapter(List<Log> mItemList, Context mContext, String classStr) {
        this.mItemList = mItemList;
        this.mContext = mContext;
        startCalendar = Calendar.getInstance();
        this.classStr = classStr;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_log_list, parent, false);

        return new PolicyRowViewHolder(itemView, mContext);

    }

    /**
     * Stretches overlay over its FrameLayout parent with a black background whose alpha is value.
     * For example, 255 gives opaque black, 0 gives a clear background, and values past 255 wrap
     * around.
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
        // The cast holds because onCreateViewHolder only ever returns PolicyRowViewHolder. The log
        // row layout must contain the three log text ids, or these fields are null.
        final PolicyRowViewHolder rowHolder = (PolicyRowViewHolder) holder;
        final Log log = mItemList.get(position);

        rowHolder.txt_log_orgname.setText(log.org_name);
        rowHolder.txt_log_date.setText(log.date);
        rowHolder.txt_log_qty.setText(log.qty);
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
     * Redraws all rows and then clears isLoading.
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
     * Opens a dialog with the QR image from qrlink, showing the icon drawable until it loads, and
     * a caption from name, which is hidden when null or empty. A tap on the image dismisses the
     * dialog. Exceptions are printed, and then nothing is shown.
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
