/*
 * Tests reserving books from a book's details dialog and from the cart's batch dialog, and the
 * pickup date and time rules in ReservationTimeUtil. openBook reaches a book through catalogue
 * search, and reserveDialog and batchDialog open the two dialogs. tap, time and pickDate each
 * change a dialog and then run the main looper so that its handlers act before the next assertion.
 * Results are checked on screen and through ApiService: cartIsbns reads the cart back, and
 * reservation finds a pending reservation. Several assertions depend on how many loans and
 * reservations the signed-in borrower already has, so the order of steps within a test matters.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J10 reserve from book details, J11 cart, and the rules they rest on. */
public class ReserveTest extends AppTestBase {

    private static final String PW = "Password123!";
    private static final String CALCULUS = "9781285741550";
    private static final String HEAD_FIRST = "9780596007126";
    private static final String EFFECTIVE_JAVA = "9780134685991";

    private ApiService api() {
        return RetrofitClient.getClient(context()).create(ApiService.class);
    }

    private <T extends Activity> T drawer(Activity from, int item, Class<T> type) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, type);
    }

    /**
     * Searches only the rows currently attached to the list and returns the first whose text
     * contains the given text, or null.
     */
    private static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        return null;
    }

    /** Opens the book from a catalogue search, as a user would. */
    private BookDetailsActivity openBook(Activity from, String term, String title) {
        OpacActivity opac = drawer(from, R.id.nav_opac, OpacActivity.class);
        type(opac, R.id.etSearch, term);
        // Gives the search screen 400 ms of looper time after typing, then waits for exactly one
        // result so that the tap cannot hit a leftover row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rv = opac.findViewById(R.id.rvBooks);
        waitUntil(title, () -> rv.getAdapter().getItemCount() == 1 && row(rv, title) != null);
        row(rv, title).performClick();
        return follow(opac, BookDetailsActivity.class);
    }

    /** The reservation dialog, once the borrower's counts are in. */
    private Dialog reserveDialog(BookDetailsActivity details, String remaining) {
        click(details, R.id.btnReserveBook);
        // The dialog can show before the borrower's counts arrive, so the helper also waits for
        // the remaining-allowance field to read the expected value.
        waitUntil("reservation dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.btnConfirmReservation) != null);
        Dialog d = latestDialog();
        waitUntil("remaining " + remaining, () -> remaining.equals(text(d, R.id.tvRemainingAllowed)));
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void waitIn(Dialog d, String text) {
        waitUntil("\"" + text + "\"", () -> texts(d.getWindow().getDecorView()).contains(text));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /**
     * Selects a spinner item by label through the adapter's position lookup. A null label selects
     * position 0, which the tests use as no time chosen.
     */
    private static void time(Dialog d, int spinnerId, String label) {
        Spinner s = d.findViewById(spinnerId);
        s.setSelection(label == null ? 0 : ((WebSelectAdapter) s.getAdapter()).getPosition(label));
        idle();
    }

    /** Opens the date picker and hands the date to the code's own listener. */
    @SuppressWarnings("unchecked")
    private MaterialDatePicker<Long> pickDate(FragmentActivity a, Dialog d, int buttonId, String tag, LocalDate date) throws Exception {
        // Taps the date button and finds the picker by the tag it is shown under. Instead of
        // pressing OK in the picker UI, it reads the picker's private listener set by reflection
        // and calls each listener with the date. Iterating a copy keeps a listener that changes
        // the set from breaking the loop.
        tap(d, buttonId);
        MaterialDatePicker<Long> picker = (MaterialDatePicker<Long>) a.getSupportFragmentManager().findFragmentByTag(tag);
        Field f = MaterialDatePicker.class.getDeclaredField("onPositiveButtonClickListeners");
        f.setAccessible(true);
        for (MaterialPickerOnPositiveButtonClickListener<? super Long> l
                : new ArrayList<>((Set<MaterialPickerOnPositiveButtonClickListener<? super Long>>) f.get(picker))) {
            l.onPositiveButtonClick(utc(date));
        }
        picker.dismiss();
        idle();
        return picker;
    }

    /**
     * The date picker works in UTC epoch milliseconds, so a LocalDate becomes UTC midnight of that
     * day.
     */
    private static long utc(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** A pickup day two or three days ahead, never a Sunday. */
    private static LocalDate pickupDay() {
        // Two days from today, moved to Monday if that day is a Sunday, so at most three days
        // ahead.
        LocalDate d = LocalDate.now().plusDays(2);
        return d.getDayOfWeek() == DayOfWeek.SUNDAY ? d.plusDays(1) : d;
    }

    /**
     * Starts from tomorrow, so today never counts even when it is a Sunday.
     */
    private static LocalDate nextSunday() {
        LocalDate d = LocalDate.now().plusDays(1);
        while (d.getDayOfWeek() != DayOfWeek.SUNDAY) d = d.plusDays(1);
        return d;
    }

    private void confirm(String text) {
        waitForDialogText(text);
        Dialog d = latestDialog();
        // A confirmation may be an AppCompat AlertDialog or a platform AlertDialog. The positive
        // button is fetched from whichever class the dialog is.
        View ok = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        ok.performClick();
        idle();
    }

    private List<String> cartIsbns() throws Exception {
        List<String> out = new ArrayList<>();
        // Lists entries in server order as ISBN, "x", quantity. One copy of the calculus book
        // reads CALCULUS + "x1".
        for (CartEntry e : api().getCart().execute().body().getItems()) out.add(e.getBook().getIsbn() + "x" + e.getQuantity());
        return out;
    }

    private Dialog batchDialog(MyCartActivity cart) {
        click(cart, R.id.btnReserveSelected);
        waitUntil("batch dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.btnBatchConfirm) != null);
        return latestDialog();
    }

    private Transaction reservation(String isbn) throws Exception {
        // Only a Pending reservation whose copy id equals the ISBN counts. Returns null when there
        // is none.
        for (Transaction t : api().getMyReservations(1).execute().body()) {
            if (isbn.equals(t.getCopyId()) && "Pending".equals(t.getStatusText())) return t;
        }
        return null;
    }

    @Test
    public void reserveFromBookDetailsShowsUnderMyReservations() throws Exception {
        BookDetailsActivity details = openBook(signIn("juan", PW), "calculus", "Calculus: Early Transcendentals");
        Dialog d = reserveDialog(details, "3"); // 8 allowed, 3 on loan, 2 reserved
        tap(d, R.id.btnConfirmReservation);
        waitIn(d, "Please select pick-up date and time");

        // Four taps from 1 would reach 5, but the quantity stops at the remaining allowance of 3
        // and a warning shows.
        for (int i = 0; i < 4; i++) tap(d, R.id.btnPlus);
        assertEquals("3", text(d, R.id.tvQuantity));
        waitIn(d, "Cannot reserve more than your remaining allowance");

        // Choosing noon shows the lunch-break message and sends the spinner back to position 0.
        time(d, R.id.spinnerPickupTime, "12:00 PM");
        waitIn(d, "The library is closed for lunch break (12:00 PM - 1:00 PM). Please choose another pickup time.");
        assertEquals(0, ((Spinner) d.findViewById(R.id.spinnerPickupTime)).getSelectedItemPosition());
        time(d, R.id.spinnerPickupTime, "10:00 AM");
        tap(d, R.id.btnConfirmReservation);
        waitIn(d, "Please select pick-up date");

        LocalDate day = pickupDay();
        MaterialDatePicker<Long> picker = pickDate(details, d, R.id.btnSelectDate, "PICKUP_DATE_PICKER", day);
        // Reads the constraints the screen gave the picker and checks their validator: the chosen
        // day passes, while a Sunday and a day 31 days out fail.
        CalendarConstraints.DateValidator rules = ((CalendarConstraints) picker.requireArguments()
                .getParcelable("CALENDAR_CONSTRAINTS_KEY")).getDateValidator();
        assertTrue(rules.isValid(utc(day)));
        assertFalse(rules.isValid(utc(nextSunday())));
        assertFalse(rules.isValid(utc(LocalDate.now().plusDays(31))));
        // Choosing a date loads that day's copy counts and sets the expected return date 7 days
        // after pickup.
        waitIn(d, "Total copies: 5   Available: 4   Borrowed: 0\nReserved: 0   Archived: 1");
        assertEquals(day.plusDays(7).toString(), text(d, R.id.tvExpectedReturnDate));
        // With a date chosen and the time cleared, only the time message remains.
        time(d, R.id.spinnerPickupTime, null);
        tap(d, R.id.btnConfirmReservation);
        waitIn(d, "Please select pick-up time");
        time(d, R.id.spinnerPickupTime, "10:00 AM");

        tap(d, R.id.btnConfirmReservation);
        confirm("Reserve \"Calculus: Early Transcendentals\" on " + day + " at 10:00 AM for 3 item(s)?");
        waitForDialogText("Reservation Confirmed");
        // The stored pending reservation carries the quantity 3 and the pickup time as extra info.
        assertEquals(3, reservation(CALCULUS).getQuantity());
        assertEquals("Pickup at 10:00 AM", reservation(CALCULUS).getExtraInfo());

        waitForText(drawer(details, R.id.nav_my_reservations, TransactionsActivity.class), "Calculus: Early Transcendentals");
    }

    @Test
    public void cartTakesBooksFromDetailsAndReservesTheSelection() throws Exception {
        BookDetailsActivity details = openBook(signIn("juan", PW), "calculus", "Calculus: Early Transcendentals");
        click(details, R.id.btnAddToCart);
        waitForText(details, "\"Calculus: Early Transcendentals\" added to cart");
        // The cart already held one copy of another book; the book just added is listed after it.
        assertEquals(List.of(HEAD_FIRST + "x1", CALCULUS + "x1"), cartIsbns());

        MyCartActivity cart = drawer(details, R.id.nav_cart, MyCartActivity.class);
        RecyclerView rv = cart.findViewById(R.id.rvCart);
        waitForText(cart, "2 in cart");
        assertFalse(cart.findViewById(R.id.btnReserveSelected).isEnabled());
        click(cart, R.id.btnReserveSelected); // the guard behind the disabled button
        waitForText(cart, "Select at least one book to reserve.");
        click(cart, R.id.cbSelectAll);
        assertEquals("2 selected", text(cart, R.id.tvSelectedCount));
        row(rv, "Calculus").findViewById(R.id.btnQtyPlus).performClick();
        // A quantity change is saved to the server later, so the test polls the cart and treats a
        // failed call as not saved yet.
        waitUntil("quantity saved", () -> { try { return cartIsbns().contains(CALCULUS + "x2"); } catch (Exception e) { return false; } });

        Dialog d = batchDialog(cart);
        tap(d, R.id.btnBatchConfirm);
        waitIn(d, "Please select a pickup date.");
        LocalDate day = pickupDay();
        pickDate(cart, d, R.id.btnBatchSelectDate, "BATCH_PICKUP_DATE_PICKER", day);
        // After a date is chosen, the batch dialog lists each selected book's availability for
        // that day.
        waitIn(d, "Head First Design Patterns: 2 available (0 borrowed, 0 reserved)\n"
                + "Calculus: Early Transcendentals: 4 available (0 borrowed, 0 reserved)");
        tap(d, R.id.btnBatchConfirm);
        waitIn(d, "Please select a pickup time.");
        time(d, R.id.spinnerBatchPickupTime, "02:00 PM");
        tap(d, R.id.btnBatchConfirm);
        confirm("Reserve 2 books?");
        waitForText(cart, "2 reservations submitted successfully.");
        assertEquals(2, reservation(CALCULUS).getQuantity());
        assertEquals("Pickup at 02:00 PM", reservation(HEAD_FIRST).getExtraInfo());
        // Reserved books leave the cart on the server, and the cart summary drops to 0.
        assertTrue(cartIsbns().isEmpty());
        assertEquals("0 in cart", text(cart, R.id.tvSummary));
    }

    @Test
    public void cartRemovesOneAndTheSelected() throws Exception {
        DashboardActivity dash = signIn("juan", PW);
        // Adding these two books through the API gives three in the cart, together with the one
        // already there.
        api().addToCart(new CartAddRequest(CALCULUS, 1)).execute();
        api().addToCart(new CartAddRequest(EFFECTIVE_JAVA, 1)).execute();
        MyCartActivity cart = drawer(dash, R.id.nav_cart, MyCartActivity.class);
        RecyclerView rv = cart.findViewById(R.id.rvCart);
        waitForText(cart, "3 in cart");
        click(cart, R.id.btnEditCart);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnRemoveSelected).getVisibility());
        click(cart, R.id.btnRemoveSelected);
        waitForText(cart, "Select at least one book to remove.");

        // A single remove asks for confirmation first, and the other two books stay in server
        // order.
        row(rv, "Head First").findViewById(R.id.btnRemove).performClick();
        confirm("will be removed from your cart.");
        waitForText(cart, "1 item removed.");
        assertEquals(List.of(CALCULUS + "x1", EFFECTIVE_JAVA + "x1"), cartIsbns());

        click(cart, R.id.cbSelectAll);
        click(cart, R.id.btnRemoveSelected);
        confirm("Remove 2 items?");
        waitForText(cart, "2 items removed.");
        assertTrue(cartIsbns().isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.emptyCartState).getVisibility());
        // Once the cart is empty, edit mode ends and the button reads Edit again.
        assertEquals("Edit", text(cart, R.id.btnEditCart));
    }

    @Test
    public void allowanceAndRefusedDaysBlockReserving() throws Exception {
        DashboardActivity dash = signIn("juan", PW);
        // 3 on loan + 2 reserved + 2 more = 7 of 8: one slot left
        assertTrue(api().reserveBook(new ReservationRequest(CALCULUS, 2, pickupDay().toString(), "09:00:00")).execute().isSuccessful());
        api().addToCart(new CartAddRequest(EFFECTIVE_JAVA, 1)).execute();
        MyCartActivity cart = drawer(dash, R.id.nav_cart, MyCartActivity.class);
        RecyclerView rv = cart.findViewById(R.id.rvCart);
        waitForText(cart, "2 in cart");
        waitUntil("slots", () -> text(cart, R.id.tvCartSlots).equals("1"));
        click(cart, R.id.cbSelectAll);
        click(cart, R.id.btnReserveSelected);
        waitForText(cart, "You have already reached your borrowing limit."); // 1 + 1 > 1
        click(cart, R.id.cbSelectAll); // all selected: the tap clears them
        // Selecting just this one book fits the single free slot, so the batch dialog opens.
        row(rv, "Effective Java").findViewById(R.id.cbSelect).performClick();
        Dialog batch = batchDialog(cart); // 1 of 1 slot
        pickDate(cart, batch, R.id.btnBatchSelectDate, "BATCH_PICKUP_DATE_PICKER", nextSunday());
        // A Sunday date shows the closed message and disables confirm. A valid day loads
        // availability and enables confirm again.
        waitIn(batch, "The library is closed on Sundays.");
        assertFalse(batch.findViewById(R.id.btnBatchConfirm).isEnabled());
        pickDate(cart, batch, R.id.btnBatchSelectDate, "BATCH_PICKUP_DATE_PICKER", pickupDay());
        waitIn(batch, "Effective Java: 3 available");
        assertTrue(batch.findViewById(R.id.btnBatchConfirm).isEnabled());
        tap(batch, R.id.btnBatchCancel);

        // The last slot goes elsewhere; the details dialog then allows nothing
        assertTrue(api().reserveBook(new ReservationRequest(CALCULUS, 1, pickupDay().toString(), "09:00:00")).execute().isSuccessful());
        BookDetailsActivity details = openBook(cart, "effective", "Effective Java");
        Dialog d = reserveDialog(details, "0");
        // With 0 remaining, the plus button is disabled, but a date and time can still be chosen.
        // Confirming then shows the limit message and stores no reservation.
        assertFalse(d.findViewById(R.id.btnPlus).isEnabled());
        time(d, R.id.spinnerPickupTime, "09:00 AM");
        pickDate(details, d, R.id.btnSelectDate, "PICKUP_DATE_PICKER", nextSunday());
        waitIn(d, "The library is closed on Sundays.");
        assertFalse(d.findViewById(R.id.btnConfirmReservation).isEnabled());
        pickDate(details, d, R.id.btnSelectDate, "PICKUP_DATE_PICKER", pickupDay());
        waitIn(d, "Total copies: 3   Available: 3");
        tap(d, R.id.btnConfirmReservation);
        waitIn(d, "You have reached your maximum allowed loans/reservations.");
        assertNull(reservation(EFFECTIVE_JAVA));
    }

    /**
     * Gives ReservationTimeUtil a policy parsed from JSON with only the closing time set. This is
     * shared static state, so the test's last call leaves closing at 17:00.
     */
    private static void closingAt(String time) {
        ReservationTimeUtil.applyPolicy(new com.google.gson.Gson().fromJson(
                "{\"libraryCloseTime\":\"" + time + "\"}", BorrowingPolicyResponse.class));
    }

    /**
     * True when the earliest-pickup validator accepts the day the given number of days from today.
     */
    private static boolean earliest(int days) {
        return ReservationTimeUtil.earliestPickupDateValidator().isValid(utc(LocalDate.now().plusDays(days)));
    }

    @Test
    public void pickupDatesFollowClosingTimeAndSkipSundays() {
        // Closing at 24:00 is never past, so today is the earliest pickup and yesterday is
        // refused. Closing at 0:00:00 is always past. After the unreadable value, today is refused
        // and tomorrow is allowed.
        closingAt("24:00");
        assertFalse(ReservationTimeUtil.isPastLibraryClosingTime());
        assertTrue(earliest(0));
        assertFalse(earliest(-1));
        closingAt("0:00:00");
        assertTrue(ReservationTimeUtil.isPastLibraryClosingTime());
        closingAt("late");
        assertTrue(ReservationTimeUtil.isPastLibraryClosingTime()); // unreadable: kept
        assertFalse(earliest(0));
        assertTrue(earliest(1));
        closingAt("17:00");

        // Pickup can be at most 30 days ahead; the 31st day is refused.
        assertTrue(ReservationTimeUtil.latestPickupDateValidator().isValid(utc(LocalDate.now().plusDays(30))));
        assertFalse(ReservationTimeUtil.latestPickupDateValidator().isValid(utc(LocalDate.now().plusDays(31))));
        // The first date is a Sunday and is refused. The day after it and the day before it are
        // accepted.
        BookDetailsActivity.NotSundayDateValidator notSunday = new BookDetailsActivity.NotSundayDateValidator();
        assertFalse(notSunday.isValid(utc(LocalDate.of(2024, 6, 2))));
        assertTrue(notSunday.isValid(utc(LocalDate.of(2024, 6, 3))));
        assertTrue(notSunday.isValid(utc(LocalDate.of(2024, 6, 1))));
    }
}
