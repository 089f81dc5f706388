/*
 * Drives CardRecycleListActivity through its four lists, chosen by the "class" extra "0" to "3",
 * against the API server each test starts, and checks what each row tap opens. Every test signs in
 * first through list, which waits for the first adapter. reload relies on onResume setting a new
 * adapter object to tell that a reload has finished. Rows are made by measuring and laying out the
 * RecyclerView at a fixed size. A stale token must make every list and the stamp card screen fail
 * with the server's message.
 */
package io.validate.memberme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.validate.memberme.activities.AddCardActivityNew;
import io.validate.memberme.activities.CardRecycleListActivity;
import io.validate.memberme.activities.QRCodeFullScreen;
import io.validate.memberme.activities.RewardActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The card lists (member IDs, vouchers, stamp cards, rewards) and the screens their rows open. */
public class CardListTest extends AppTest {

    /** Opens the list as MainActivity does and waits for its first load. */
    private static ActivityController<CardRecycleListActivity> list(String cls) {
        signIn();
        // By their toolbar titles, "0" is member IDs, "1" vouchers, "2" stamp cards and "3"
        // rewards.
        ActivityController<CardRecycleListActivity> c = Robolectric.buildActivity(CardRecycleListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CardRecycleListActivity.class).putExtra("class", cls)).setup();
        // The adapter is set once the first reply arrives and stays null when the load fails, as
        // the last test checks, so a non-null adapter marks a finished load.
        waitUntil(() -> recycler(c.get()).getAdapter() != null);
        return c;
    }

    /** Leaves and returns to the list, waiting for the reload onResume starts. */
    private static void reload(ActivityController<CardRecycleListActivity> c) {
        // Keeps the current adapter so the wait can tell a fresh one by identity; if onResume
        // reused the same object, the wait would time out.
        RecyclerView.Adapter<?> old = recycler(c.get()).getAdapter();
        c.pause().resume();
        waitUntil(() -> recycler(c.get()).getAdapter() != old);
    }

    private static RecyclerView recycler(android.app.Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    private static View row(android.app.Activity a, int pos) {
        RecyclerView rv = recycler(a);
        // A fixed 1080 by 1920 measure and layout makes the RecyclerView bind holders for the
        // positions that fit; a position outside that area still has no holder and throws here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps a row's card image. */
    private static void tap(android.app.Activity a, int pos) {
        row(a, pos).findViewById(R.id.img_card).performClick();
    }

    /** The code every stamp card row opens, in list order. */
    private static List<String> codes(CardRecycleListActivity a) {
        List<String> out = new ArrayList<>();
        // Each tap starts an activity, and nextStarted consumes that intent so the next tap reads
        // its own; row order thus gives code order.
        for (int i = 0; i < recycler(a).getAdapter().getItemCount(); i++) {
            tap(a, i);
            out.add(nextStarted().getStringExtra("code"));
        }
        return out;
    }

    /** Waits for Picasso's image; its dispatcher batches replies on the paused clock, so time moves on. */
    private static void loaded(ImageView v) {
        waitUntil(() -> {
            // Moves the paused main looper's clock 250 ms per check so that Picasso's delayed
            // posts run; a plain idle runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return v.getDrawable() != null;
        });
    }

    private static String title(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static boolean addVisible(android.app.Activity a) {
        // onCreateOptionsMenu never calls super, so the shadow's getOptionsMenu() stays null: read the toolbar's menu.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add_new).isVisible();
    }

    private static QRCodeFullScreen openStampCard(CardRecycleListActivity a, int pos) {
        tap(a, pos);
        QRCodeFullScreen qr = launch(QRCodeFullScreen.class, nextStarted());
        // Waits until the newest dialog, the one the screen shows while it loads, is closed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return qr;
    }

    @Test
    public void memberIdCardOpensIdCardDialogWithTemplate() {
        // The member ID list hides the add item and holds the seeded member's two cards.
        CardRecycleListActivity a = list("0").get();
        assertEquals("MEMBER ID", title(a));
        assertFalse(addVisible(a));
        assertEquals(2, recycler(a).getAdapter().getItemCount());
        tap(a, 0);
        // This row opens a dialog rather than a new activity.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        loaded(d.findViewById(R.id.img_card));
        // Only member_id_card is read, so the fields stay unset and the dialog shows no text.
        assertEquals(List.of(), texts(d.getWindow().getDecorView()));
    }

    @Test
    public void voucherOpensQrDialogWithItsCode() {
        // A voucher row's dialog shows that voucher's code as text and loads its QR image.
        CardRecycleListActivity a = list("1").get();
        assertEquals("VOUCHERS", title(a));
        assertFalse(addVisible(a));
        tap(a, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VCH-3K8P", ((TextView) d.findViewById(R.id.txt_card_code)).getText().toString());
        loaded(d.findViewById(R.id.img_qr));
    }

    @Test
    public void stampCardOpensQrScreenWithLogNewestFirst() {
        CardRecycleListActivity a = list("2").get();
        assertEquals("STAMP CARDS", title(a));
        assertTrue(addVisible(a));
        // The second stamp card row starts QRCodeFullScreen with the card's id "2" as an extra.
        tap(a, 1);
        Intent next = nextStarted();
        assertEquals(QRCodeFullScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("id"));
        QRCodeFullScreen qr = launch(QRCodeFullScreen.class, next);
        waitUntil(() -> recycler(qr).getAdapter() != null);
        loaded(qr.findViewById(R.id.img_qr));
        // Laying out the log list binds its rows, so their texts join the window's tree.
        row(qr, 1);
        // The log entries come newest first (18/04 before 01/04), each as place, date with time,
        // and quantity.
        assertEquals(Arrays.asList("Smoothie Club", "Smoothie Club", "BLEND8-0002", "Delete",
                "Blend Juice Bar", "18/04/2024 16:30:00", "3",
                "Blend Juice Bar", "01/04/2024 15:00:00", "1"), texts(qr.getWindow().getDecorView()));
    }

    @Test
    public void deleteStampCardOnlyOnConfirm() {
        // The controller is kept so the list can be paused and resumed after the card screen acts.
        ActivityController<CardRecycleListActivity> c = list("2");
        QRCodeFullScreen qr = openStampCard(c.get(), 1);
        qr.findViewById(R.id.delete).performClick();
        // Cancelling must leave both the card and the screen in place; idle runs the click's
        // posted work before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(qr.isFinishing());
        reload(c);
        assertEquals(List.of("BEAN10-0001", "BLEND8-0002", "SHINE5-0003"), codes(c.get()));

        qr.findViewById(R.id.delete).performClick();
        // Confirming deletes the card: the screen finishes, its dialog closes, and the reloaded
        // list loses the second code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(qr::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        reload(c);
        assertEquals(List.of("BEAN10-0001", "SHINE5-0003"), codes(c.get()));
    }

    @Test
    public void addStampCardByCode() {
        ActivityController<CardRecycleListActivity> c = list("2");
        // Of the four lists, only the stamp card list shows the add item; clickMenuItem returns
        // true when the click is handled.
        assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menu_add_new));
        Intent next = nextStarted();
        assertEquals(AddCardActivityNew.class.getName(), next.getComponent().getClassName());
        AddCardActivityNew add = launch(AddCardActivityNew.class, next);
        EditText code = add.findViewById(R.id.et_card_code);

        add.findViewById(R.id.btn_add_card).performClick();
        assertEquals("Enter card code", code.getError().toString());

        // A code the server rejects shows the server's message as a toast and keeps the screen
        // open.
        type(add, R.id.et_card_code, "NOPE1");
        add.findViewById(R.id.btn_add_card).performClick();
        waitUntil(() -> "Invalid card code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());

        // An accepted code closes the screen, and the reloaded list gains a fourth code at its
        // end.
        type(add, R.id.et_card_code, "CRUMB9");
        add.findViewById(R.id.btn_add_card).performClick();
        waitUntil(add::isFinishing);
        reload(c);
        assertEquals(List.of("BEAN10-0001", "BLEND8-0002", "SHINE5-0003", "CRUMB9-0004"), codes(c.get()));

        // The new card has no stamps yet: its screen shows the empty view.
        QRCodeFullScreen qr = openStampCard(c.get(), 3);
        assertEquals("Bakery Loyalty", title(qr));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.ll_empty).getVisibility());
        assertEquals("No stamps yet", ((TextView) qr.findViewById(R.id.txt_empty)).getText().toString());
    }

    @Test
    public void rewardOpensRewardScreenWithExpiryOrNone() {
        CardRecycleListActivity a = list("3").get();
        assertEquals("REWARDS", title(a));
        assertFalse(addVisible(a));
        tap(a, 0);
        RewardActivity r = launch(RewardActivity.class, nextStarted());
        loaded(r.findViewById(R.id.imgPicReward));
        loaded(r.findViewById(R.id.imgQRReward));
        // The expiry 2027-03-05 10:00:00 sent in the intent shows as "Expiry: 05 Mar 2027".
        assertEquals(Arrays.asList("10% OFF LUNCH", "10% Off Lunch", "Harbour Bistro", "RW-4411", "Expiry: 05 Mar 2027"),
                texts(r.getWindow().getDecorView()));

        // The second reward's intent carries no expiry, so its screen shows "No Expiry".
        tap(a, 1);
        RewardActivity none = launch(RewardActivity.class, nextStarted());
        assertEquals(Arrays.asList("FREE CAR WASH", "Free Car Wash", "Shine Car Wash", "RW-5520", "No Expiry"),
                texts(none.getWindow().getDecorView()));
    }

    @Test
    public void failedStatusShowsServerMessageAndUpArrowLeaves() {
        // Captures a stamp card intent while the token is still valid, so the card screen can be
        // opened with it later.
        CardRecycleListActivity stamps = list("2").get();
        tap(stamps, 0);
        Intent card = nextStarted();
        // commit writes the stale token synchronously, so every later request fails
        // authentication.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "stale").commit();
        for (String cls : new String[]{"0", "1", "2", "3"}) {
            ShadowToast.reset();
            CardRecycleListActivity a = launch(CardRecycleListActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CardRecycleListActivity.class).putExtra("class", cls));
            waitUntil(() -> "Unauthenticated.".equals(ShadowToast.getTextOfLatestToast()));
            // On failure no adapter is set and the loading dialog is closed, yet up still closes
            // the list.
            assertNull(recycler(a).getAdapter());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
            assertTrue(a.isFinishing());
        }
        // The stamp card screen: its log and its delete both fail with the server's message.
        ShadowToast.reset();
        QRCodeFullScreen qr = launch(QRCodeFullScreen.class, card);
        waitUntil(() -> "Unauthenticated.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed log load shows the empty view with a generic retry text, besides the toast.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.ll_empty).getVisibility());
        assertEquals("Something wrong happened. Please try again.", ((TextView) qr.findViewById(R.id.txt_empty)).getText().toString());
        ShadowToast.reset();
        qr.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Unauthenticated.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(qr.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(qr).clickMenuItem(android.R.id.home));
        assertTrue(qr.isFinishing());
    }
}
