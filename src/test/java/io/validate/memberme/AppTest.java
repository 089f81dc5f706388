package io.validate.memberme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.PicassoProvider;

import io.validate.memberme.activities.LoginActivity;
import io.validate.memberme.activities.RegisterActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import memberapi.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for every test: a fresh API stand-in behind the memberme.api setting, the
 * Picasso provider the manifest declares, and the main looper stepped while replies come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String EMAIL = "jane@example.com";
    public static final String PASSWORD = "password1";
    protected ApiServer server;

    @Before
    public void startHost() {
        server = ApiServer.start(0);
        System.setProperty("memberme.api", server.baseUrl());
        Robolectric.setupContentProvider(PicassoProvider.class, "io.validate.memberme.com.squareup.picasso");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Steps the main looper until the condition holds, for up to ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the newest dialog to be a showing MaterialDialog titled so. */
    public static MaterialDialog dialogTitled(String title) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.contentEquals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Posts JSON (' for ") to the stand-in; returns the HTTP status. */
    protected int post(String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(json.replace('\'', '"').getBytes());
        return c.getResponseCode();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Types the credentials into a new login screen and taps LOGIN. */
    public static LoginActivity loginWith(String email, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Fills a new register screen with valid fields and taps REGISTER. */
    public static RegisterActivity register(String first, String last, String email, String password) {
        RegisterActivity register = launch(RegisterActivity.class, null);
        type(register, R.id.et_firstname, first);
        type(register, R.id.et_last_name, last);
        type(register, R.id.et_email, email);
        type(register, R.id.et_password, password);
        type(register, R.id.et_confirm_password, password);
        register.findViewById(R.id.btn_register).performClick();
        return register;
    }

    /** Logs the seeded member in through the login screen, as a user would. */
    public static void signIn() {
        loginWith(EMAIL, PASSWORD);
        waitUntil(() -> stored("token") != null);
        nextStarted();
    }

    /** The texts the screen's views show, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.add(text.toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }
}
