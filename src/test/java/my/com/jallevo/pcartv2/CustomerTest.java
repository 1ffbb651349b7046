/*
 * Drives the customer flows end to end under Robolectric: the Customers list and its form, the
 * customer page with its info and sales tabs, the picker the POS screen starts, and the upload of
 * a saved customer to a PcartServerStandIn started on a free local port. Each test opens the app
 * through AppRun and seeds rows with SQL into pcart_db and pcart_transaction_db. It then clicks
 * views, runs the main looper, and checks the resulting rows, toasts and started activities.
 * Static helpers hold the shared steps: reading one query value or one TextView, adding a customer
 * through the form, and finding and clicking adapter rows. The server field is the only per-test
 * state, and tearDown stops it when a test has set it.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Customers: the list and form, the customer page with its tabs, the picker the POS opens, the upload to the
// PCart server (its stand-in).
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

    /**
     * Only the upload tests assign this; in every other test it stays null, which is why tearDown
     * checks it before stopping.
     */
    PcartServerStandIn server;

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so a failed assertion does not leave
        // the server's port open while later tests run.
        if (server != null) server.stop();
    }

    /**
     * Shorthand for the app's main database; each call asks AppRun.db again instead of keeping a
     * handle in a field.
     */
    static SQLiteDatabase pos() {
        return AppRun.db("pcart_db");
    }

    static void idle() {
        // Robolectric queues main-thread work such as posted runnables and fragment transactions;
        // idle runs everything queued so far, so the views reflect a click before the assertions
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns column 0 of the first row, or null when the query yields no row; args fill the ?
     * placeholders in order. A column that holds SQL NULL also comes back as null, so a null
     * result cannot tell a missing row from a NULL value.
     */
    static String value(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        // The cursor is closed before returning, so the many calls within one test do not leave
        // cursors open.
        c.close();
        return v;
    }

    static String text(View root, int id) {
        // Fails with ClassCastException if the id is not a TextView, and with NullPointerException
        // if root does not contain the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The main screen with the Customers screen open (the main screen's own start is not part of it).
    static f_customer openCustomers(MainActivity main) {
        f_customer screen = (f_customer) AppRun.openScreen(main, "Customers");
        // The empty body is intended: each check of the condition pops one recorded intent. The
        // loop drains everything the main activity has started so far, so the next
        // AppRun.nextStarted call returns only what the following click starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return screen;
    }

    // Adds a customer through the list's add button and the form, then presses save.
    static form_customer addCustomer(MainActivity main, f_customer screen, String code, String name) {
        screen.getView().findViewById(R.id.btn_customer_add).performClick();
        // The add button must start the form from the main activity; this takes the next intent
        // the main activity recorded as started.
        Intent open = AppRun.nextStarted(main, 5);
        // The check compares the intent's component class name, so a click that starts some other
        // activity fails here with a clear message instead of at the cast inside AppRun.start.
        assertEquals(form_customer.class.getName(), open.getComponent().getClassName());
        // The values typed next are the ones later checked on the info tab, in the list's delivery
        // address, and in the uploaded server row.
        form_customer form = AppRun.start(open);
        ((EditText) form.findViewById(R.id.cus_code)).setText(code);
        ((EditText) form.findViewById(R.id.cus_name)).setText(name);
        ((EditText) form.findViewById(R.id.cus_ic_no)).setText("800101-01-5555");
        ((EditText) form.findViewById(R.id.cus_discount_percentage)).setText("5");
        ((EditText) form.findViewById(R.id.cus_address_billing)).setText("Lot 5, Jalan Satu");
        ((EditText) form.findViewById(R.id.cus_address_delivery)).setText("Gudang 2");
        // Saving either finishes the form or, when a server is set, raises the upload question.
        // Idling lets the queued work run so that whichever outcome happens is visible to the
        // caller.
        form.findViewById(R.id.btn_customer_save).performClick();
        idle();
        return form;
    }

    /**
     * Scans the adapter's rows, each one a Map, and returns the index of the first whose key
     * equals value, or -1 when none does. value.equals is called on the argument, so a row that
     * lacks the key simply does not match.
     */
    static int row(ListAdapter adapter, String key, String value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (value.equals(((Map) adapter.getItem(i)).get(key))) {
                return i;
            }
        }
        return -1;
    }

    static View click(ListView list, int position) {
        // Builds the row view through the adapter, as the list would draw it, and clicks it with
        // the position also passed as the item id. The view is returned so callers can read the
        // row's text fields.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return row;
    }

    /**
     * Writes one POSTED invoice header straight into pcart_transaction_db. The amount is reused
     * for the total before GST, the total, the rounded total, the payment and the amount paid. For
     * example, 12.5 later appears in the sales tab as 12.50.
     */
    static void invoice(int id, String docNo, String customerCode, String customerName, double amount) {
        AppRun.db("pcart_transaction_db").execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_doc_title, ivh_doc_type, ivh_date, "
                + "ivh_customer_code, ivh_customer_name, ivh_customer_address_billing, ivh_customer_address_delivery, ivh_customer_gst_no, "
                + "ivh_customer_discount, ivh_discount_total, ivh_total_before_gst, ivh_gst_amount, ivh_total_amount, ivh_rounding_amount, "
                + "ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount, ivh_latitude, ivh_longitude, ivh_sync, "
                + "ivh_operation_mode, ivh_partial_paid, ivh_amount_paid, ivh_status, created_date, modified_date) values "
                + "(?, ?, 'INVOICE', 'INV', '2024-03-01', ?, ?, '', '', '', 0, 0, ?, 0, ?, 0, ?, ?, 0, '0', '0', '', 'POS', 'NO', ?, "
                + "'POSTED', '2024-03-01 10:00:00', '2024-03-01 10:00:00')",
                new Object[]{id, docNo, customerCode, customerName, amount, amount, amount, amount, amount});
    }

    @Test
    public void customerSavedShowsInTheListAndOnItsPageWithItsInvoices() {
        MainActivity main = AppRun.openApp();
        f_customer screen = openCustomers(main);
        form_customer form = addCustomer(main, screen, "C100", "Kedai Runcit Ali");
        // no PCart server set: no upload button, save just closes the form
        assertEquals(View.GONE, form.findViewById(R.id.btn_customer_upload).getVisibility());
        assertTrue(form.isFinishing());
        // PENDING_SYNC marks a customer that has not been uploaded yet; the upload test expects
        // this to become an empty string after a successful upload.
        assertEquals("PENDING_SYNC", value(pos(), "select cus_sync_batch from t_customer where cus_code = 'C100'"));

        // One invoice for the new customer and one for CASH. The sales tab later shows exactly one
        // row, which proves it filters by customer code.
        invoice(7, "INV10007", "C100", "Kedai Runcit Ali", 12.5);
        invoice(8, "INV10008", "CASH", "Cash Sales", 3);

        // Calls onResume directly so that the list reloads from the database, as it would when the
        // user comes back from the form.
        screen.onResume(); // back on the list
        ListView list = (ListView) screen.getView().findViewById(R.id.cusList);
        int position = row(list.getAdapter(), "code", "C100");
        assertTrue("C100 listed", position >= 0);
        assertEquals("Gudang 2", ((Map) list.getAdapter().getItem(position)).get("address_delivery"));
        // Tapping the row starts the customer page, which the next line takes from the main
        // activity's started intents.
        click(list, position);

        customer_page page = AppRun.start(AppRun.nextStarted(main, 5));
        idle();
        assertEquals("C100", text(page.getWindow().getDecorView(), R.id.textView_cus_code));
        assertEquals("Kedai Runcit Ali", text(page.getWindow().getDecorView(), R.id.textView_cus_name));

        customer_page_tab_info info = null;
        customer_page_tab_sales sales = null;
        // The page's fragment manager holds the tab fragments; each tab is found by its type, and
        // if a type appears twice the last match is kept.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof customer_page_tab_info) info = (customer_page_tab_info) f;
            if (f instanceof customer_page_tab_sales) sales = (customer_page_tab_sales) f;
        }
        assertNotNull("info tab shown", info);
        assertNotNull("sales tab shown", sales);
        assertEquals("800101-01-5555", text(info.getView(), R.id.cus_ic_no));
        assertEquals("Lot 5, Jalan Satu", text(info.getView(), R.id.cus_address_billing));

        ListView invoices = (ListView) sales.getView().findViewById(R.id.transactionList);
        // The count is 1 although two invoices exist, because the second invoice belongs to CASH.
        assertEquals("only this customer's invoice", 1, invoices.getAdapter().getCount());
        View invoiceRow = click(invoices, 0);
        assertEquals("INV10007", text(invoiceRow, R.id.list_inv_no));
        assertEquals("12.50", text(invoiceRow, R.id.list_inv_amount));

        // the tapped invoice opens in transaction_detail
        Activity detail = AppRun.start(AppRun.nextStarted(page, 5));
        // This is an exact class comparison, so a subclass of transaction_detail would not pass.
        assertEquals(transaction_detail.class, detail.getClass());
        assertEquals("INV10007", text(detail.getWindow().getDecorView(), R.id.txt_ivh_doc_no));
        assertEquals("Kedai Runcit Ali", text(detail.getWindow().getDecorView(), R.id.txt_ivh_customer_name));
    }

    // Android recreates the page (e.g. on rotation) with its tabs restored: the info tab still shows the customer.
    @Test
    public void customerPageShowsTheCustomerAfterItIsRecreated() {
        MainActivity main = AppRun.openApp();
        // Only the listed columns are set; the cus_id the row received is read back on the next
        // line and passed to the page as a string extra.
        pos().execSQL("insert into t_customer (cus_code, cus_name, cus_ic_no, cus_status) values ('C400', 'Kedai Empat', '750505-05-4444', 'ACTIVE')");
        String id = value(pos(), "select cus_id from t_customer where cus_code = 'C400'");
        // The page is built directly from an intent carrying CustomerID, without going through the
        // list; setup takes it through create, start and resume.
        ActivityController<customer_page> page = Robolectric.buildActivity(customer_page.class,
                new Intent(main, customer_page.class).putExtra("CustomerID", id)).setup();
        // recreate destroys the activity and builds it again from its saved state; the fragment
        // loop below must then find the restored info tab showing the same customer.
        page.recreate();
        idle();

        customer_page_tab_info info = null;
        for (Fragment f : page.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof customer_page_tab_info) info = (customer_page_tab_info) f;
        }
        assertNotNull("info tab shown", info);
        assertEquals("Kedai Empat", text(info.getView(), R.id.cus_name));
        assertEquals("750505-05-4444", text(info.getView(), R.id.cus_ic_no));
    }

    @Test
    public void pickingACustomerInThePickerSetsTheCartCustomer() {
        MainActivity main = AppRun.openApp();
        // Turns on the validity check so the picker compares each customer's validity range when
        // it is picked.
        pos().execSQL("update t_setting set set_customer_validity_check = 'YES'");
        // Four customers cover the picker's rules: C001 is valid with no end date, C002's range
        // has ended, C003 is blocked for credit, and C004 is INACTIVE. A doubled quote escapes an
        // apostrophe in SQL.
        pos().execSQL("insert into t_customer (cus_code, cus_name, cus_gst_no, cus_status, cus_credit_block, cus_discount_percentage, "
                + "cus_address_billing, cus_address_delivery, cus_group, cus_validity_start, cus_validity_end) values "
                + "('C001', 'Ali''s Bakery', 'GST-77', 'ACTIVE', 'NO', 10, 'Lot 5', 'Gudang 2', 'GROUP1', '2000-01-01', NULL), "
                + "('C002', 'Old Shop', '', 'ACTIVE', 'NO', 0, '', '', '', '2000-01-01', '2001-12-31'), "
                + "('C003', 'Blocked Co', '', 'ACTIVE', 'YES', 0, '', '', '', '2000-01-01', '2099-12-31'), "
                + "('C004', 'Closed Co', '', 'INACTIVE', 'NO', 0, '', '', '', '2000-01-01', '2099-12-31')");

        f_pos screen = (f_pos) AppRun.openScreen(main, "POS");
        idle();
        // Drains the intents started so far, as openCustomers does, so the next intent taken comes
        // from the add-customer button.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        screen.getView().findViewById(R.id.btn_add_customer).performClick();
        Intent open = AppRun.nextStarted(main, 5);
        // The POS screen opens the picker in SALES mode; the scan test below also runs the picker
        // in DEPOSIT_COLLECTION mode.
        assertEquals("SALES", open.getStringExtra("document_mode"));
        select_customer picker = AppRun.start(open);

        // cash sales first, then active customers not blocked for credit
        ListView list = (ListView) picker.findViewById(R.id.customerList);
        List<Object> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((Map) list.getAdapter().getItem(i)).get("code"));
        }
        // CASH comes first. C003 and C004 are left out, which shows the credit-block and status
        // filters at work. The expired C002 is still listed because its validity is checked only
        // when it is tapped.
        assertEquals(java.util.Arrays.asList("CASH", "C001", "C002"), codes);

        // a customer whose validity ended is refused
        click(list, 2);
        // A refused pick leaves the picker open and shows a toast. The cart customer stays CASH,
        // the value it held before any pick.
        assertFalse(picker.isFinishing());
        assertEquals("Customer Validity date range not qualified", ShadowToast.getTextOfLatestToast());
        assertEquals("CASH", value(pos(), "select ctc_code from t_cart_customer"));

        // Position 1 is C001, going by the order asserted above; the returned row view is read for
        // its two address fields.
        View row = click(list, 1);
        assertEquals("Lot 5", text(row, R.id.list_cus_billing_address));
        assertEquals("Gudang 2", text(row, R.id.list_cus_delivery_address));
        assertTrue(picker.isFinishing());
        // Joins the whole cart-customer row with '|' in one query. The discount is cast to integer
        // so that it reads 10 instead of 10.0.
        assertEquals("C001|Ali's Bakery|GST-77|GROUP1|10|Lot 5|Gudang 2", value(pos(), "select ctc_code || '|' || ctc_name || '|' || ctc_gst_no || '|' "
                + "|| ctc_group || '|' || cast(ctc_discount_percentage as integer) || '|' || ctc_address_billing || '|' || ctc_address_delivery from t_cart_customer"));

        screen.onResume(); // back on the POS screen
        assertEquals("C001", text(screen.getView(), R.id.textView_cus_code));
        assertEquals("Ali's Bakery", text(screen.getView(), R.id.textView_cus_name));
        // The POS screen shows the stored discount with one decimal place and a percent sign, so
        // 10 becomes 10.0%.
        assertEquals("10.0%", text(screen.getView(), R.id.textView_cus_discount));
    }

    // A scanned customer code (its digits, then ENTER) picks the customer as a tap on the list does.
    @Test
    public void scanningACustomerCodeInThePickerPicksTheCustomer() {
        MainActivity main = AppRun.openApp();
        pos().execSQL("update t_setting set set_customer_validity_check = 'YES'");
        pos().execSQL("insert into t_customer (cus_code, cus_name, cus_status, cus_validity_start) "
                + "values ('1001', 'Ali''s Bakery', 'ACTIVE', '2000-01-01')");
        // DEPOSIT_COLLECTION runs first and SALES second; a scan must finish the picker in both
        // modes, but only deposit mode is checked for a returned result.
        for (String mode : new String[]{"DEPOSIT_COLLECTION", "SALES"}) {
            select_customer picker = AppRun.start(new Intent(main, select_customer.class).putExtra("document_mode", mode));
            // Each key is sent only as ACTION_UP. The picker builds the code 1001 from the digit
            // keys and acts on ENTER.
            for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
                picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            assertTrue(mode, picker.isFinishing());
            if (mode.equals("DEPOSIT_COLLECTION")) {
                assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
                assertEquals("1001", shadowOf(picker).getResultIntent().getStringExtra("CUSTOMER_CODE"));
            }
        }
        // After both runs, the cart customer table holds the scanned code and name.
        assertEquals("1001|Ali's Bakery", value(pos(), "select ctc_code || '|' || ctc_name from t_cart_customer"));
    }

    /**
     * Updates every t_setting row with the server address and login that the upload reads.
     */
    void pointAtServer(String address, String user, String password) {
        pos().execSQL("update t_setting set set_pserver_address = ?, set_pserver_username = ?, set_pserver_password = ?",
                new Object[]{address, user, password});
    }

    @Test
    public void savedCustomerUploadsToThePcartServer() throws Exception {
        MainActivity main = AppRun.openApp();
        // Port 0 lets the system choose a free port; getAddress then gives the address to store in
        // the settings.
        server = new PcartServerStandIn().start(0);
        // Paths.get with a relative path resolves against the working directory of the test JVM,
        // so the test must run from the directory that contains stubs.
        server.loadSeed(Paths.get("stubs/server-seed.txt"));
        pointAtServer(server.getAddress(), "demo", "demo");

        f_customer screen = openCustomers(main);
        form_customer form = addCustomer(main, screen, "C200", "Syarikat Maju");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to upload this customer to PServer ?", shadowOf(ask).getMessage().toString());
        // Confirming the dialog starts the upload; declining is not covered here.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The upload does not finish inside the click, so waitFor polls until the form finishes.
        // The label names what was being waited for if it times out.
        AppRun.waitFor("upload finished", form::isFinishing);
        assertEquals("Customer Upload Completed", ShadowToast.getTextOfLatestToast());
        // A successful upload replaces the PENDING_SYNC marker with an empty string.
        assertEquals("", value(pos(), "select cus_sync_batch from t_customer where cus_code = 'C200'"));
        List<Map<String, String>> rows = server.rows("customer");
        Map<String, String> uploaded = null;
        // If the server holds several C200 rows, the last one is kept.
        for (Map<String, String> r : rows) {
            if ("C200".equals(r.get("code"))) uploaded = r;
        }
        assertNotNull("customer on the server", uploaded);
        assertEquals("Syarikat Maju", uploaded.get("name"));
        assertEquals("800101-01-5555", uploaded.get("ic_no"));
        assertEquals("Gudang 2", uploaded.get("address_delivery"));
    }

    // The upload logs in first: a wrong password, or no server answering, ends in "Login Fail" and the
    // customer stays pending for the next upload.
    @Test
    public void uploadFailsWithWrongPasswordAndWithoutServer() throws Exception {
        MainActivity main = AppRun.openApp();
        server = new PcartServerStandIn().start(0);
        server.loadSeed(Paths.get("stubs/server-seed.txt"));
        pos().execSQL("insert into t_customer (cus_code, cus_name, cus_status, cus_sync_batch) values ('C300', 'Kedai Tiga', 'ACTIVE', 'PENDING_SYNC')");
        String id = value(pos(), "select cus_id from t_customer where cus_code = 'C300'");
        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a port with no listener, so
        // connecting to it should be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }

        // Two rounds: the real server with a wrong password, then the unused port with the right
        // password. Both must end in the same Login Fail toast.
        for (String[] setting : new String[][]{{server.getAddress(), "wrong"}, {"127.0.0.1:" + closedPort, "demo"}}) {
            pointAtServer(setting[0], "demo", setting[1]);
            // Clearing toasts keeps the wait below from matching the Login Fail left over from the
            // first round.
            ShadowToast.reset();
            // Opens the form for the existing customer by its id; the name check confirms the form
            // loaded that row before the upload is clicked.
            form_customer form = AppRun.start(new Intent(main, form_customer.class).putExtra("CustomerID", id));
            assertEquals("Kedai Tiga", ((EditText) form.findViewById(R.id.cus_name)).getText().toString());
            form.findViewById(R.id.btn_customer_upload).performClick();
            AppRun.waitFor("login refused at " + setting[0], () -> "Login Fail".equals(ShadowToast.getTextOfLatestToast()));
            // A failed login keeps the form open and leaves the customer marked PENDING_SYNC.
            assertFalse(form.isFinishing());
            assertEquals("PENDING_SYNC", value(pos(), "select cus_sync_batch from t_customer where cus_code = 'C300'"));
        }
        // Checks that neither round put C300 on the server.
        for (Map<String, String> r : server.rows("customer")) {
            assertFalse("C300 not on the server", "C300".equals(r.get("code")));
        }
    }
}
