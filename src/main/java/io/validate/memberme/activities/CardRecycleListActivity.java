/*
 * Shows one of four server-fetched lists (member ID cards, vouchers, stamp cards or rewards) in a
 * single RecyclerView, picked by the "class" string extra of the launching intent. onCreate stores
 * that choice in the static classStr and builds the layout manager and toolbar. onResume empties
 * the lists, starts the matching fetch and reapplies the scroll state that onPause saved in a
 * static bundle. Each fetch sends an authenticated GET while a progress dialog is shown. When the
 * response's "_metadata" status is "passed", its "data" array is turned into Card or MemberIdCard
 * objects and a new adapter is installed.
 */
package io.validate.memberme.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.validate.memberme.R;
import io.validate.memberme.adapter.CardListAdapter;
import io.validate.memberme.adapter.MemberCardListAdapter;
import io.validate.memberme.model.Card;
import io.validate.memberme.model.membercard.MemberIdCard;
import io.validate.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardRecycleListActivity extends AppCompatActivity {
    /**
     * Key for the layout manager's saved state inside mBundleRecyclerViewState.
     */
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so it outlives this activity instance: written in onPause and read in the next
     * onResume. One bundle and one key serve every list kind, because neither depends on classStr.
     */
    private static Bundle mBundleRecyclerViewState;
    String TAG = "CardRecycleListActivity";
    /**
     * List selector: "0" means member ID cards, "1" vouchers, "2" stamp cards and any other value
     * rewards. Being static, it keeps the last value set when a later intent carries no extras.
     */
    static String classStr;
    RecyclerView mrecyclerView;
    CardListAdapter adapter;
    /**
     * Filled by the voucher, stamp card and reward fetches; member ID cards go to memberIdCards
     * instead.
     */
    ArrayList<Card> cards;

    ArrayList<MemberIdCard> memberIdCards;
    MemberCardListAdapter memberAdapter;

    LinearLayoutManager mLayoutManager;
    ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onPause() {
        super.onPause();

        //save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        // The layout manager set in onCreate is always present here, so its state can be read
        // directly.
        Parcelable listState = mrecyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_recycle_list);

        // Logs a select_content analytics event whose item name is this screen's tag.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        mrecyclerView = findViewById(R.id.recyclerView);

        mLayoutManager = new LinearLayoutManager(this);
        mrecyclerView.setLayoutManager(mLayoutManager);

        cards = new ArrayList<>();
        memberIdCards = new ArrayList<>();
        // With no extras, classStr stays as it was. setupToolBar, onResume and onCreateOptionsMenu
        // all call equals on it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            classStr = extras.getString("class");
        }
        // Must follow the classStr assignment, since the toolbar title is chosen from it.
        setupToolBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every fetch appends to these lists, so they are emptied first or returning to the screen
        // would show each entry twice; the adapter still showing them is told.
        cards.clear();
        memberIdCards.clear();
        if (mrecyclerView.getAdapter() != null) mrecyclerView.getAdapter().notifyDataSetChanged();
        // Same mapping as the toolbar title. The fetch is asynchronous, so its adapter is set
        // later, on the response callback.
        if (classStr.equals("0")) {
            getMemberCards();
        } else
            if (classStr.equals("1")) {
            getVouchers();
        } else
            if (classStr.equals("2")) {
            getCoffeeCards();
        } else {
            getRewards();
        }
        //restore RecyclerView state
        if (mBundleRecyclerViewState != null) {
            // This runs while the request is still pending, so the position is handed to the
            // layout manager before the new adapter arrives.
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mrecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item's title is rebuilt as a white span, so it shows in white whatever the menu
        // resource's style is.
        getMenuInflater().inflate(R.menu.newcard, menu);
        MenuItem itemSwitch = menu.findItem(R.id.menu_add_new);
        SpannableString title = new SpannableString("ADD");
        title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), 0);
        itemSwitch.setTitle(title);
        // Adding is offered only on the stamp card list ("2"). Returning true below makes the menu
        // show.
        if (classStr.equals("2")) {
            itemSwitch.setVisible(true);
        } else {
            itemSwitch.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen with a slide animation.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_to_right,
                        R.anim.right_to_left);
                return true;
            case R.id.menu_add_new:
                // When the user comes back, onResume runs again and refetches, so a newly added
                // card appears.
                startActivity(new Intent(this,AddCardActivityNew.class));
                overridePendingTransition(R.anim.enter, R.anim.exit);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches stamp cards and appends one Card per element of "data", filling title, image, QR, id
     * and card name, then shows them with a mode "2" adapter.
     */
    private void getCoffeeCards() {
        Log.v(TAG, "========= Cards ==========");
        try {
            // ProgressDialog.show already displays the dialog. Every response path below dismisses
            // the one stored in the field.
            progressDialog = ProgressDialog.show(CardRecycleListActivity.this, "Getting Cards...", "Loading...");

            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout in milliseconds, 30 seconds.
            client.setTimeout(30000);

            client.addHeader("Accept", "application/json");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The access token kept under "token" in the default shared preferences is sent as a
            // Bearer header.
            String accessToken = prefs.getString("token", null);

            client.addHeader("Authorization", "Bearer " + accessToken );
            // No query parameters are sent. The endpoint alone selects the data, together with the
            // Authorization header.
            RequestParams params = new RequestParams();

            Log.v(TAG, "Param: " + params.toString());

            // The base URL can be overridden through the "memberme.api" system property; otherwise
            // the built-in default is used, and the endpoint path is appended.
            String url = System.getProperty("memberme.api", "https://api.cardapp.example/api") + "/members/get-coffee-card-list";

            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.d(TAG, "Register Response Cofee----------: " + response);
                    progressDialog.dismiss();
                    Util.showToast(CardRecycleListActivity.this, "Login Error");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.d(TAG, "Response:-------------Cofee " + response);
                    try {
                        JSONObject mainJSONObject = new JSONObject(response);
                        JSONObject metadata = mainJSONObject.getJSONObject("_metadata");

                        String status = metadata.getString("status");
                        // Any status other than "passed" shows the response's top-level "message"
                        // as a toast instead.
                        if (status.equals("passed")) {
                            JSONArray dataArray = mainJSONObject.getJSONArray("data");
                            // getString and getJSONObject throw if a key is missing. Entries
                            // parsed before the bad one stay in cards, but the adapter is not set,
                            // because the catch below is taken.
                            for (int j = 0; j < dataArray.length(); j++) {
                                Card card = new Card();
                                card.title =dataArray.getJSONObject(j).getString("code");
                                card.img_url =dataArray.getJSONObject(j).getString("coffee_card_image");
                                card.qr_url =dataArray.getJSONObject(j).getString("qr_code");
                                // The numeric id is kept as text, for example 42 becomes "42".
                                card.id =""+dataArray.getJSONObject(j).getInt("id");
                                // The name comes from the nested "coffee_card" object, not from
                                // the element itself.
                                card.card_name =""+dataArray.getJSONObject(j).getJSONObject("coffee_card").getString("card_name");
                                cards.add(card);
                            }
                            // A new adapter over the shared list replaces the old one. Its mode
                            // string matches classStr for this list.
                            adapter = new CardListAdapter(cards, CardRecycleListActivity.this, "2");
                            mrecyclerView.setAdapter(adapter);
                            progressDialog.dismiss();
                        } else {

                            progressDialog.dismiss();
                            Util.showToast(CardRecycleListActivity.this, mainJSONObject.getString("message"));
                        }
                    } catch (Exception ex) {
                        // Parse failures are only logged; the user sees the dialog close with no
                        // message.
                        progressDialog.dismiss();
                        Log.v(TAG, "Error: " + ex);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as getCoffeeCards against the vouchers endpoint. Only the code, front image and QR
     * are read, and the adapter mode is "1".
     */
    private void getVouchers() {
        Log.v(TAG, "========= Vouchers ==========");
        try {
            progressDialog = ProgressDialog.show(CardRecycleListActivity.this, "Getting Vouchers...", "Loading...");

            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);

            client.addHeader("Accept", "application/json");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String accessToken = prefs.getString("token", null);

            client.addHeader("Authorization", "Bearer " + accessToken );
            RequestParams params = new RequestParams();

            Log.v(TAG, "Param: " + params.toString());

            String url = System.getProperty("memberme.api", "https://api.cardapp.example/api") + "/members/get-member-vouchers";

            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.d(TAG, "Register Response Cofee----------: " + response);
                    progressDialog.dismiss();
                    Util.showToast(CardRecycleListActivity.this, "Login Error");
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.d(TAG, "Response:-------------Cofee " + response);
                    try {
                        JSONObject mainJSONObject = new JSONObject(response);
                        JSONObject metadata = mainJSONObject.getJSONObject("_metadata");

                        String status = metadata.getString("status");
                        if (status.equals("passed")) {
                            JSONArray dataArray = mainJSONObject.getJSONArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                Card card = new Card();
                                // Vouchers put their voucher code in title and have no id or card
                                // name.
                                card.title =dataArray.getJSONObject(j).getString("voucher_code");
                                card.img_url =dataArray.getJSONObject(j).getString("front_image");
                                card.qr_url =dataArray.getJSONObject(j).getString("qr_code");

                                cards.add(card);
                            }

                            adapter = new CardListAdapter(cards, CardRecycleListActivity.this, "1");
                            mrecyclerView.setAdapter(adapter);
                            progressDialog.dismiss();
                        } else {

                            progressDialog.dismiss();
                            Util.showToast(CardRecycleListActivity.this, mainJSONObject.getString("message"));
                        }
                    } catch (Exception ex) {
                        progressDialog.dismiss();
                        Log.v(TAG, "Error: " + ex);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow against the rewards endpoint. It also reads the reward code, expiry date and
     * organization, and uses adapter mode "3", although it is reached for any classStr other than
     * "0" to "2".
     */
    private void getRewards() {
        Log.v(TAG, "========= Rewards ==========");
        try {
            progressDialog = ProgressDialog.show(CardRecycleListActivity.this, "Getting Rewards...", "Loading...");

            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);

            client.addHeader("Accept", "application/json");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String accessToken = prefs.getString("token", null);

            client.addHeader("Authorization", "Bearer " + accessToken );
            RequestParams params = new RequestParams();

            Log.v(TAG, "Param: " + params.toString());

            String url = System.getProperty("memberme.api", "https://api.cardapp.example/api") + "/members/get-rewards-list";

            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.d(TAG, "Register Response Cofee----------: " + response);
                    progressDialog.dismiss();
                    Util.showToast(CardRecycleListActivity.this, "Login Error");
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.d(TAG, "Response:-------------Cofee " + response);
                    try {
                        JSONObject mainJSONObject = new JSONObject(response);
                        JSONObject metadata = mainJSONObject.getJSONObject("_metadata");

                        String status = metadata.getString("status");
                        if (status.equals("passed")) {
                            JSONArray dataArray = mainJSONObject.getJSONArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                Card card = new Card();
                                card.title =dataArray.getJSONObject(j).getString("name");
                                card.img_url =dataArray.getJSONObject(j).getString("image");
                                card.qr_url =dataArray.getJSONObject(j).getString("qr_code");
                                // The reward's "code" goes to rw_code because title already holds
                                // the reward name.
                                card.rw_code = dataArray.getJSONObject(j).getString("code");
                                card.reward_expiry_date = dataArray.getJSONObject(j).getString("reward_expiry_date");
                                card.organization = dataArray.getJSONObject(j).getString("organization");

                                cards.add(card);
                            }

                            adapter = new CardListAdapter(cards, CardRecycleListActivity.this, "3");
                            mrecyclerView.setAdapter(adapter);
                            progressDialog.dismiss();
                        } else {

                            progressDialog.dismiss();
                            Util.showToast(CardRecycleListActivity.this, mainJSONObject.getString("message"));
                        }
                    } catch (Exception ex) {
                        progressDialog.dismiss();
                        Log.v(TAG, "Error: " + ex);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same request flow, but it fills memberIdCards and shows them through MemberCardListAdapter
     * with mode "0".
     */
    private void getMemberCards() {
        Log.v(TAG, "========= getMemberCards ==========");
        try {
            progressDialog = ProgressDialog.show(CardRecycleListActivity.this, "Getting Cards...", "Loading...");

            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);

            client.addHeader("Accept", "application/json");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String accessToken = prefs.getString("token", null);

            client.addHeader("Authorization", "Bearer " + accessToken );
            RequestParams params = new RequestParams();

            Log.v(TAG, "Param: " + params.toString());

            String url = System.getProperty("memberme.api", "https://api.cardapp.example/api") + "/members/get-member-cards";

            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Log.d(TAG, "Register Response Cofee----------: " + response);
                    progressDialog.dismiss();
                    Util.showToast(CardRecycleListActivity.this, "Login Error");
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.d(TAG, "Response:-------------IDs " + response);
                    try {
                        JSONObject mainJSONObject = new JSONObject(response);
                        JSONObject metadata = mainJSONObject.getJSONObject("_metadata");

                        String status = metadata.getString("status");
                        if (status.equals("passed")) {
                            JSONArray dataArray = mainJSONObject.getJSONArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                JSONObject tempObject = dataArray.getJSONObject(j);
                                MemberIdCard card = new MemberIdCard();
                                // Only the "member_id_card" image URL is taken from each element.
                                card.templete_img_url =tempObject.getString("member_id_card");
                                memberIdCards.add(card);
                            }

                            memberAdapter = new MemberCardListAdapter(memberIdCards, CardRecycleListActivity.this, "0");
                            // The member adapter replaces whatever adapter the RecyclerView held
                            // before.
                            mrecyclerView.setAdapter(memberAdapter);
                            progressDialog.dismiss();
                        } else {

                            progressDialog.dismiss();
                            Util.showToast(CardRecycleListActivity.this, mainJSONObject.getString("message"));
                        }
                    } catch (Exception ex) {
                        progressDialog.dismiss();
                        Log.v(TAG, "Error: " + ex);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Installs the toolbar as the action bar with an up arrow, and puts the list name in the
     * custom title view, chosen from classStr.
     */
    private void setupToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The default title is hidden so only the custom title view's text shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle.setTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("");
        if (classStr.equals("0")) {
            mTitle.setText("MEMBER ID");

        } else
            if (classStr.equals("1")) {
            mTitle.setText("VOUCHERS");
        } else
            if (classStr.equals("2")) {
                mTitle.setText("STAMP CARDS");
            } else {
                mTitle.setText("REWARDS");
            }
        // The navigation icon exists because up navigation was enabled above. It is tinted white
        // to match the title.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

    }

}
