/*
 * Robolectric tests that drive the POS sale through the app's own screens and then check the
 * results in two SQLite databases and in what the printers and displays received. Every test
 * builds the same shop with shop(), opens the POS screen with openPos(), and fills the cart with
 * tapProduct() or a product picker. It then goes through checkout() and payCash(), or through
 * Confirm in ORDER mode, and reads rows back with value() and string(). After each click that
 * posts work, the test calls idle() before checking anything. The printer checks wait on output
 * written by background threads, so they poll for it: usbPrinted(), poleShown(),
 * AppRun.waitForCut() and the customer-display listener.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.content.ComponentName;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Display;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The POS sale as the cashier makes it: POS screen from the menu, products tapped in their category tab,
// customer picked, payment keyed in at checkout, invoice posted and printed.
@RunWith(RobolectricTestRunner.class)
public class PosSaleTest {

    /**
     * Settings, products, customers, the cart and reservations are read from this database.
     * Invoices are kept in the one tran() returns, so each assertion must ask the database that
     * holds its table.
     */
    static SQLiteDatabase pos() {
        return AppRun.db("pcart_db");
    }

    /**
     * Invoice header, item, add-on and payment rows are read from here. The asserted invoice rows
     * show that a sale moves out of the pos() cart into this database when it is paid or
     * confirmed.
     */
    static SQLiteDatabase tran() {
        return AppRun.db("pcart_transaction_db");
    }

    /**
     * Runs every task queued on the main looper. Clicks and adds post their follow-up work there,
     * so totals, toasts and started activities are checked only after this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the app with a drinks category, two products (6% tax, one added on top, one included in the
    // price), a customer and an add-on assigned to the coffee.
    static MainActivity shop(String deviceType) {
        // The settings are updated after the app has opened, so every test that changes a setting
        // afterwards (drawer, operation mode, partial payment) overrides these values. It must do
        // so before openPos(), so that the POS screen reads the new setting.
        MainActivity main = AppRun.openApp();
        // The device type is the only bound parameter. It selects the printer path: the Bluetooth
        // test uses "STANDARD" with the paired "BT-PRINTER", and the built-in tests use "DORVINIX"
        // or "SZICOD". A 6% ITEM tax, auto print with one copy and the INV prefix are the basis of
        // every figure asserted below.
        pos().execSQL("update t_setting set set_device_type = ?, set_printer_name = 'BT-PRINTER', set_company_name = 'Kedai Satu', "
                + "set_company_address = 'Jalan Satu', set_auto_print_invoice = 'YES', set_print_quantity = 1, set_gst = 'YES', "
                + "set_gst_computation = 'ITEM', set_gst_percentage = 6, set_open_drawer = 'NO', set_paper_cutting = 'YES', "
                + "set_show_product_code = 'NO', set_show_product_barcode = 'NO', set_show_product_name = 'YES', "
                + "set_document_title = 'INVOICE', set_sales_doc_prefix = 'INV', set_operation_mode = 'POS'", new Object[]{deviceType});
        // Both products go into this one category, so pos_tab_content for "DRK" is the tab that
        // tapProduct() searches.
        pos().execSQL("insert into t_category (cat_code, cat_name, cat_sorting, cat_status) values ('DRK', 'Drinks', '1', 'ACTIVE')");
        pos().execSQL("insert into t_gst (gst_code, gst_name, gst_percentage) values ('SR', 'Standard', 6)");
        // Kopi O (2.50, tax added on top, 10 in stock with tracking) is what the stock checks
        // watch: 10 becomes 8 after two are sold and 9 after one is confirmed. Teh Tarik (10.60
        // with the tax inside, no tracking) is used to check the inclusive split: 10.60 / 1.06 =
        // 10.00 before tax and 0.60 tax. Each barcode is what the camera test scans.
        pos().execSQL("insert into t_product (pdt_code, pdt_barcode, pdt_category_code, pdt_name, pdt_uom, pdt_price, pdt_cost, "
                + "pdt_gst_code, pdt_gst_mode, pdt_balance, pdt_inventory_tracking, pdt_discount_allow, pdt_status) values "
                + "('K01', '9550001', 'DRK', 'Kopi O', 'CUP', 2.5, 1, 'SR', 'EXCLUSIVE', 10, 'YES', 'YES', 'ACTIVE'), "
                + "('T01', '9550002', 'DRK', 'Teh Tarik', 'CUP', 10.6, 4, 'SR', 'INCLUSIVE', 0, 'NO', 'YES', 'ACTIVE')");
        // The customer code "C001" is what the picker test looks for and what the invoice header
        // must carry. Its discount percentage of 0 keeps the customer from changing any total
        // asserted here.
        pos().execSQL("insert into t_customer (cus_code, cus_name, cus_gst_no, cus_status, cus_discount_percentage, cus_address_billing, "
                + "cus_address_delivery, cus_group) values ('C001', 'Ali Bakery', 'GST-77', 'ACTIVE', 0, 'Lot 5', 'Lot 5', '')");
        // Extra Sugar is priced 0.50 a piece. Two presses of + on a two-cup line give the 1.00
        // add-on total that the add-on test expects.
        pos().execSQL("insert into t_addon (add_code, add_name, add_uom, add_price, add_cost, add_status) values ('A01', 'Extra Sugar', 'PCS', 0.5, 0.1, 'ACTIVE')");
        // This links add-on row 1 to product row 1. The add-on test relies on it, since the +
        // press in the Kopi O dialog finds Extra Sugar as row 0 of the dialog's add-on list.
        pos().execSQL("insert into t_addon_assignment (asg_addon_id, asg_product_id) values (1, 1)");
        return main;
    }

    /**
     * The screen is opened by its menu label, and idle() lets its fragments and category tabs
     * attach before any tap.
     */
    static f_pos openPos(MainActivity main) {
        f_pos screen = (f_pos) AppRun.openScreen(main, "POS");
        idle();
        // the main screen's own start (the permission request) is not part of the sale
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // The loop above pops queued starts until none are left, so that the next
        // AppRun.nextStarted() returns an activity the sale started. Without it, a checkout() call
        // could pick up the main screen's earlier start and fail its class check.
        return screen;
    }

    // Taps a product in the POS category grid, optionally presses + on add-on rows, keys the quantity and
    // presses Add.
    static void tapProduct(f_pos screen, String name, String quantity, int addonPluses) {
        // Searches the POS screen's child fragments for the category tab. If more than one is
        // attached, the last one wins.
        pos_tab_content tab = null;
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (f instanceof pos_tab_content) {
                tab = (pos_tab_content) f;
            }
        }
        assertNotNull("category tab shown", tab);
        GridView grid = tab.GridView_product;
        ListAdapter adapter = grid.getAdapter();
        // Stays -1 when no grid item's "name" equals the name given, which fails the assertion
        // below. With duplicate names, the last match is tapped.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Map) adapter.getItem(i)).get("name"))) {
                position = i;
            }
        }
        assertTrue(name + " in the grid", position >= 0);
        // The row view is built fresh from the adapter and passed with the adapter's own item id,
        // so the grid's click listener gets the same position and id a real tap would give.
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
        // The tap opens the quantity dialog synchronously, so the latest dialog is this product's
        // dialog and no idle() is needed first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView addons = (ListView) dialog.findViewById(R.id.listView_addon);
        // Only the first add-on row is pressed. Its view comes from the adapter with no recycled
        // view, so the test relies on the + listener that the adapter sets in getView() to update
        // the dialog's add-on count.
        if (addonPluses > 0) {
            View row = addons.getAdapter().getView(0, null, addons);
            for (int i = 0; i < addonPluses; i++) {
                row.findViewById(R.id.button_plus).performClick();
            }
        }
        ((EditText) dialog.findViewById(R.id.product_quantity)).setText(quantity);
        // Add validates the quantity text. The "." case gives the "Quantity not specify" toast and
        // leaves the cart and total unchanged, while a number puts the line into t_cart; the
        // idle() call then lets the screen refresh its totals.
        dialog.findViewById(R.id.button_add).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads column 0 of the first row as a double. The assertion fails the test with the SQL as
     * its message when the query returns no row, so a missing invoice shows which query found
     * nothing.
     */
    static double value(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        assertTrue(sql, c.moveToFirst());
        double v = c.getDouble(0);
        c.close();
        return v;
    }

    /**
     * The same as value(), but the first column is read as text, for status, document number and
     * code columns.
     */
    static String string(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        assertTrue(sql, c.moveToFirst());
        String v = c.getString(0);
        c.close();
        return v;
    }

    // Keys an amount on the CASH tab's keypad at checkout.
    static void payCash(form_checkout checkout, String digits) {
        // The checkout screen holds one payment_tab_content per payment type, and the tab whose
        // selected_payment_code is "CASH" is the one keyed into.
        payment_tab_content cash = null;
        for (Fragment f : checkout.getSupportFragmentManager().getFragments()) {
            if (f instanceof payment_tab_content && ((payment_tab_content) f).selected_payment_code.equals("CASH")) {
                cash = (payment_tab_content) f;
            }
        }
        assertNotNull("CASH tab", cash);
        int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
                R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
        // Each character is pressed on the keypad: "." maps to the dot key and each digit indexes
        // the keys array by ch - '0'. "5.30" presses 5, dot, 3 and 0. Any other character gives an
        // index outside 0..9 and throws.
        for (char ch : digits.toCharArray()) {
            cash.getView().findViewById(ch == '.' ? R.id.button_dot : keys[ch - '0']).performClick();
        }
    }

    static form_checkout checkout(f_pos screen) {
        // The checkout button starts form_checkout only when the cart has lines. With an empty
        // cart, the comma-locale test sees "Nothing to Pay" and no started activity.
        screen.getView().findViewById(R.id.btn_checkout).performClick();
        Intent next = AppRun.nextStarted(screen.getActivity(), 5);
        assertEquals(form_checkout.class.getName(), next.getComponent().getClassName());
        // The intent is started by hand, so the checkout screen gets whatever extras the POS
        // screen put on it. idle() then lets its background setup run, which includes the printer
        // connection that the Bluetooth test waits for.
        form_checkout checkout = AppRun.start(next);
        idle();
        return checkout;
    }

    @Test
    public void saleFromEmptyCartIsPostedWithTaxAndChangeAndPrintedOnTheBluetoothPrinter() throws Exception {
        // The printer is paired before the app opens, under the same name that shop() writes to
        // set_printer_name. The checkout screen can only find its Bluetooth printer by that name.
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:02", "BT-PRINTER"));
        MainActivity main = shop("STANDARD");
        f_pos screen = openPos(main);
        assertEquals("0.00", text(screen.getView(), R.id.txt_total_amount));

        // a quantity that is not a number is refused
        tapProduct(screen, "Kopi O", ".", 0);
        // Quantity "." is not a number, so the dialog refuses it with this toast and the total
        // below stays 0.00.
        assertEquals("Quantity not specify", ShadowToast.getTextOfLatestToast());
        assertEquals("0.00", text(screen.getView(), R.id.txt_total_amount));

        // 2 x Kopi O at 2.50, 6% on top: 5.00 + 0.30
        tapProduct(screen, "Kopi O", "2", 0);
        // 2 x 2.50 = 5.00 before tax, plus 6% of 5.00 = 0.30 added on top, gives 5.30.
        assertEquals("5.30", text(screen.getView(), R.id.txt_total_amount));
        assertEquals("0.30", text(screen.getView(), R.id.txt_total_gst));

        // customer picked from the list
        screen.getView().findViewById(R.id.btn_add_customer).performClick();
        // The customer button starts select_customer, which is run by hand from the intent that
        // the main activity queued.
        select_customer picker = AppRun.start(AppRun.nextStarted(main, 5));
        ListView customers = (ListView) picker.findViewById(R.id.customerList);
        int row = -1;
        for (int i = 0; i < customers.getAdapter().getCount(); i++) {
            if ("C001".equals(((Map) customers.getAdapter().getItem(i)).get("code"))) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // The row is looked up by its "code" entry and not by its position, so other customer rows
        // cannot move the tap. Picking a customer finishes the picker.
        customers.performItemClick(customers.getAdapter().getView(row, null, customers), row, row);
        assertTrue(picker.isFinishing());
        // Calling onResume by hand makes the POS screen re-read the chosen customer and the cart,
        // as it would on returning from the picker.
        screen.onResume(); // back on the POS screen
        assertEquals("Ali Bakery", text(screen.getView(), R.id.textView_cus_name));

        form_checkout checkout = checkout(screen);
        assertEquals("5.30", text(checkout.getWindow().getDecorView(), R.id.txt_total_amount_rounded));
        // the checkout screen connects to the printer in the background when it opens
        BluetoothSocket socket = AppRun.connected(() -> checkout.MyPrintInvoice.mmSocket);
        assertNotNull(socket);
        ByteArrayOutputStream received = AppRun.readSocket(socket);

        // 10.00 paid against 5.30 gives 10.00 - 5.30 = 4.70 change, both on screen and in the
        // header and CASH payment rows.
        payCash(checkout, "10");
        checkout.findViewById(R.id.btn_payment).performClick();
        idle();
        assertEquals("4.70", text(checkout.getWindow().getDecorView(), R.id.change_amount));

        // the invoice
        assertEquals("POSTED", string(tran(), "select ivh_status from t_invoice_header"));
        // The document number begins with the INV prefix from t_setting. The same text must appear
        // on the printed "Doc No." line.
        assertEquals("INV10000", string(tran(), "select ivh_doc_no from t_invoice_header"));
        assertEquals("C001", string(tran(), "select ivh_customer_code from t_invoice_header"));
        assertEquals(5.00, value(tran(), "select ivh_total_before_gst from t_invoice_header"), 0.001);
        assertEquals(0.30, value(tran(), "select ivh_gst_amount from t_invoice_header"), 0.001);
        assertEquals(5.30, value(tran(), "select ivh_total_amount_rounded from t_invoice_header"), 0.001);
        assertEquals(10.00, value(tran(), "select ivh_payment_amount from t_invoice_header"), 0.001);
        assertEquals(4.70, value(tran(), "select ivh_change_amount from t_invoice_header"), 0.001);
        assertEquals(2, value(tran(), "select ivi_quantity from t_invoice_item where ivi_product_code = 'K01'"), 0.001);
        assertEquals(4.70, value(tran(), "select ivp_change from t_invoice_payment where ivp_payment_code = 'CASH'"), 0.001);
        // stock went out, the cart is empty again
        assertEquals(8, value(pos(), "select pdt_balance from t_product where pdt_code = 'K01'"), 0.001);
        assertEquals(0, value(pos(), "select count(*) from t_cart"), 0);

        // Waits for the paper-cut sequence, which the settings turn on, so the whole invoice is in
        // the captured text before it is searched.
        String printed = AppRun.waitForCut(received);
        assertTrue(printed, printed.contains("Kedai Satu"));
        assertTrue(printed, printed.contains("INVOICE"));
        assertTrue(printed, printed.contains("Doc No.        : INV10000"));
        assertTrue(printed, printed.contains("Ali Bakery"));
        assertTrue(printed, printed.contains("Kopi O"));
        // Printed amounts are right-aligned in a fixed-width line, so the spacing between label
        // and amount is part of what is checked.
        assertTrue(printed, printed.contains("Total Amount                                5.30"));
        assertTrue(printed, printed.contains("Change                                      4.70"));
    }

    /**
     * Built-in printer output lands in the app's files directory. Polling goes up to 200 x 20 ms =
     * 4 s for the file to appear, then waits 200 ms more so the remaining writes can finish before
     * AppRun.usbPrinted() reads the bytes back.
     */
    static String usbPrinted(Activity activity) throws Exception {
        File printer = new File(activity.getFilesDir(), "usb_printer.bin");
        for (int i = 0; i < 200 && !printer.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return AppRun.usbPrinted();
    }

    // Opens a cart line in form_cart by tapping it on the POS screen.
    static form_cart openCartLine(f_pos screen, String name) {
        // Cart lines are looked up by their "name" entry, and the last match is opened. A missing
        // name fails the assertion with the name in the message.
        ListView cart = (ListView) screen.getView().findViewById(R.id.cartList);
        int row = -1;
        for (int i = 0; i < cart.getAdapter().getCount(); i++) {
            if (name.equals(((Map) cart.getAdapter().getItem(i)).get("name"))) {
                row = i;
            }
        }
        assertTrue(name + " in the cart", row >= 0);
        cart.performItemClick(cart.getAdapter().getView(row, null, cart), row, row);
        // Tapping a cart line starts form_cart for that line, which is started here from the
        // intent queued by the POS screen's activity.
        return AppRun.start(AppRun.nextStarted(screen.getActivity(), 5));
    }

    // Tax included in one price and added on top of another, a line discount (percentage and amount)
    // keyed in form_cart, and the 5-cent rounding of the total: posted and printed on the built-in printer.
    @Test
    public void inclusiveAndExclusiveTaxLineDiscountAndRoundingOnTheBuiltInPrinter() throws Exception {
        // "DORVINIX" sends the receipt to the built-in printer, which usbPrinted() reads, instead
        // of the Bluetooth path.
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);

        // Teh Tarik 10.60 with 6% inside: 10.00 + 0.60
        tapProduct(screen, "Teh Tarik", "1", 0);
        // The tax is included in the price: 10.60 / 1.06 = 10.00 before tax, and 10.60 - 10.00 =
        // 0.60 is the tax inside it.
        assertEquals(0.60, value(pos(), "select crt_gst_amount from t_cart where crt_product_code = 'T01'"), 0.001);
        assertEquals(10.00, value(pos(), "select crt_total_before_gst from t_cart where crt_product_code = 'T01'"), 0.001);

        // 3 x Kopi O 2.50, less 10% and 0.40: 7.50 - 1.15 = 6.35, 6% on top 0.38 (0.381), 6.73
        tapProduct(screen, "Kopi O", "3", 0);
        form_cart line = openCartLine(screen, "Kopi O");
        ((EditText) line.findViewById(R.id.pdt_discount_percentage)).setText("10");
        ((EditText) line.findViewById(R.id.pdt_discount_value)).setText("0.40");
        // Save finishes form_cart after writing the line. The discounts are 10% of 7.50 = 0.75
        // plus the 0.40 amount, 1.15 in all. The tax is then 6% of 7.50 - 1.15 = 6.35, which is
        // 0.381 and is stored as 0.38.
        line.findViewById(R.id.btn_product_save).performClick();
        assertTrue(line.isFinishing());
        screen.onResume();
        assertEquals(1.15, value(pos(), "select crt_discount_total from t_cart where crt_product_code = 'K01'"), 0.001);
        assertEquals(0.38, value(pos(), "select crt_gst_amount from t_cart where crt_product_code = 'K01'"), 0.001);
        assertEquals(6.73, value(pos(), "select crt_total_amount from t_cart where crt_product_code = 'K01'"), 0.001);
        // The cart totals add both lines: 10.60 + 6.73 = 17.33, and the tax is 0.60 + 0.38 = 0.98.
        assertEquals("17.33", text(screen.getView(), R.id.txt_total_amount));
        assertEquals("0.98", text(screen.getView(), R.id.txt_total_gst));

        // 17.33 is rounded to 17.35 at checkout; 20.00 paid gives 2.65 change
        form_checkout checkout = checkout(screen);
        // 17.33 is rounded to the nearest 0.05, which is 17.35, and the 0.02 difference is stored
        // as the rounding amount.
        assertEquals("17.35", text(checkout.getWindow().getDecorView(), R.id.txt_total_amount_rounded));
        payCash(checkout, "20");
        checkout.findViewById(R.id.btn_payment).performClick();
        idle();

        // The total before tax is 10.00 + 6.35 = 16.35. The payment is 20.00 - 17.35 = 2.65
        // change, counted from the rounded total and not from 17.33.
        assertEquals(16.35, value(tran(), "select ivh_total_before_gst from t_invoice_header"), 0.001);
        assertEquals(0.98, value(tran(), "select ivh_gst_amount from t_invoice_header"), 0.001);
        assertEquals(1.15, value(tran(), "select ivh_discount_total from t_invoice_header"), 0.001);
        assertEquals(17.33, value(tran(), "select ivh_total_amount from t_invoice_header"), 0.001);
        assertEquals(0.02, value(tran(), "select ivh_rounding_amount from t_invoice_header"), 0.001);
        assertEquals(17.35, value(tran(), "select ivh_total_amount_rounded from t_invoice_header"), 0.001);
        assertEquals(2.65, value(tran(), "select ivh_change_amount from t_invoice_header"), 0.001);

        String printed = usbPrinted(main);
        assertTrue(printed, printed.contains("Doc No.        : INV10000"));
        assertTrue(printed, printed.contains("Teh Tarik"));
        assertTrue(printed, printed.contains("Rounding                                    0.02"));
        assertTrue(printed, printed.contains("Total Rounded                              17.35"));
        // The printed payment line shows the payment code in brackets with the amount tendered.
        assertTrue(printed, printed.contains(" [CASH]                                    20.00"));
    }

    // Add-ons chosen in the product dialog are priced into the line (before the tax), carried to the
    // invoice and shown in form_cart / form_cart_addon.
    @Test
    public void addOnsArePricedIntoTheCartLine() throws Exception {
        // Add-on pricing is checked on the built-in printer so that the printed receipt can be
        // read back with usbPrinted().
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);
        // 2 x Kopi O 2.50 + 2 x Extra Sugar 0.50 = 6.00, 6% on top 0.36
        tapProduct(screen, "Kopi O", "2", 2);
        assertEquals(1.00, value(pos(), "select crt_total_addon from t_cart"), 0.001);
        assertEquals(6.00, value(pos(), "select crt_total_before_gst from t_cart"), 0.001);
        assertEquals(6.36, value(pos(), "select crt_total_amount from t_cart"), 0.001);
        assertEquals(2, value(pos(), "select crd_quantity from t_cart_addon where crd_addon_code = 'A01'"), 0.001);
        assertEquals("6.36", text(screen.getView(), R.id.txt_total_amount));

        form_cart line = openCartLine(screen, "Kopi O");
        // form_cart shows the line's add-on total. It is parsed as a number, so its text format is
        // not part of the check.
        assertEquals(1.0, Double.valueOf(text(line.getWindow().getDecorView(), R.id.pdt_addon_amount)), 0.001);
        line.findViewById(R.id.btn_product_addon).performClick();
        // The add-on button starts form_cart_addon from form_cart, and the test checks only that
        // the screen can be built.
        form_cart_addon addons = AppRun.start(AppRun.nextStarted(line, 5));
        assertNotNull(addons);

        // Checkout is still started from the POS screen while form_cart is open. The add-on
        // figures then have to reach both the invoice item and its add-on row.
        form_checkout checkout = checkout(screen);
        payCash(checkout, "10");
        checkout.findViewById(R.id.btn_payment).performClick();
        idle();
        assertEquals(1.00, value(tran(), "select ivi_total_addon from t_invoice_item"), 0.001);
        assertEquals(1.00, value(tran(), "select ivd_total_amount from t_invoice_item_addon"), 0.001);
        String printed = usbPrinted(main);
        assertTrue(printed, printed.contains("Extra Sugar"));
    }

    // A cart is parked under a name (and printed), the next sale starts empty, and the parked cart is
    // recalled; paying it releases the reservation.
    @Test
    public void reserveIsParkedPrintedAndRecalled() throws Exception {
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);
        tapProduct(screen, "Kopi O", "2", 0);

        // The reserve button opens select_reserve, whose list has New Entry as row 0. Parked
        // reservations come after it, which is why the recalled row must be greater than 0.
        screen.getView().findViewById(R.id.btn_reserve).performClick();
        select_reserve reserve = AppRun.start(AppRun.nextStarted(main, 5));
        ListView list = (ListView) reserve.findViewById(R.id.reserveList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // New Entry
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rsv_name)).setText("Table 5");
        // Saving a named entry parks the cart in t_reserve and finishes the picker. The sale's
        // cart is then empty and the total shows 0.00.
        dialog.findViewById(R.id.button_save).performClick();
        assertTrue(reserve.isFinishing());
        screen.onResume();
        assertEquals(0, value(pos(), "select count(*) from t_cart"), 0);
        assertEquals("0.00", text(screen.getView(), R.id.txt_total_amount));
        assertEquals("Table 5", string(pos(), "select rsv_name from t_reserve"));

        screen.getView().findViewById(R.id.btn_reserve).performClick();
        reserve = AppRun.start(AppRun.nextStarted(main, 5));
        list = (ListView) reserve.findViewById(R.id.reserveList);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reservation rows are matched by a "name" entry that contains "Table 5", since the
            // row's text may hold more than the name.
            if (String.valueOf(((Map) list.getAdapter().getItem(i)).get("name")).contains("Table 5")) {
                row = i;
            }
        }
        assertTrue(row > 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Print on a parked reservation sends its lines to the built-in printer without loading
        // them.
        dialog.findViewById(R.id.button_print).performClick();
        String printed = usbPrinted(main);
        assertTrue(printed, printed.contains("Kopi O"));
        // Load puts the parked lines back in the cart (5.30 again) and finishes the picker.
        dialog.findViewById(R.id.button_load).performClick();
        assertTrue(reserve.isFinishing());
        screen.onResume();
        assertEquals("5.30", text(screen.getView(), R.id.txt_total_amount));

        // Paying the recalled cart (6.00 against 5.30) posts it and deletes both the reservation
        // and its parked lines.
        form_checkout checkout = checkout(screen);
        payCash(checkout, "6");
        checkout.findViewById(R.id.btn_payment).performClick();
        idle();
        assertEquals(5.30, value(tran(), "select ivh_total_amount_rounded from t_invoice_header"), 0.001);
        assertEquals(0, value(pos(), "select count(*) from t_reserve"), 0);
        assertEquals(0, value(pos(), "select count(*) from t_reserve_cart"), 0);
    }

    // Load on the New Entry row has no parked cart to recall, so the cart being rung up stays.
    @Test
    public void loadOnTheNewEntryRowKeepsTheCart() throws Exception {
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);
        tapProduct(screen, "Kopi O", "2", 0);
        screen.getView().findViewById(R.id.btn_reserve).performClick();
        select_reserve reserve = AppRun.start(AppRun.nextStarted(main, 5));
        ListView list = (ListView) reserve.findViewById(R.id.reserveList);
        // Row 0 is New Entry, which has no parked lines. Load on it leaves the one Kopi O line in
        // t_cart instead of replacing the cart.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // New Entry
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_load).performClick();
        assertEquals(1, value(pos(), "select count(*) from t_cart"), 0);
    }

    // A cash sale with the drawer setting on prints its receipt on the SZICOD built-in printer too.
    @Test
    public void cashSaleWithTheDrawerOnPrintsOnTheSzicodPrinter() throws Exception {
        MainActivity main = shop("SZICOD");
        // shop() sets the drawer setting to NO, so this update must come after shop() and before
        // openPos().
        pos().execSQL("update t_setting set set_open_drawer = 'YES'");
        f_pos screen = openPos(main);
        tapProduct(screen, "Kopi O", "2", 0);
        form_checkout checkout = checkout(screen);
        payCash(checkout, "6");
        checkout.findViewById(R.id.btn_payment).performClick();
        idle();
        String printed = usbPrinted(main);
        assertTrue(printed, printed.contains("Kopi O"));
    }

    // In ORDER mode the POS screen shows Confirm: an empty cart is refused, a filled one is confirmed
    // in form_confirm as an unpaid ORDER document.
    @Test
    public void confirmRefusesAnEmptyCartAndPostsAnOrder() throws Exception {
        MainActivity main = shop("DORVINIX");
        // ORDER mode swaps the checkout button for Confirm, so the sale goes through form_confirm
        // instead of payment.
        pos().execSQL("update t_setting set set_operation_mode = 'ORDER'");
        f_pos screen = openPos(main);
        View confirm = screen.getView().findViewById(R.id.btn_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(View.GONE, screen.getView().findViewById(R.id.btn_checkout).getVisibility());

        // With no cart lines, Confirm refuses with a toast and starts nothing.
        confirm.performClick();
        assertEquals("Nothing to Confirm", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        tapProduct(screen, "Kopi O", "1", 0);
        confirm.performClick();
        form_confirm order = AppRun.start(AppRun.nextStarted(main, 5));
        // One cup is 2.50 plus 6% = 0.15, giving 2.65, which is already a multiple of 0.05, so no
        // rounding is added.
        assertEquals("2.65", text(order.getWindow().getDecorView(), R.id.txt_total_amount_rounded));
        order.findViewById(R.id.btn_confirm).performClick();
        assertTrue(order.isFinishing());

        // The order is posted with no payment. The stock still goes out, 10 - 1 = 9, and auto
        // print still prints the document.
        assertEquals("ORDER", string(tran(), "select ivh_operation_mode from t_invoice_header"));
        assertEquals("POSTED", string(tran(), "select ivh_status from t_invoice_header"));
        assertEquals(2.65, value(tran(), "select ivh_total_amount_rounded from t_invoice_header"), 0.001);
        assertEquals(0, value(tran(), "select ivh_payment_amount from t_invoice_header"), 0.001);
        assertEquals(9, value(pos(), "select pdt_balance from t_product where pdt_code = 'K01'"), 0.001);
        assertEquals(0, value(pos(), "select count(*) from t_cart"), 0);
        String printed = usbPrinted(main);
        assertTrue(printed, printed.contains("Doc No.        : INV10000"));
    }

    // The camera button scans a product's barcode into the cart (through the same quantity dialog as a
    // tap), and the drawer button opens the drawer through the device's printer service and the built-in
    // printer.
    @Test
    public void scannedBarcodeGoesIntoTheCartAndTheDrawerOpens() throws Exception {
        // Binding the printer service by this component name returns a stub. The drawer command is
        // then served here, and its result is read back from printer_service.txt.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), new woyou.aidlservice.jiuiv5.IWoyouService.Stub());
        MainActivity main = shop("DORVINIX");
        // These settings turn on the device feature path and the drawer, and must be written
        // before openPos() reads them.
        pos().execSQL("update t_setting set set_sunmi_feature = 'YES', set_open_drawer = 'YES', set_special_password = ''");
        f_pos screen = openPos(main);

        screen.getView().findViewById(R.id.btn_camera).performClick();
        idle();
        Camera camera = main.mCamera;
        assertNotNull(camera);
        // The preview frame is built to carry "9550001", Kopi O's barcode. A match opens the same
        // quantity dialog that a grid tap opens.
        shadowOf(camera).invokePreviewCallback(AppRun.cameraFrame(camera, "9550001", BarcodeFormat.CODE_128));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kopi O", text(dialog.getWindow().getDecorView(), R.id.textView_product_text));
        ((EditText) dialog.findViewById(R.id.product_quantity)).setText("1");
        dialog.findViewById(R.id.button_add).performClick();
        idle();
        assertEquals("2.65", text(screen.getView(), R.id.txt_total_amount));
        // One cup gives 2.50 + 0.15 = 2.65, and the camera is released once the scan has been
        // handled.
        assertTrue(shadowOf(camera).isReleased());

        // a code no product has
        screen.getView().findViewById(R.id.btn_camera).performClick();
        idle();
        // A new camera is opened by the second button press, so main.mCamera is read again rather
        // than the released one being reused.
        shadowOf(main.mCamera).invokePreviewCallback(AppRun.cameraFrame(main.mCamera, "0000000", BarcodeFormat.CODE_128));
        assertEquals("Product not found: 0000000", ShadowToast.getTextOfLatestToast());

        screen.getView().findViewById(R.id.btn_open_drawer).performClick();
        idle();
        File service = new File(main.getFilesDir(), "printer_service.txt");
        // The drawer button writes exactly one "openDrawer" call to the service, and also sends a
        // drawer command to the built-in printer, so its output must not be empty.
        assertEquals("openDrawer\n", new String(Files.readAllBytes(service.toPath()), "UTF-8"));
        String kick = usbPrinted(main);
        assertFalse(kick.isEmpty());
    }

    // On a device whose locale writes a decimal comma, products are added from the category grid
    // and the product picker, a cart line is edited, the sale is paid and posted with the right
    // change, and an empty cart is still nothing to pay.
    @Test
    public void saleWorksOnACommaDecimalLocale() throws Exception {
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);
        // The default locale is switched after the shop has opened, and the finally block restores
        // it. Other tests in the same JVM would otherwise format and parse with a decimal comma.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            tapProduct(screen, "Kopi O", "3", 0);
            screen.getView().findViewById(R.id.btn_add_product).performClick();
            select_product picker = AppRun.start(AppRun.nextStarted(main, 5));
            // The picker's argument selects the product. The asserted 17,33 is the 10.60 Teh Tarik
            // line plus the 6.73 discounted Kopi O line, the same figures as the rounding test.
            picker.pop_product_selection("2");
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_add).performClick();
            idle();
            form_cart line = openCartLine(screen, "Kopi O");
            ((EditText) line.findViewById(R.id.pdt_discount_percentage)).setText("10");
            ((EditText) line.findViewById(R.id.pdt_discount_value)).setText("0.40");
            // The discount values are typed with a decimal point, but the German default locale is
            // active when they are saved. The asserted 6.73 line total shows that they are still
            // read as 10% and 0.40.
            line.findViewById(R.id.btn_product_save).performClick();
            assertTrue(line.isFinishing());
            screen.onResume();
            assertEquals("17,33", text(screen.getView(), R.id.txt_total_amount));
            form_checkout checkout = checkout(screen);
            payCash(checkout, "20");
            checkout.findViewById(R.id.btn_payment).performClick();
            idle();
            // The figures on screen follow the locale (17,33 and 2,65), while the invoice rows
            // checked after the finally block hold plain numbers.
            assertEquals("2,65", text(checkout.getWindow().getDecorView(), R.id.change_amount));
            screen.onResume();
            // After the sale is posted the cart is empty, so checkout is refused with a toast and
            // no activity is started.
            screen.getView().findViewById(R.id.btn_checkout).performClick();
            assertEquals("Nothing to Pay", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("POSTED", string(tran(), "select ivh_status from t_invoice_header"));
        assertEquals(2.65, value(tran(), "select ivp_change from t_invoice_payment where ivp_payment_code = 'CASH'"), 0.001);
    }

    // Where the device's language writes a decimal comma, form_confirm still opens and posts the order.
    @Test
    public void confirmPostsAnOrderWhereTheLanguageWritesADecimalComma() throws Exception {
        MainActivity main = shop("DORVINIX");
        // Auto print is off, so this test does not wait on any printer output.
        pos().execSQL("update t_setting set set_operation_mode = 'ORDER', set_auto_print_invoice = 'NO'");
        f_pos screen = openPos(main);
        tapProduct(screen, "Kopi O", "1", 0);
        Locale before = Locale.getDefault();
        // Only form_confirm runs under the comma locale. The cart was filled before the switch.
        Locale.setDefault(Locale.GERMANY);
        try {
            screen.getView().findViewById(R.id.btn_confirm).performClick();
            form_confirm order = AppRun.start(AppRun.nextStarted(main, 5));
            order.findViewById(R.id.btn_confirm).performClick();
            assertTrue(order.isFinishing());
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(2.65, value(tran(), "select ivh_total_amount_rounded from t_invoice_header"), 0.001);
    }

    // With partial payment allowed, a sale paid exactly is a full payment: it is not left open for
    // money collection and the screen shows no unpaid remainder.
    @Test
    public void exactPaymentIsNotAPartialPayment() throws Exception {
        MainActivity main = shop("DORVINIX");
        // Partial payment is allowed, so posting has to tell an exact payment from a short one.
        pos().execSQL("update t_setting set set_allow_partial_payment = 'YES'");
        f_pos screen = openPos(main);
        tapProduct(screen, "Kopi O", "2", 0);
        form_checkout checkout = checkout(screen);
        // "5.30" is keyed as 5, dot, 3, 0, exactly the 5.30 total, so the change is zero and
        // nothing is left unpaid.
        payCash(checkout, "5.30");
        checkout.findViewById(R.id.btn_payment).performClick();
        idle();
        assertEquals("POSTED", string(tran(), "select ivh_status from t_invoice_header"));
        assertEquals(0, value(tran(), "select count(*) from t_invoice_header where ivh_partial_paid = 'YES'"), 0);
        assertFalse("Remaining Unpaid".equals(text(checkout.getWindow().getDecorView(), R.id.labal_change)));
    }

    // The device's serial number reader, which no code here asks.
    static Object serialReader() throws Exception {
        // The interface is looked up by name at run time, and the proxy answers getSerial with
        // "VFD1" and every other method with null.
        Class<?> type = Class.forName("android.hardware.usb.IUsbSerialReader");
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                        return method.getName().equals("getSerial") ? "VFD1" : null;
                    }
                });
    }

    // A USB pole display (VFD) with the vendor id print_vfd looks for.
    static UsbDevice poleDisplay() throws Exception {
        // Calls UsbDevice's constructor by reflection with its parameters in declaration order.
        // The types and count must match the constructor of the Android level the tests run on, or
        // the call throws. The empty configuration array gives the device no interfaces.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ReflectionHelpers.ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ReflectionHelpers.ClassParameter.from(int.class, 1900), ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(String.class, "VFD"), ReflectionHelpers.ClassParameter.from(String.class, "Pole"),
                ReflectionHelpers.ClassParameter.from(String.class, "1.0"),
                ReflectionHelpers.ClassParameter.from(android.hardware.usb.UsbConfiguration[].class, new android.hardware.usb.UsbConfiguration[0]),
                ReflectionHelpers.ClassParameter.from(Class.forName("android.hardware.usb.IUsbSerialReader"), serialReader()),
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }

    // What the pole display's serial stand-in received, once it received anything (at most 2 s).
    static String poleShown(Activity activity) throws Exception {
        // Polling goes up to 100 x 20 ms for the file, then waits 200 ms for later writes. The
        // bytes are decoded as GB18030, and an empty string means the display received nothing.
        File pole = new File(activity.getFilesDir(), "vfd_serial.bin");
        for (int i = 0; i < 100 && !pole.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return pole.exists() ? new String(Files.readAllBytes(pole.toPath()), "GB18030") : "";
    }

    // The cart's totals go to the pole display (VFD), the customer display on the network and the
    // second screen.
    @Test
    public void cartTotalsReachThePoleDisplayCustomerDisplayAndSecondScreen() throws Exception {
        // The pole display is registered with permission granted. An external display is added so
        // that the presentation (second) screen has a display to show on.
        UsbDevice vfd = poleDisplay();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(vfd, true);
        ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);

        // The listener binds to the loopback address that the settings below point the customer
        // display at. The backlog of 5 lets several sends queue while one is being read.
        final ServerSocket customerDisplay = new ServerSocket(6666, 5, java.net.InetAddress.getByName("127.0.0.1"));
        // A StringBuffer is used because the listener thread appends to it while the test thread
        // reads it.
        final StringBuffer received = new StringBuffer();
        Thread listener = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = customerDisplay.accept();
                        // Each connection is read to its end and followed by a newline, so every
                        // update appears as a separate chunk.
                        received.append(new String(s.getInputStream().readAllBytes(), "UTF-8")).append('\n');
                        s.close();
                    }
                } catch (java.io.IOException e) {
                    // closed at the end of the test
                }
            }
        });
        // The thread is a daemon, so it cannot keep the JVM alive. Closing the server socket in
        // the finally block makes accept() throw, which ends the loop.
        listener.setDaemon(true);
        listener.start();
        try {
            MainActivity main = shop("DORVINIX");
            pos().execSQL("update t_setting set set_pdisplay_address = '127.0.0.1', set_sunmi_t2_vice_screen = 'YES'");
            f_pos screen = openPos(main);
            tapProduct(screen, "Kopi O", "2", 0);

            String customer = "";
            // Sends happen in the background, so the test polls up to 200 x 20 ms until the 5.30
            // total has arrived, then checks the name and the tax lines in the same text.
            for (int i = 0; i < 200 && !customer.contains("<total>5.30</total>"); i++) {
                Thread.sleep(20);
                customer = received.toString();
            }
            assertTrue(customer, customer.contains("<name>Kopi O</name>"));
            assertTrue(customer, customer.contains("<before_tax_total>5.00</before_tax_total> <tax>0.30</tax> <total>5.30</total>"));

            // The welcome text with the company name from shop() is sent to the pole display when
            // it opens.
            assertTrue(poleShown(main).contains("Welcome to \n\rKedai Satu"));

            DisplayManager displays = (DisplayManager) main.getSystemService(android.content.Context.DISPLAY_SERVICE);
            // Exactly one presentation display exists, the one added above, and the cart screen on
            // it shows the same 5.00, 0.30 and 5.30 as the POS totals.
            assertEquals(1, displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length);
            assertTrue(main.vice_screen_cart.isShow);
            assertEquals("5.00", text(main.vice_screen_cart.getWindow().getDecorView(), R.id.vice_before_tax_amount));
            assertEquals("0.30", text(main.vice_screen_cart.getWindow().getDecorView(), R.id.vice_tax_amount));
            assertEquals("5.30", text(main.vice_screen_cart.getWindow().getDecorView(), R.id.vice_total_amount));
        } finally {
            customerDisplay.close();
        }
    }

    // A pole display plugged in without USB permission opens once the user grants it, and then shows
    // the product picked.
    @Test
    public void poleDisplayOpensWhenTheUsbPermissionIsGranted() throws Exception {
        UsbDevice vfd = poleDisplay();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
        // The display is first registered without permission, so it cannot be opened when the app
        // starts.
        shadowOf(usb).addOrUpdateUsbDevice(vfd, false);
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);
        screen.getView().findViewById(R.id.btn_add_product).performClick();
        select_product picker = AppRun.start(AppRun.nextStarted(main, 5));

        // Permission must be granted in the USB manager before the broadcast. The receiver then
        // finds the device openable when it handles the grant.
        shadowOf(usb).addOrUpdateUsbDevice(vfd, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(picker.MyPrintVFD.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        picker.pop_product_selection("1");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_add).performClick();
        idle();
        // With the display open, picking Kopi O sends its name to the pole display.
        assertTrue(poleShown(main).contains("Kopi O"));
    }

    // The product picker, the suggestion screen and the older picker open from the POS screen; the
    // picker refuses a quantity that is no number and adds a product to the cart.
    @Test
    public void productPickersOpenAndThePickerAddsToTheCart() throws Exception {
        MainActivity main = shop("DORVINIX");
        f_pos screen = openPos(main);

        screen.getView().findViewById(R.id.btn_suggest_product).performClick();
        suggest_product suggest = AppRun.start(AppRun.nextStarted(main, 5));
        assertNotNull(suggest);

        // The older picker is started directly from an intent with the extras set here, since no
        // POS button is clicked for it.
        Intent old = new Intent(main, select_product_bck.class).putExtra("staff_code", "").putExtra("document_mode", "SALES");
        select_product_bck bck = AppRun.start(old);
        assertNotNull(bck);

        screen.getView().findViewById(R.id.btn_add_product).performClick();
        select_product picker = AppRun.start(AppRun.nextStarted(main, 5));
        picker.pop_product_selection("1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.product_quantity)).setText(".");
        // A quantity of "." is refused in the same dialog, which stays open, so the same dialog
        // can take "2" next.
        dialog.findViewById(R.id.button_add).performClick();
        assertEquals("Quantity not specify", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.product_quantity)).setText("2");
        dialog.findViewById(R.id.button_add).performClick();
        idle();
        // 2 x 2.50 + 0.30 = 5.30 is shown once the POS screen is resumed by hand.
        screen.onResume();
        assertEquals("5.30", text(screen.getView(), R.id.txt_total_amount));
    }

    // The suggestion screen, opened from the POS screen for the cash customer, who bought Kopi O before.
    static ActivityController<suggest_product> suggestions() throws Exception {
        MainActivity main = shop("DORVINIX");
        // A posted invoice and an item row on header 1 for product 1 give the customer a purchase
        // history of Kopi O, which the suggestion screen lists.
        AppRun.invoice(1, "2024-01-02", "POSTED", 2.65, "CASH", 2.65, 0);
        tran().execSQL("insert into t_invoice_item (ivi_header_id, ivi_product_id) values (1, 1)");
        f_pos screen = openPos(main);
        screen.getView().findViewById(R.id.btn_suggest_product).performClick();
        // A controller is returned instead of the activity so that a caller can recreate the
        // screen.
        return Robolectric.buildActivity(suggest_product.class, AppRun.nextStarted(main, 5)).setup();
    }

    // Taps the first product a tab of the suggestion screen lists, once listed; returns the quantity dialog.
    static AlertDialog tapSuggested(suggest_product suggest) throws Exception {
        // The first fragment is taken to be a suggestion tab. Its list is filled in the
        // background, so the tap waits until the adapter is set.
        suggest_tab_content tab = (suggest_tab_content) suggest.getSupportFragmentManager().getFragments().get(0);
        AppRun.waitFor("suggestions", () -> tab.productList.getAdapter() != null);
        tab.productList.performItemClick(tab.productList.getAdapter().getView(0, null, tab.productList), 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The suggestion screen's quantity dialog refuses a quantity that is no number or zero.
    @Test
    public void suggestedProductNeedsAQuantityThatIsANumberOtherThanZero() throws Exception {
        AlertDialog dialog = tapSuggested(suggestions().get());
        // Both "." and "0.0" are refused with the same toast, and no cart line is written.
        for (String quantity : new String[]{".", "0.0"}) {
            ((EditText) dialog.findViewById(R.id.product_quantity)).setText(quantity);
            dialog.findViewById(R.id.button_add).performClick();
            assertEquals("Quantity not specify", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, value(pos(), "select count(*) from t_cart"), 0);
    }

    // A suggestion screen that Android recreates (as on rotation) still lists the customer's products
    // and adds them to the cart.
    @Test
    public void recreatedSuggestionScreenStillAddsToTheCart() throws Exception {
        ActivityController<suggest_product> suggest = suggestions();
        // Recreating the activity destroys and rebuilds it, so the tap below goes to the rebuilt
        // activity's list.
        suggest.recreate();
        AlertDialog dialog = tapSuggested(suggest.get());
        ((EditText) dialog.findViewById(R.id.product_quantity)).setText("2");
        dialog.findViewById(R.id.button_add).performClick();
        assertEquals(2, value(pos(), "select crt_quantity from t_cart where crt_product_code = 'K01'"), 0.001);
    }

    // An open-price product whose price is cleared in the picker is refused with a message.
    @Test
    public void openPriceProductWithoutAPriceIsRefused() throws Exception {
        MainActivity main = shop("DORVINIX");
        // Only Kopi O is made open-price, so its dialog has a price field that can be cleared.
        pos().execSQL("update t_product set pdt_open_price = 'YES' where pdt_code = 'K01'");
        f_pos screen = openPos(main);
        screen.getView().findViewById(R.id.btn_add_product).performClick();
        select_product picker = AppRun.start(AppRun.nextStarted(main, 5));
        picker.pop_product_selection("1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.product_price)).setText("");
        // A blank price is refused with this toast before any cart line is written.
        dialog.findViewById(R.id.button_add).performClick();
        assertEquals("Price not specify", ShadowToast.getTextOfLatestToast());
        assertEquals(0, value(pos(), "select count(*) from t_cart"), 0);
    }
}

