/*
 * Checks the typed code on the button tap, then posts it as a form parameter, with the stored
 * bearer token, through an asynchronous HTTP client. A progress dialog spans the request and is
 * kept in a field so both reply callbacks can dismiss it. A reply whose _metadata.status is
 * "passed" closes the screen, and any other status shows the reply's message. The toolbar's up
 * arrow also closes the screen, with a slide animation.
 */
package io.validate.memberme.activities;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.validate.memberme.R;
import io.validate.util.Util;

import org.json.JSONObject;

/**
 * Adds a stamp card by its code. On success the screen closes and the card list reloads in its
 * onResume.
 */
public class AddCardActivityNew extends AppCompatActivity {
    String TAG = AddCardActivityNew.class.getSimpleName();
    EditText et_card_code;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_new);
        et_card_code = findViewById(R.id.et_card_code);
        setupToolBar();
        findViewById(R.id.btn_add_card).setOnClickListener(v -> {
            // Trimmed first, so a code of only spaces counts as empty: it shows the field error
            // and sends no request.
            String code = et_card_code.getText().toString().trim();
            if (code.isEmpty()) {
                et_card_code.setError("Enter card code");
            } else {
                addCard(code);
            }
        });
    }

    private void addCard(String code) {
        progressDialog = ProgressDialog.show(AddCardActivityNew.this, "Adding Card...", "Loading...");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        client.addHeader("Accept", "application/json");
        // The token is read from the default shared preferences under "token", the same key the
        // tests poll after signing in.
        String userToken = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
        client.addHeader("Authorization", "Bearer " + userToken);
        RequestParams params = new RequestParams();
        params.put("code", code);
        // The base URL comes from the memberme.api system property when it is set, which is how
        // the tests point requests at their own server; otherwise the built-in default is used.
        client.post(System.getProperty("memberme.api", "https://api.loyalty-cards.example/api") + "/members/add-member-coffee-card", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                android.util.Log.d(TAG, "Add card response: " + response);
                progressDialog.dismiss();
                Util.showToast(AddCardActivityNew.this, "Login Error");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Dismissed before parsing, so the dialog closes even when the body cannot be
                // read.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A body that is not JSON, or that lacks _metadata or status, throws and is
                    // only logged below, so the screen stays open with the dialog already gone.
                    if (jsonObject.getJSONObject("_metadata").getString("status").equals("passed")) {
                        finish();
                    } else {
                        Util.showToast(AddCardActivityNew.this, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    android.util.Log.v(TAG, "Error: " + e);
                }
            }
        });
    }

    private void setupToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle.setTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("");
        mTitle.setText("ADD CARD");
        // Runs after setDisplayHomeAsUpEnabled, which gives the toolbar the navigation icon tinted
        // here.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The slide animation replaces the default closing transition.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
