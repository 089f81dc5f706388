/*
 * Shows one loyalty card full screen: a QR image loaded from the "url" extra, the card code, the
 * card name as title, and the card's stamp history fetched from the server. onCreate reads the
 * extras, binds the views, then calls getLogs with the card id; on a "passed" status it turns each
 * entry into a Log, reverses the list and hands it to LogListAdapter. The delete button asks for
 * confirmation before deleteCard posts the same id to the delete endpoint and leaves the screen on
 * success. Both requests share the progressDialog field and send the token saved in default shared
 * preferences under "token" as a bearer header.
 */
package io.validate.memberme.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.validate.memberme.R;
import io.validate.memberme.adapter.LogListAdapter;
import io.validate.memberme.model.Log;
import io.validate.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRCodeFullScreen extends AppCompatActivity {
    String TAG = QRCodeFullScreen.this.getClass().getSimpleName();
    ImageView img_qr;
    TextView card_title;
    /**
     * Filled from intent extras in onCreate; each stays null when the activity is started without
     * extras or without that key.
     */
    String url, code, name, id;
    TextView txt_card_code;
    LinearLayout ll_empty;
    TextView txt_empty;
    /**
     * Each request assigns a new dialog here, and its callbacks dismiss whatever this field holds
     * when they run.
     */
    ProgressDialog progressDialog;
    RecyclerView mrecyclerView;
    /**
     * Created empty once in onCreate and only appended to by the getLogs success handler.
     */
    ArrayList<Log> logs;
    LogListAdapter adapter;
    LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_full_screen);
        img_qr = findViewById(R.id.img_qr);
        txt_card_code = findViewById(R.id.txt_card_code);
        ll_empty = findViewById(R.id.ll_empty);
        txt_empty = findViewById(R.id.txt_empty);
        mrecyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(QRCodeFullScreen.this);
        mrecyclerView.setLayoutManager(mLayoutManager);
        logs = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            code = extras.getString("code");
            id = extras.getString("id");
            name = extras.getString("name");
        }
        // Picasso shows R.drawable.icon until the QR image has loaded.
        Picasso.get().load(url).placeholder(R.drawable.icon).into(img_qr);
        // A missing or empty code hides the code view entirely instead of leaving a blank line.
        if (code != null && !code.equals("")) {
            txt_card_code.setText(code);
        } else {
            txt_card_code.setVisibility(View.GONE);
        }
        card_title = findViewById(R.id.card_title);
        card_title.setText(name);
        setupToolBar(name);
        // The request runs asynchronously, so the list and the empty panel are only updated later
        // from the response callbacks.
        getLogs(id);
        // Confirm is the only path to deleteCard; Cancel has a null listener and just closes the
        // dialog.
        findViewById(R.id.delete).setOnClickListener(v -> {
            new AlertDialog.Builder(QRCodeFullScreen.this)
                    .setTitle("Delete Card")
                    .setMessage("This will remove the current card and any stamps earned will be lost. This process can not be reversed.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCard(id);
                        }

                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /**
     * Posts member_coffee_card_id to /members/delete-member-coffee-card with a 30 second timeout.
     * A response whose _metadata.status is "passed" dismisses the dialog and calls onBackPressed
     * to leave the screen; any other status shows the empty panel with a retry message and toasts
     * the server's "message"; a response that cannot be parsed shows the same panel.
     */
    private void deleteCard(String cardId) {
        android.util.Log.v(TAG, "========= Rewards ==========");
        try {
            progressDialog = ProgressDialog.show(QRCodeFullScreen.this, "Deleting Card...", "Loading...");
            progressDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.addHeader("Accept", "application/json");
            String userToken = PreferenceManager.getDefaultSharedPreferences(QRCodeFullScreen.this).getString("token", null);
            client.addHeader("Authorization", "Bearer " + userToken);
            RequestParams params = new RequestParams();
            params.put("member_coffee_card_id", cardId);
            android.util.Log.v(TAG, "Param: " + params.toString());
            // The base address comes from the system property "memberme.api" and falls back to the
            // built-in default when that property is unset.
            client.post(System.getProperty("memberme.api", "https://api.loyalty-cards.example/api") + "/members/delete-member-coffee-card", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    android.util.Log.d(TAG, "Register Response Cofee----------: " + response);
                    progressDialog.dismiss();
                    Util.showToast(QRCodeFullScreen.this, "Login Error");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    android.util.Log.d(TAG, "Response:-------------Cofee " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getJSONObject throws when "_metadata" is absent, which sends the
                        // response to the catch below.
                        JSONObject metaObject = jsonObject.getJSONObject("_metadata");
                        if (metaObject.getString("status").equals("passed")) {
                            progressDialog.dismiss();
                            onBackPressed();
                        } else {
                            progressDialog.dismiss();
                            ll_empty.setVisibility(View.VISIBLE);
                            txt_empty.setText("Something wrong happened. Please try again.");
                            progressDialog.dismiss();
                            Util.showToast(QRCodeFullScreen.this, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        ll_empty.setVisibility(View.VISIBLE);
                        txt_empty.setText("Something wrong happened. Please try again.");
                        progressDialog.dismiss();
                        android.util.Log.v(TAG, "Error: " + e);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts member_coffee_card_id to /members/get-coffee-card-log and fills the RecyclerView from
     * the "data" array of a "passed" response. An empty array shows the empty panel with its
     * layout text unchanged, a failed status shows the panel with a retry message plus the
     * server's "message" as a toast, and a parse error shows the same panel.
     */
    private void getLogs(String cardId) {
        android.util.Log.v(TAG, "========= Rewards ==========");
        try {
            progressDialog = ProgressDialog.show(QRCodeFullScreen.this, "Getting Info...", "Loading...");
            progressDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            client.addHeader("Accept", "application/json");
            String userToken = PreferenceManager.getDefaultSharedPreferences(QRCodeFullScreen.this).getString("token", null);
            client.addHeader("Authorization", "Bearer " + userToken);
            RequestParams params = new RequestParams();
            params.put("member_coffee_card_id", cardId);
            android.util.Log.v(TAG, "Param: " + params.toString());
            client.post(System.getProperty("memberme.api", "https://api.loyalty-cards.example/api") + "/members/get-coffee-card-log", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    android.util.Log.d(TAG, "Register Response Cofee----------: " + response);
                    progressDialog.dismiss();
                    Util.showToast(QRCodeFullScreen.this, "Login Error");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    android.util.Log.d(TAG, "Response:-------------Cofee " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject metaObject = jsonObject.getJSONObject("_metadata");
                        if (metaObject.getString("status").equals("passed")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Each element needs stamp_added, stamp_added_time and
                            // organization.name; one missing key throws, skipping the adapter
                            // setup and landing in the catch.
                            if (jsonArray.length() > 0) {
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    Log log = new Log();
                                    log.qty = jsonArray.getJSONObject(index).getString("stamp_added");
                                    // The date is converted for display and stays null if the
                                    // timestamp does not match the input pattern.
                                    log.date = parseDateToddMMyyyy(jsonArray.getJSONObject(index).getString("stamp_added_time"));
                                    log.org_name = jsonArray.getJSONObject(index).getJSONObject("organization").getString("name");
                                    logs.add(log);
                                }
                                // Reverses the order the server sent, e.g. entries A, B, C are
                                // shown as C, B, A.
                                Collections.reverse(logs);
                                // A new adapter over the whole list replaces any previous one on
                                // the RecyclerView.
                                adapter = new LogListAdapter(logs, QRCodeFullScreen.this, "3");
                                mrecyclerView.setAdapter(adapter);
                                progressDialog.dismiss();
                                ll_empty.setVisibility(View.GONE);
                            } else {
                                progressDialog.dismiss();
                                ll_empty.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressDialog.dismiss();
                            ll_empty.setVisibility(View.VISIBLE);
                            txt_empty.setText("Something wrong happened. Please try again.");
                            progressDialog.dismiss();
                            Util.showToast(QRCodeFullScreen.this, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        ll_empty.setVisibility(View.VISIBLE);
                        txt_empty.setText("Something wrong happened. Please try again.");
                        progressDialog.dismiss();
                        android.util.Log.v(TAG, "Error: " + e);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the action bar's own title and writes into the custom toolbar_title view, so the title
     * can be coloured white independently.
     */
    private void setupToolBar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle.setTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("");
        mTitle.setText(title);
        // The up arrow is read only after setSupportActionBar and setDisplayHomeAsUpEnabled(true),
        // which put the navigation icon on the toolbar. The colour filter then tints it white to
        // match the title.
        final Drawable upArrow = toolbar.getNavigationIcon();
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Home closes this screen with a slide-out animation; menu_add_new opens AddCardActivityNew on
     * top of it with its own transition.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                return true;

            case R.id.menu_add_new:
                Intent intent = new Intent(QRCodeFullScreen.this, AddCardActivityNew.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                return true;


            default:
                return super.onOptionsItemSelected(item);


        }
    }

    /**
     * Reorders a "yyyy-MM-dd HH:mm:ss" timestamp into "dd/MM/yyyy HH:mm:ss", keeping the time.
     * Both formats use the device's default time zone, so the clock time is carried over
     * unchanged. Input that does not match the pattern is logged and null is returned.
     */
    public String parseDateToddMMyyyy(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "dd/MM/yyyy HH:mm:ss";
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
