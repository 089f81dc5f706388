/*
 * Exercises the signed-out flows (login, remember password, registration, forgot password, server
 * outage, splash routing and logout) against the test server from AppTest. Each test drives
 * activities through their views and inspects the results: the next started intent, the dialogs
 * found by title, the field errors, and the values saved through stored or the default shared
 * preferences. Tests that need a signed-in member call signIn before launching anything.
 */
package io.validate.memberme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.validate.memberme.activities.ForgotActivity;
import io.validate.memberme.activities.LoginActivity;
import io.validate.memberme.activities.MainActivity;
import io.validate.memberme.activities.RegisterActivity;
import io.validate.memberme.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTest {

    /**
     * Returns the class name of the activity an intent targets, or null when nothing was started.
     */
    private static String opened(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loginLandsOnDashboardWithTheServersCounts() {
        // A successful login must store the token, the user info and the logged_in flag, then
        // start the dashboard.
        LoginActivity login = loginWith(EMAIL, PASSWORD);
        waitUntil(() -> login.isFinishing());
        assertNotNull(stored("token"));
        assertTrue(stored("user_info").contains(EMAIL));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("logged_in", false));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), opened(next));

        MainActivity main = launch(MainActivity.class, next);
        TextView vouchers = main.findViewById(R.id.tvNumberOfVouchers);
        TextView cards = main.findViewById(R.id.tvNumberOfCards);
        TextView rewards = main.findViewById(R.id.tvOrgainisationCount);
        // The dashboard counts load asynchronously, so the test polls until 2 vouchers, 3 cards
        // and 3 organisations are shown.
        waitUntil(() -> vouchers.getText().toString().equals("2") && cards.getText().toString().equals("3")
                && rewards.getText().toString().equals("3"));
    }

    @Test
    public void loginFailuresAndLinks() {
        loginWith(EMAIL, "wrong");
        MaterialDialog failed = dialogTitled("Login failed!");
        assertEquals("\nThese credentials do not match our records.", failed.getContentView().getText().toString());
        assertNull(stored("token"));

        // Clears the failure dialog, so the null check below cannot pass because of a dialog left
        // over from earlier.
        ShadowDialog.reset();
        LoginActivity empty = loginWith("", "");
        // Idling the main looper lets any asynchronous work run. With both fields empty, no
        // progress dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull("no request without both fields", ShadowDialog.getLatestDialog());

        empty.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), opened(nextStarted()));
        empty.findViewById(R.id.tv_forgot_password).performClick();
        assertEquals(ForgotActivity.class.getName(), opened(nextStarted()));
    }

    @Test
    public void rememberPasswordPrefillsTheNextLogin() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.et_email, EMAIL);
        type(login, R.id.et_password, PASSWORD);
        // The click toggles the checkbox on, so these credentials are saved for the next launch.
        login.findViewById(R.id.chkRememberPwd).performClick();
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        LoginActivity again = launch(LoginActivity.class, null);
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.et_email)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.et_password)).getText().toString());

        // The second click toggles the checkbox off. The next screen then keeps the email but
        // leaves the password empty.
        again.findViewById(R.id.chkRememberPwd).performClick();
        again.findViewById(R.id.btn_login).performClick();
        waitUntil(again::isFinishing);
        LoginActivity third = launch(LoginActivity.class, null);
        assertEquals(EMAIL, ((EditText) third.findViewById(R.id.et_email)).getText().toString());
        assertEquals("", ((EditText) third.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void registerCreatesAMemberWhoCanLogIn() {
        RegisterActivity register = register("Sam", "Lee", "sam@example.com", "secret99");
        MaterialDialog done = dialogTitled("Registered");
        // Confirming this dialog returns to login and finishes the register screen.
        assertEquals("Registration successful. You can now log in.", done.getContentView().getText().toString());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), opened(nextStarted()));
        assertTrue(register.isFinishing());

        // The new account's credentials must work for a real login.
        LoginActivity login = loginWith("sam@example.com", "secret99");
        waitUntil(login::isFinishing);
        assertTrue(stored("user_info").contains("sam@example.com"));
    }

    @Test
    public void registerChecksFieldsInOrderAndShowsServerErrors() {
        RegisterActivity register = launch(RegisterActivity.class, null);
        // Each step types the previous field's value and then submits. Its message must then
        // appear on the field at the same index. For example, step 3 types "not-an-email" into
        // et_email, and the error lands on et_email too, because fields repeats that id.
        String[][] steps = {
                {"", "Enter your name"}, {"Sam", "Enter your last name"}, {"Lee", "Enter your email"},
                {"not-an-email", "Enter valid email"}, {EMAIL, "Enter password"}, {"secret99", "Confirm password"},
                {"other", "Password doesn't match"}};
        int[] fields = {R.id.et_firstname, R.id.et_last_name, R.id.et_email, R.id.et_email, R.id.et_password,
                R.id.et_confirm_password, R.id.et_confirm_password};
        for (int i = 0; i < steps.length; i++) {
            // Step 0 submits the empty form, so there is nothing to type yet.
            if (i > 0) type(register, fields[i - 1], steps[i][0]);
            register.findViewById(R.id.btn_register).performClick();
            assertEquals(steps[i][1], String.valueOf(((EditText) register.findViewById(fields[i])).getError()));
        }
        // With every field valid, the request goes out. EMAIL belongs to the seeded member, so the
        // server reports it as taken.
        type(register, R.id.et_confirm_password, "secret99");
        register.findViewById(R.id.btn_register).performClick();
        MaterialDialog failed = dialogTitled("Registration unsuccessful");
        assertEquals("\nThe email has already been taken.", failed.getContentView().getText().toString());

        register.findViewById(R.id.ic_back).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetEmail() {
        ForgotActivity forgot = launch(ForgotActivity.class, null);
        forgot.findViewById(R.id.tvLogin).performClick();
        assertEquals("Please enter email", String.valueOf(((EditText) forgot.findViewById(R.id.et_email)).getError()));

        type(forgot, R.id.et_email, "nobody@example.com");
        forgot.findViewById(R.id.tvLogin).performClick();
        // An unknown email gets a "Login failed!" dialog whose server message starts on a new
        // line.
        assertTrue(dialogTitled("Login failed!").getContentView().getText().toString().startsWith("\n"));

        type(forgot, R.id.et_email, EMAIL);
        forgot.findViewById(R.id.tvLogin).performClick();
        // The progress dialog bears the same title: wait for the one that shows the server's message.
        waitUntil(() -> String.valueOf(dialogTitled("Password reset").getContentView().getText()).contains(EMAIL));
        MaterialDialog sent = dialogTitled("Password reset");
        sent.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), opened(nextStarted()));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void anUnreachableServerEndsInAnErrorDialogNotAnEndlessSpinner() {
        server.stop();
        loginWith(EMAIL, PASSWORD);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The connection failure is reported in the dialog, and the progress dialog that was
        // captured first must be closed.
        assertTrue(dialogTitled("Login failed!").getContentView().getText().toString().contains("NoConnectionError"));
        assertFalse(progress.isShowing());

        // Registration and forgot-password must also end in their failure dialogs rather than wait
        // forever.
        register("Sam", "Lee", "sam@example.com", "secret99");
        dialogTitled("Registration unsuccessful");

        ForgotActivity forgot = launch(ForgotActivity.class, null);
        type(forgot, R.id.et_email, EMAIL);
        forgot.findViewById(R.id.tvLogin).performClick();
        dialogTitled("Login failed!");
    }

    @Test
    public void logoutForgetsTheMemberAndSplashRoutesToLogin() {
        signIn();
        Activity splash = launch(SplashActivity.class, null);
        // Advances the main looper by 3000 ms of simulated time, so the splash screen's delayed
        // routing runs. A signed-in member is sent to the dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(MainActivity.class.getName(), opened(nextStarted()));
        assertTrue(splash.isFinishing());

        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), opened(nextStarted()));
        assertNull(stored("user_info"));
        // Logging out clears both the stored user info and the logged_in preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("logged_in", true));

        launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Once logged out, the same splash delay routes to login instead.
        assertEquals(LoginActivity.class.getName(), opened(nextStarted()));
    }
}
