/*
 * Exercises the screens that show one card at a time, and their adapters, against the API server
 * each test starts. Most checks read the card image drawn as the mainback background. walk steps
 * with the next and prev arrows, tells cards apart by one sample pixel, and reads each arrow's
 * tint as "dim" or "on". Picasso delivers images through delayed posts on the paused main looper,
 * so settle and step move the clock while they wait. Other tests cover a member with nothing, a
 * stale token, a list that shrank while paused, and a stopped server.
 */
package io.validate.memberme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.validate.memberme.activities.*;
import io.validate.memberme.adapter.*;
import io.validate.memberme.model.membercard.Datum;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The one-card-at-a-time screens and their adapters. */
public class CardScreensTest extends AppTest {

    @Test
    public void stampCardsStepThroughTheListAndLeave() {
        // The seeded member has three stamp cards, two vouchers and three rewards, the sizes walk
        // checks against.
        walk(CardsActivity.class, 3);
    }

    @Test
    public void carouselStampCardsStepThroughTheListAndLeave() {
        walk(CardsActivityCarosoul.class, 3);
    }

    @Test
    public void vouchersStepThroughTheListAndLeave() {
        walk(VoucherActivity.class, 2);
    }

    @Test
    public void rewardsStepAndATapOpensTheShownReward() {
        walk(RewardListActivity.class, 3);
        RewardListActivity a = open(RewardListActivity.class);
        // Images sit under /img/ beside the /api base, so swapping /api for /img/ gives their URL
        // prefix.
        String img = server.baseUrl().replace("/api", "/img/");
        // Tapping the shown card starts RewardActivity with that reward's images, code, raw expiry
        // and name as extras; the second reward has no expiry extra.
        a.findViewById(R.id.mainback).performClick();
        assertEquals(List.of(".activities.RewardActivity", img + "reward-lunch.png", img + "qr-reward-1.png", "RW-4411", "2027-03-05 10:00:00", "10% Off Lunch"), reward(nextStarted()));
        step(a, R.id.next);
        a.findViewById(R.id.mainback).performClick();
        assertEquals(Arrays.asList(".activities.RewardActivity", img + "reward-car-wash.png", img + "qr-reward-2.png", "RW-5520", null, "Free Car Wash"), reward(nextStarted()));
    }

    @Test
    public void memberCardShowsQrNameExpiryCategoryAndNumber() throws Exception {
        signIn();
        OrganizationActivity a = open(OrganizationActivity.class);
        assertEquals("10000001", qr(a.findViewById(R.id.image)));
        // Only mainback's texts are read: name, category, member number, and the renewal as
        // dd/MM/yyyy after "Expiry:".
        assertEquals(List.of("Jane Citizen", "Gold Member", "Member # RC-2041", "Expiry: 31/12/2026"), texts(a.findViewById(R.id.mainback)));
        assertEquals("dim/on", arrows(a));
        step(a, R.id.next);
        assertEquals(List.of("Jane Citizen", "Associate", "Member # SLS-7788", "Expiry: 30/06/2027"), texts(a.findViewById(R.id.mainback)));
        assertEquals("on/dim", arrows(a));
        step(a, R.id.prev);
        assertEquals("dim/on", arrows(a));
        a.findViewById(R.id.ic_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void memberCardListBindsEachCardAsARow() throws Exception {
        signIn();
        // start rather than open, since this test waits on the RecyclerView rows itself.
        OrganizationActivity a = start(OrganizationActivity.class);
        RecyclerView rc = a.findViewById(R.id.rc);
        settle(() -> rc.findViewHolderForAdapterPosition(0) != null);
        // Scrolling binds the second card's row; each check moves the clock by one 16 ms frame so
        // the scroll's layout passes run.
        rc.scrollToPosition(1);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return rc.findViewHolderForAdapterPosition(1) != null;
        });
        View row = rc.findViewHolderForAdapterPosition(1).itemView;
        System.gc(); // Picasso holds the row's image target only weakly
        // The row's background becomes a BitmapDrawable once Picasso delivers the card template.
        settle(() -> row.getBackground() instanceof BitmapDrawable);
        assertEquals(List.of("Jane Citizen", "Associate", "Member # SLS-7788", "Expiry: 30/06/2027"), texts(row));
        assertEquals("10000001", qr(row.findViewById(R.id.image)));

        // Gson reads the single-quoted JSON leniently; leaving out renewal gives a Datum whose
        // getRenewal is null.
        Datum noRenewal = new Gson().fromJson("{'validate_id':'10000009','first_name':'Sam','last_name':'New','subscription':'Associate','member_id':'SLS-9','template':{'url':'"
                + server.baseUrl().replace("/api", "/img/") + "t.png'}}", Datum.class); // a recycled row, a card with no renewal
        // Rebinding the existing row with that card must drop the old Expiry line, leaving three
        // texts with the first and last names joined.
        new CrouselAdapter(a, List.of(noRenewal)).onBindViewHolder((CrouselAdapter.ViewHolder) rc.getChildViewHolder(row), 0);
        assertEquals(List.of("Sam New", "Associate", "Member # SLS-9"), texts(row));
    }

    @Test
    public void itemAdapterBindsRowsAndReportsTheTappedOne() {
        List<String> taps = new ArrayList<>();
        // The callback is a Kotlin function of position and item, so the Java lambda must return
        // Unit.INSTANCE.
        ItemAdapter adapter = new ItemAdapter((position, item) -> {
            taps.add(position + " " + item.getTitle());
            return Unit.INSTANCE;
        });
        adapter.setItems(List.of(new CardsActivityCarosoul.Item("Coffee", R.drawable.icon),
                new CardsActivityCarosoul.Item("Bakery", R.drawable.icon)));
        ItemViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Bakery", ((TextView) holder.itemView.findViewById(R.id.list_item_text)).getText().toString());
        ImageView icon = holder.itemView.findViewById(R.id.list_item_icon);
        assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Each click reports the position and item bound at that moment, so rebinding to 0 changes
        // what the next click reports.
        holder.itemView.performClick();
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertEquals(List.of("1 Bakery", "0 Coffee"), taps);
    }

    @Test
    public void aMemberWithNothingSeesTheNoItemsTexts() {
        signUpAndSignIn();
        assertEquals("No cards to display", noItems(CardsActivity.class));
        assertEquals("No cards to display", noItems(CardsActivityCarosoul.class));
        assertEquals("No Vouchers to display", noItems(VoucherActivity.class));
        assertEquals("No Rewards to display", noItems(RewardListActivity.class));
        // Once its loading dialog closes, the member card screen shows no texts and an empty list.
        OrganizationActivity org = start(OrganizationActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        settle(() -> !loading.isShowing());
        assertEquals(List.of(), texts(org.findViewById(R.id.mainback)));
        assertEquals(0, ((RecyclerView) org.findViewById(R.id.rc)).getAdapter().getItemCount());
        AddCardActivityNew add = launch(AddCardActivityNew.class, null); // one stamp card: both arrows dimmed
        type(add, R.id.et_card_code, "CRUMB9");
        add.findViewById(R.id.btn_add_card).performClick();
        waitUntil(add::isFinishing);
        CardsActivity one = open(CardsActivity.class);
        int first = pixel(one);
        assertEquals("dim/dim", arrows(one));
        // With one card, next leaves that same card showing.
        step(one, R.id.next);
        assertEquals(first, pixel(one));
        assertEquals("dim/dim", arrows(one));
    }

    @Test
    public void anExpiredTokenShowsTheServerMessageAndNoItems() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "old").commit();
        assertEquals("No Vouchers to display", noItems(VoucherActivity.class));
        assertEquals("No cards to display", noItems(CardsActivityCarosoul.class));
        OrganizationActivity org = start(OrganizationActivity.class);
        // One toast per screen opened, three in all, the latest carrying the server's message.
        settle(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Unauthenticated.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), texts(org.findViewById(R.id.mainback)));
    }

    @Test
    public void aListThatShrankWhileAwayShowsItsNewLastCard() throws Exception {
        signIn();
        // Card 3 is deleted under the first type and card 2 under the second, so the list shrinks
        // from three to two, then to one.
        int id = 3;
        for (Class<? extends Activity> type : List.of(CardsActivity.class, CardsActivityCarosoul.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
            Activity a = c.get();
            settle(() -> card(a) != null);
            while (arrows(a).endsWith("on")) step(a, R.id.next);
            c.pause();
            // The delete goes straight to the server while the screen is paused; id-- sends the
            // current id, then lowers it for the next type.
            assertEquals(200, post("/members/delete-member-coffee-card", "{'member_coffee_card_id':'" + id-- + "'}", stored("token")));
            // Resuming reloads, and the screen must then show the new last card rather than an
            // index past the end.
            c.resume();
            Dialog loading = ShadowDialog.getLatestDialog();
            settle(() -> !loading.isShowing() && card(a) != null);
            // Two cards left lights only prev; one card dims both arrows.
            assertEquals(id == 2 ? "on/dim" : "dim/dim", arrows(a));
        }
    }

    @Test
    public void anUnreachableServerEndsInAnErrorDialogNotAnEndlessSpinner() {
        signIn();
        server.stop();
        for (Class<? extends Activity> type : List.of(CardsActivity.class, CardsActivityCarosoul.class, VoucherActivity.class,
                RewardListActivity.class, OrganizationActivity.class)) {
            start(type);
            Dialog loading = ShadowDialog.getLatestDialog();
            // Each screen must replace its loading dialog with an error dialog titled "Login
            // failed!", with the loading dialog closed.
            dialogTitled("Login failed!").dismiss();
            assertFalse(type.getSimpleName(), loading.isShowing());
        }
    }

    /** Signs in, steps to the end and back (arrows dimmed at either end), then leaves. */
    private <T extends Activity> void walk(Class<T> type, int size) {
        signIn();
        T a = open(type);
        // Sample pixels of the cards seen, in order; a new value at each step shows a new card was
        // reached.
        List<Integer> seen = new ArrayList<>();
        seen.add(pixel(a));
        assertEquals("dim/on", arrows(a));
        for (int i = 1; i < size; i++) {
            step(a, R.id.next);
            assertFalse(seen.contains(pixel(a)));
            seen.add(pixel(a));
            assertEquals(i == size - 1 ? "on/dim" : "on/on", arrows(a));
        }
        step(a, R.id.next); // at the end: stays on the last card
        assertEquals((int) seen.get(size - 1), pixel(a));
        assertEquals("on/dim", arrows(a));
        step(a, R.id.prev);
        assertEquals((int) seen.get(size - 2), pixel(a));
        // One step back from the end; a two-card list is then at its start.
        assertEquals(size == 2 ? "dim/on" : "on/on", arrows(a));
        while (!arrows(a).startsWith("dim")) step(a, R.id.prev);
        step(a, R.id.prev); // at the start: stays on the first card
        assertEquals((int) seen.get(0), pixel(a));
        assertEquals("dim/on", arrows(a));
        a.findViewById(R.id.icBack).performClick();
        assertTrue(a.isFinishing());
    }

    private static <T extends Activity> T open(Class<T> type) {
        T a = start(type);
        // Either view may be absent from a screen's layout, so both are checked for null.
        View none = a.findViewById(R.id.txt_nocards), name = a.findViewById(R.id.membername);
        // Ready when a card image shows and any name view is filled, or when the no-cards text is
        // visible.
        settle(() -> card(a) != null && (name == null || ((TextView) name).length() > 0) || none != null && none.isShown());
        return a;
    }

    private static <T extends Activity> T start(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static String noItems(Class<? extends Activity> type) {
        Activity a = open(type);
        // With no items the card frame is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fram_mail).getVisibility());
        return ((TextView) a.findViewById(R.id.txt_nocards)).getText().toString();
    }

    private static Bitmap card(Activity a) {
        Drawable d = a.findViewById(R.id.mainback).getBackground();
        // Null until Picasso sets a bitmap background, which is what the waits poll for.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int pixel(Activity a) {
        // The pixel at (80, 50) differs between the test's card images, so walk can tell each
        // step's card apart by it.
        return card(a).getPixel(80, 50);
    }

    private static String arrows(Activity a) {
        return tint(a, R.id.prev) + "/" + tint(a, R.id.next);
    }

    private static String tint(Activity a, int id) {
        ColorFilter f = ((ImageView) a.findViewById(id)).getColorFilter();
        int line = ContextCompat.getColor(a, R.color.line_color), white = ContextCompat.getColor(a, android.R.color.white);
        // The arrows carry SRC_ATOP filters: line_color reads as dim and white as on. Any other
        // filter comes back as its string, so a mismatch shows in the assertion.
        return f.equals(new PorterDuffColorFilter(line, PorterDuff.Mode.SRC_ATOP)) ? "dim"
                : f.equals(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP)) ? "on" : String.valueOf(f);
    }

    /** Taps an arrow, lets the 250 ms fade-out/fade-in run, and waits for the new card's image. */
    private static void step(Activity a, int id) {
        a.findViewById(id).performClick();
        // 600 ms covers the 250 ms fade-out plus the 250 ms fade-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle(() -> card(a) != null);
    }

    /** waitUntil, moving the clock on so Picasso's batched deliveries come through. */
    private static void settle(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** The text the QR code shown in the image view encodes. */
    private static String qr(View view) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // Copies the ARGB pixels row by row for ZXing's luminance source.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        // PURE_BARCODE tells the reader the image holds only the code, so it skips locating it.
        return new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private static List<String> reward(Intent i) {
        // getShortClassName is relative to the package, hence the leading dot.
        return Arrays.asList(i.getComponent().getShortClassName(), i.getStringExtra("img"),
                i.getStringExtra("qrimg"), i.getStringExtra("code"), i.getStringExtra("expire"), i.getStringExtra("name"));
    }

    /** Signs up a new member (who has no cards, vouchers or rewards) and logs in as them. */
    private static void signUpAndSignIn() {
        register("Sam", "New", "new@example.com", "secret12");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> ShadowDialog.getLatestDialog() != progress); // "Registered"
        LoginActivity login = loginWith("new@example.com", "secret12");
        // The login screen finishes once the login succeeds.
        waitUntil(login::isFinishing);
    }
}
