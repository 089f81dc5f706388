/*
 * Drives the signed-in member screens end to end through Robolectric against the test server that
 * AppTest provides: the dashboard, the change-password form, the profile form, and the About and
 * Coming soon screens. Most tests call signIn first, then launch or build an activity, act on its
 * views, and wait for asynchronous server replies with waitUntil. The tests also check server
 * state directly through post and stored. FIELDS, form, fill, openProfile and pickDate share one
 * field order, so that a whole profile can be compared as a single list.
 */
package io.validate.memberme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import io.validate.memberme.activities.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Dashboard, change password, profile (as the seeded member), about and coming soon. */
public class DashboardProfileTest extends AppTest {

    /**
     * Reads a TextView's current text as a String, so it can be compared with assertEquals.
     */
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Returns the first child of the window's content frame, which is the root of the layout the
     * activity set.
     */
    private static View root(Activity a) { return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /**
     * Sends the login request straight to the server, bypassing the UI, and returns the HTTP
     * status. 200 means accepted and 422 means rejected.
     */
    private int login(String password) throws Exception {
        return post("/members/login", "{'email':'" + EMAIL + "','password':'" + password + "'}", null);
    }

    @Test
    public void dashboardShowsMemberQrAndServerCounts() throws Exception {
        signIn();
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = dashboard.get();
        assertEquals("Jane Citizen", text(main, R.id.tvUsername));
        assertEquals(EMAIL, text(main, R.id.tvEmail));
        // Takes the rendered QR bitmap from the dashboard's image view, so its content can be
        // decoded instead of compared pixel by pixel.
        Bitmap qr = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.image)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight(), px[] = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells the reader that the image holds only the code, with no perspective to
        // search for.
        assertEquals("10000001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        // The three counts arrive from separate server requests, so the test polls until all of
        // them match the seeded data: 2 vouchers, 3 cards and 3 organisations.
        waitUntil(() -> text(main, R.id.tvNumberOfVouchers).equals("2") && text(main, R.id.tvNumberOfCards).equals("3")
                && text(main, R.id.tvOrgainisationCount).equals("3"));

        // Adds a card on the server behind the app's back, using the token saved at sign-in.
        assertEquals(200, post("/members/add-member-coffee-card", "{'code':'CRUMB9'}", stored("token")));
        // Pausing and resuming the dashboard must re-request the counts, so the card total moves
        // from 3 to 4.
        dashboard.pause().resume();
        waitUntil(() -> text(main, R.id.tvNumberOfCards).equals("4"));
    }

    @Test
    public void drawerRowsAndDashboardViewsOpenTheirScreens() {
        signIn();
        MainActivity main = launch(MainActivity.class, null);
        Class<?> list = CardRecycleListActivity.class;
        // Each row holds a clickable view id, the activity it must start, and the "class" extra it
        // must carry. A null extra prints as "null" in the compared string.
        Object[][] routes = {{R.id.user_id, UpdateProfileActivity.class, null}, {R.id.about, AboutActivity.class, null},
                {R.id.offer, ComingSoonActivity.class, null}, {R.id.tvEvents, ComingSoonActivity.class, null},
                {R.id.forget, ChangePasswordActivity.class, null}, {R.id.clSeparator, list, "0"},
                {R.id.clVouchers, list, "1"}, {R.id.tvVouchersText, list, "1"}, {R.id.tvNumberOfVouchers, list, "1"},
                {R.id.clCards, list, "2"}, {R.id.tvCardsText, list, "2"}, {R.id.tvNumberOfCards, list, "2"},
                {R.id.ll_rewards, list, "3"}, {R.id.tvOrgainisation, list, "3"}, {R.id.tvOrgainisationCount, list, "3"}};
        for (Object[] r : routes) {
            main.findViewById((Integer) r[0]).performClick();
            Intent next = nextStarted();
            // The failure message is the view's resource name, so a broken route names the view
            // that failed. A matching row compares, for example, "…ComingSoonActivity null"
            // against the started intent.
            assertEquals(main.getResources().getResourceEntryName((Integer) r[0]), ((Class<?>) r[1]).getName() + " " + r[2],
                    next.getComponent().getClassName() + " " + next.getStringExtra("class"));
        }
    }

    /**
     * Fills the three password fields in form order, then submits.
     */
    private static void changePassword(Activity a, String old, String password, String confirm) {
        type(a, R.id.et_old_password, old);
        type(a, R.id.et_new_password, password);
        type(a, R.id.et_new_password_confirm, confirm);
        a.findViewById(R.id.btn_update).performClick();
    }

    @Test
    public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
        signIn();
        ChangePasswordActivity screen = launch(ChangePasswordActivity.class, null);
        changePassword(screen, PASSWORD, "secret22", "secret22");
        // The success dialog must be confirmed before the screen finishes.
        MaterialDialog done = dialogTitled("Change Password Success");
        assertEquals("Password changed successfully", done.getContentView().getText().toString());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(screen.isFinishing());
        // After the change the old password gets 422 and the new one gets 200, which proves the
        // server stored the change.
        assertEquals(422, login(PASSWORD));
        assertEquals(200, login("secret22"));
    }

    @Test
    public void changePasswordRejectsEmptyOldMismatchAndWrongCurrent() throws Exception {
        signIn();
        ChangePasswordActivity screen = launch(ChangePasswordActivity.class, null);
        // Captures the latest dialog before submitting, so that any later progress dialog would
        // reveal a request.
        Dialog before = ShadowDialog.getLatestDialog();
        changePassword(screen, "", "secret22", "secret22");
        assertEquals("Enter Old Password", ((EditText) screen.findViewById(R.id.et_old_password)).getError());
        changePassword(screen, PASSWORD, "secret22", "secret23");
        assertEquals("Confirm Password doesn't match", ((EditText) screen.findViewById(R.id.et_new_password_confirm)).getError());
        // Both validation failures must stop before a request is made, so no new dialog may have
        // appeared.
        assertSame("no request sent", before, ShadowDialog.getLatestDialog());

        changePassword(screen, "wrong", "secret22", "secret22");
        MaterialDialog failed = dialogTitled("Password Change Failed");
        // Each server error line in the dialog begins with a newline, as the two-error profile
        // case further down also shows.
        assertEquals("\nThe current password is incorrect.", failed.getContentView().getText().toString());
        assertFalse(screen.isFinishing());
        // The failed attempt must leave the original password working.
        assertEquals(200, login(PASSWORD));
    }

    @Test
    public void anUnreachableServerEndsInAnErrorDialogNotAnEndlessSpinner() {
        signIn();
        // With the server stopped, every request fails at the connection level.
        server.stop();
        launch(MainActivity.class, null); // its three count requests fail
        ChangePasswordActivity screen = launch(ChangePasswordActivity.class, null);
        changePassword(screen, PASSWORD, "secret22", "secret22");
        // The latest dialog at this point is the progress dialog. Once the failure dialog appears,
        // the progress dialog must be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        dialogTitled("Password Change Failed");
        assertFalse(progress.isShowing());
        UpdateProfileActivity profile = launch(UpdateProfileActivity.class, null);
        profile.findViewById(R.id.btn_update).performClick();
        dialogTitled("Profile update failed!");
    }

    /**
     * The order matters: form reads the values in this order, and fill writes them by the same
     * index. Index 0, the date, is skipped by fill because it is set through the picker.
     */
    private static final int[] FIELDS = {R.id.etDateOfBirth, R.id.et_email, R.id.et_first_name, R.id.et_last_name,
            R.id.et_mobile, R.id.et_country_code, R.id.spinnerGender, R.id.etaddress, R.id.etCity, R.id.etpostalCode, R.id.etCountry};

    /** The profile screen, once the server's countries fill the spinner. */
    private static UpdateProfileActivity openProfile() {
        UpdateProfileActivity screen = launch(UpdateProfileActivity.class, null);
        // The country spinner is filled from a server reply, so selecting a country before it has
        // items would do nothing.
        waitUntil(() -> ((Spinner) screen.findViewById(R.id.etCountry)).getCount() > 0);
        return screen;
    }

    /** The form, in FIELDS order. */
    private static List<String> form(Activity a) {
        List<String> out = new ArrayList<>();
        for (int id : FIELDS) {
            View v = a.findViewById(id);
            // Spinners report their selected item, and every other field reports its text.
            out.add(v instanceof Spinner ? String.valueOf(((Spinner) v).getSelectedItem()) : ((TextView) v).getText().toString());
        }
        return out;
    }

    /** Enters FIELDS[1..] (the date goes through the picker). */
    private static void fill(Activity a, List<String> values) {
        for (int i = 1; i < FIELDS.length; i++) {
            View v = a.findViewById(FIELDS[i]);
            // A spinner keeps its selection when no item equals the wanted value. If items repeat,
            // the last match wins.
            if (!(v instanceof Spinner)) ((EditText) v).setText(values.get(i));
            else for (int k = 0; k < ((Spinner) v).getCount(); k++)
                if (values.get(i).equals(((Spinner) v).getItemAtPosition(k))) ((Spinner) v).setSelection(k);
        }
    }

    /**
     * The month follows DatePicker's zero-based numbering.
     */
    private static void pickDate(Activity a, int year, int month, int day) {
        a.findViewById(R.id.etDateOfBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the picker has closed ensures its result has been written to the date
        // field.
        waitUntil(() -> !picker.isShowing());
    }

    @Test
    public void updateProfilePrefillsAndSavesEveryField() {
        signIn();
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        UpdateProfileActivity screen = openProfile();
        // The form is prefilled from the seeded member's stored profile.
        assertEquals(Arrays.asList("12/04/1990", EMAIL, "Jane", "Citizen", "0412345678", "+61", "Female",
                "12 Example Street", "Sydney", "2000", "Australia"), form(screen));

        pickDate(screen, 2001, 8, 8);
        // Month 8 is September in zero-based numbering, so picking 2001, 8, 8 shows as
        // day/month/year "08/09/2001".
        assertEquals("08/09/2001", text(screen, R.id.etDateOfBirth));
        List<String> changed = Arrays.asList("08/09/2001", EMAIL, "Janet", "Doe", "0498765432", "+64", "Male",
                "1 Queen Street", "Auckland", "1010", "New Zealand");
        fill(screen, changed);
        screen.findViewById(R.id.btn_update).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());

        // The dashboard is resumed to show that it rereads the saved name.
        dashboard.pause().resume();
        assertEquals("Janet Doe", text(dashboard.get(), R.id.tvUsername));
        // A freshly opened form must show every changed value, which proves that each field
        // round-tripped through the server.
        assertEquals(changed, form(openProfile()));
    }

    @Test
    public void updateProfileWithNewEmailAsksToVerifyAndLogsOut() {
        signIn();
        UpdateProfileActivity screen = openProfile();
        type(screen, R.id.et_email, "jane.new@example.com");
        screen.findViewById(R.id.btn_update).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        // Changing the email triggers a verification notice instead of the plain success flow.
        assertTrue(shadowOf(verify).getMessage().toString().startsWith("The email has been updated."));
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Confirming the notice logs the member out, so the stored user info is cleared and login
        // opens next.
        assertNull(stored("user_info"));
    }

    @Test
    public void updateProfileShowsEveryServerError() throws Exception {
        // Registers a second member first, so that the seeded member's attempt to take this email
        // collides.
        assertEquals(200, post("/members/sign-up", "{'first_name':'Sam','last_name':'Lee','email':'sam@example.com',"
                + "'password':'pw1','password_confirmation':'pw1'}", null));
        signIn();
        UpdateProfileActivity screen = openProfile();
        type(screen, R.id.et_email, "sam@example.com");
        // Month 0, day 1 of next year is always in the future, so the server rejects the date of
        // birth.
        pickDate(screen, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        screen.findViewById(R.id.btn_update).performClick();
        MaterialDialog failed = dialogTitled("Profile update failed!");
        // Both server errors appear in one dialog, each on its own line.
        assertEquals("\nThe email has already been taken.\nThe date of birth must be a date before today.",
                failed.getContentView().getText().toString());
        assertFalse(screen.isFinishing());
        // A rejected update must leave the locally stored profile with the original email.
        assertTrue(stored("user_info").contains(EMAIL));
    }

    @Test
    public void aboutComingSoonAndCardScreensOpen() {
        // These screens need no sign-in. Clicking their root view closes them.
        Activity about = launch(AboutActivity.class, null);
        assertTrue(texts(about.getWindow().getDecorView()).contains("MemberMe"));
        ComingSoonActivity soon = launch(ComingSoonActivity.class, null);
        assertTrue(texts(soon.getWindow().getDecorView()).contains("Coming soon"));
        root(about).performClick();
        assertTrue(about.isFinishing());
        root(soon).performClick();
        assertTrue(soon.isFinishing());
        // The card screen is only checked to inflate a layout when launched without extras.
        assertNotNull(root(launch(IndividualCardActivity.class, null)));
    }
}
