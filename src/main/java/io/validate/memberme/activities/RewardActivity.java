/*
 * Displays one reward using only intent extras and makes no network request. The reward name
 * becomes the upper-cased toolbar title and the message, code and organization fill their text
 * views, and Picasso loads the reward picture and QR image. Any text or image extra that is
 * missing or empty leaves that view as the layout defines it, while the expiry line falls back to
 * "No Expiry".
 */
package io.validate.memberme.activities;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import io.validate.memberme.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RewardActivity extends AppCompatActivity {
    String TAG = RewardActivity.this.getClass().getSimpleName();
    TextView txtExpiry, txtError, txtMsgReward, txtCodeReward, txtOrg;
    ImageView imgPicReward, imgQRReward;
    /**
     * Read from intent extras in onCreate; each stays null when the activity is started without
     * extras or without that key.
     */
    String name, qrImg, image, code, expire, org;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        txtExpiry = findViewById(R.id.txtExpiry);
        txtError = findViewById(R.id.txtError);
        imgPicReward = findViewById(R.id.imgPicReward);
        txtMsgReward = findViewById(R.id.txtMsgReward);
        txtCodeReward = findViewById(R.id.txtCodeReward);
        imgQRReward = findViewById(R.id.imgQRReward);
        txtOrg = findViewById(R.id.txtOrg);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            qrImg = extras.getString("qrimg");
            image = extras.getString("img");
            code = extras.getString("code");
            expire = extras.getString("expire");
            org = extras.getString("org");
        }
        Log.v(TAG, "image: " + image);
        setupToolBar(name);
        try {
            // An empty or absent value leaves the view with whatever the layout already shows.
            if (name != null && !name.equals("")) {
                txtMsgReward.setText(name);
            }
            if (code != null && !code.equals("")) {
                txtCodeReward.setText(code);
            }
            if (org != null && !org.equals("")) {
                txtOrg.setText(org);
            }
            if (image != null && !image.equals("")) {
                Picasso.get().load(image).placeholder(R.drawable.ic_password_lock).into(imgPicReward);
            }
            if (qrImg != null && !qrImg.equals("")) {
                Picasso.get().load(qrImg).placeholder(R.drawable.ic_password_lock).into(imgQRReward);
            }

            // The literal text "null" counts as no expiry, so an "expire" extra of "null" shows
            // "No Expiry".
            if (expire != null && !expire.equals("") && !expire.equals("null")) {
                txtExpiry.setText("Expiry: " + parseDateToddMMyyyy(expire));
            } else {
                txtExpiry.setText("No Expiry");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the action bar title, shows the upper-cased title in the custom toolbar_title view and
     * tints the up arrow white.
     */
    private void setupToolBar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle.setTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("");
        mTitle.setText(title.toUpperCase());
        final Drawable upArrow = toolbar.getNavigationIcon();
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Home closes the screen with a slide-out animation; any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                return true;


            default:
                return super.onOptionsItemSelected(item);


        }
    }

    /**
     * Keeps only the date: a "yyyy-MM-dd HH:mm:ss" value is shown as day, abbreviated month name
     * and year in the default locale. Input that does not match the pattern is logged and null is
     * returned.
     */
    public String parseDateToddMMyyyy(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "dd MMM yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        Date date = null;
        String str = null;
        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }
}
