/*
 * Robolectric tests drive the app's mobile order, stock delegation and update screens against a
 * PcartServerStandIn server that each test starts and the @After method stops. appOnServer starts
 * the server on a free port, opens the app and writes the server address, credentials, default
 * warehouse, GST codes and two products into pcart_db, so server orders can be billed against
 * local products. The list, dialog and cart helpers find rows by the text in one of their views,
 * find the showing dialog that holds a given button, and flatten cart rows into strings that a
 * single assertEquals can check. Actions that finish in the background are awaited with
 * AppRun.waitFor polling a condition, never with a fixed sleep.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Mobile orders, stock delegation and the app update, against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class MobileOrderDelegationUpdateTest {

    /**
     * A fresh folder for each test, removed afterwards; only the update test uses it as the
     * download folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by appOnServer or startUpdateServer and stopped after each test; it stays null when a
     * test fails before starting one, hence the null check below.
     */
    PcartServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    // The app behind its licence gate, pointed at the stand-in, with the server's products P001 and P003 on the device.
    MainActivity appOnServer() throws Exception {
        // Port 0 lets the server take any free port, so the address stored in the settings must
        // come from getAddress rather than a fixed value.
        server = new PcartServerStandIn().start(0);
        server.loadSeed(Paths.get("stubs/server-seed.txt"));
        MainActivity main = AppRun.openApp();
        // Warehouse WH1 set here is what the delegation test later expects on the server row and
        // in the document list.
        AppRun.db("pcart_db").execSQL("update t_setting set set_pserver_address = ?, set_pserver_username = 'demo', set_pserver_password = 'demo', set_default_warehouse_code = 'WH1'",
                new Object[]{server.getAddress()});
        AppRun.db("pcart_db").execSQL("insert into t_gst (gst_code, gst_name, gst_percentage) values ('SR', 'Standard rate', 6), ('ZR', 'Zero rated', 0)");
        // Both prices are GST inclusive: P001 at 2.5 under the 6% SR code and P003 at 4.5 under
        // the 0% ZR code, which gives the cart amounts the billing tests assert.
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_id, pdt_code, pdt_barcode, pdt_name, pdt_uom, pdt_price, pdt_cost, pdt_gst_code, pdt_gst_mode) values "
                + "(1, 'P001', '9550001000011', 'Teh tarik', 'CUP', 2.5, 1.0, 'SR', 'INCLUSIVE'), (2, 'P003', '9550001000035', 'Nasi lemak', 'PACK', 4.5, 2.0, 'ZR', 'INCLUSIVE')");
        return main;
    }

    /**
     * Reads the order's status from the server's rows, or null when no row has that id, so status
     * checks see what the app sent rather than what it shows.
     */
    String orderStatus(String id) {
        for (Map<String, String> o : server.rows("mobile_order")) if (o.get("id").equals(id)) return o.get("status");
        return null;
    }

    /**
     * Each tab is a child fragment of the screen, told apart by selected_category; an
     * AssertionError names the missing status instead of failing later with a null.
     */
    static mobile_order_tab_content tab(Fragment screen, String status) {
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof mobile_order_tab_content && ((mobile_order_tab_content) f).selected_category.equals(status)) return (mobile_order_tab_content) f;
        throw new AssertionError("no tab " + status);
    }

    // The position of the row of a list whose text view `id` shows `text`, or -1.
    static int position(ListView list, int id, String text) {
        // The adapter is checked on every pass because the list may have no adapter yet while the
        // screen loads; that case gives -1, which lets waitFor keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString().equals(text)) return i;
        return -1;
    }

    /**
     * Builds a fresh row view from the adapter rather than reading a child of the ListView, so it
     * works whether or not the list has been laid out.
     */
    static View row(ListView list, int id, String text) {
        int i = position(list, id, text);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    /**
     * Uses the row position as both position and id in performItemClick, so the screen's item
     * listener gets the same index the adapter used.
     */
    static void click(ListView list, int id, String text) {
        int i = position(list, id, text);
        assertTrue("no row " + text, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Returns the first showing dialog that contains viewId, or null, so it serves both as a
     * lookup and as a waitFor condition.
     */
    static Dialog shownWith(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) return d;
        return null;
    }

    /**
     * The query must return three columns: the first read as text, the other two as doubles. Each
     * row becomes "text a b;", so P001 with quantity 2 and total 5 reads "P001 2.0 5.0;".
     */
    String cart(String sql) {
        Cursor c = AppRun.db("pcart_db").rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(' ').append(c.getDouble(1)).append(' ').append(c.getDouble(2)).append(';');
        c.close();
        return sb.toString();
    }

    @Test
    public void orderIsListedAcceptedDeliveredAndBilledIntoTheCart() throws Exception {
        MainActivity main = appOnServer();
        // The three tab lists are taken once at the start; later waits poll the same ListView
        // objects, so the tabs must refresh their lists themselves.
        Fragment screen = AppRun.openScreen(main, "Mobile Orders");
        ListView newList = tab(screen, "NEW").transactionList;
        ListView acceptedList = tab(screen, "ACCEPTED").transactionList;
        ListView deliveredList = tab(screen, "DELIVERED").transactionList;
        AppRun.waitFor("new order listed", () -> row(newList, R.id.list_id, "1001") != null);
        View listed = row(newList, R.id.list_id, "1001");
        assertEquals("Kedai Runcit Ali", ((TextView) listed.findViewById(R.id.list_customer)).getText().toString());
        // Order 1001 comes to 9.50, which matches 2 × 2.5 for P001 plus 1 × 4.5 for P003, the
        // lines that reach the cart at the end.
        assertEquals("9.50", ((TextView) listed.findViewById(R.id.list_amount)).getText().toString());

        click(newList, R.id.list_id, "1001");
        shownWith(R.id.button_accept).findViewById(R.id.button_accept).performClick();
        // the accept tells every tab: the Accepted tab lists the order without being refreshed by hand
        AppRun.waitFor("accepted order in the Accepted tab", () -> row(acceptedList, R.id.list_id, "1001") != null);
        // The server row must change too, so the status moves on the server and not only on
        // screen.
        assertEquals("ACCEPTED", orderStatus("1001"));
        AppRun.waitFor("order gone from the New tab", () -> row(newList, R.id.list_id, "1001") == null);

        click(acceptedList, R.id.list_id, "1001");
        shownWith(R.id.button_deliver).findViewById(R.id.button_deliver).performClick();
        AppRun.waitFor("delivered order in the Delivered tab", () -> row(deliveredList, R.id.list_id, "1001") != null);
        assertEquals("DELIVERED", orderStatus("1001"));

        click(deliveredList, R.id.list_id, "1001");
        shownWith(R.id.button_bill).findViewById(R.id.button_bill).performClick();
        // Billing is asynchronous; its end is only seen through this toast text.
        AppRun.waitFor("order moved to cart", () -> "Order has been moved to Cart".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P001 2.0 5.0;P003 1.0 4.5;",
                cart("select crt_product_code, crt_quantity, crt_total_amount from t_cart order by crt_product_code"));
        // P001's 5.0 includes 6% GST, so the GST part is 5.0 × 6 / 106 ≈ 0.283, asserted as 0.28
        // within 0.001; the two zero columns only pad the query to the three columns cart expects.
        assertEquals(0.28, Double.parseDouble(cart("select crt_gst_amount, 0, 0 from t_cart where crt_product_code = 'P001'").split(" ")[0]), 0.001);
    }

    // A delivered order for Restoran Bunga on the server, with lines of product code and quantity.
    void deliveredOrder(String id, String... lines) {
        // Added straight to the server's rows, so the order reaches the Delivered tab only through
        // the app's own download.
        server.addRow("mobile_order", "id", id, "status", "DELIVERED", "date", "2024-01-03", "customer_code", "C002", "customer_name", "Restoran Bunga",
                "customer_address_billing", "8 Jalan Dua, Petaling Jaya", "customer_address_delivery", "8 Jalan Dua, Petaling Jaya", "customer_gst", "GST-002");
        // lines is read in pairs of product code and quantity; an odd trailing element has no
        // quantity and is skipped by i + 1 < lines.length.
        for (int i = 0; i + 1 < lines.length; i += 2)
            server.addRow("mobile_order_item", "order_id", id, "product_code", lines[i], "product_quantity", lines[i + 1]);
    }

    // Bills the delivered order into the cart from the Delivered tab; returns the toast that tells how it went.
    static String bill(Fragment screen, String id) throws Exception {
        ListView deliveredList = tab(screen, "DELIVERED").transactionList;
        AppRun.waitFor("order " + id + " listed", () -> row(deliveredList, R.id.list_id, id) != null);
        // The toast count is taken before the click so the wait below needs a new toast and cannot
        // pass on one left over from an earlier billing.
        int toasts = ShadowToast.shownToastCount();
        click(deliveredList, R.id.list_id, id);
        shownWith(R.id.button_bill).findViewById(R.id.button_bill).performClick();
        AppRun.waitFor("order " + id + " billed", () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void productNamedWithAnApostropheIsBilledAndAFailedBillingKeepsTheCart() throws Exception {
        MainActivity main = appOnServer();
        // The doubled quote is the SQL escape for one apostrophe, so the stored name is Kopi O's,
        // and the billing must carry it into the cart intact.
        AppRun.db("pcart_db").execSQL("update t_product set pdt_name = 'Kopi O''s' where pdt_code = 'P001'");
        deliveredOrder("1003", "P001", "2");
        // The empty string gives 1004's second line no quantity at all.
        deliveredOrder("1004", "P003", "1", "P001", "");
        Fragment screen = AppRun.openScreen(main, "Mobile Orders");

        assertEquals("Order has been moved to Cart", bill(screen, "1003"));
        assertEquals("Kopi O's 2.0 5.0;", cart("select crt_product_name, crt_quantity, crt_total_amount from t_cart"));
        // the second line of 1004 has no quantity: the billing fails and the cart stays as it was
        assertEquals("Fail to move order to cart", bill(screen, "1004"));
        // The cart still holds exactly 1003's single row, so 1004's P003 line, which did have a
        // quantity, was not left in the cart either.
        assertEquals("Kopi O's 2.0 5.0;", cart("select crt_product_name, crt_quantity, crt_total_amount from t_cart"));
    }

    @Test
    public void orderIsBilledWhenTheScreenIsLeftDuringTheBilling() throws Exception {
        MainActivity main = appOnServer();
        deliveredOrder("1003", "P001", "2");
        ListView deliveredList = tab(AppRun.openScreen(main, "Mobile Orders"), "DELIVERED").transactionList;
        AppRun.waitFor("order listed", () -> row(deliveredList, R.id.list_id, "1003") != null);
        click(deliveredList, R.id.list_id, "1003");
        shownWith(R.id.button_bill).findViewById(R.id.button_bill).performClick();
        // the user leaves the Mobile Orders screen while the order is billed
        AppRun.openScreen(main, "GST");
        AppRun.waitFor("order in the cart", () -> cart("select crt_product_code, crt_quantity, crt_total_amount from t_cart").equals("P001 2.0 5.0;"));
        // pcart_db is not left locked by the billing
        AppRun.openScreen(main, "Products");
    }

    @Test
    public void orderIsBilledWhereTheDecimalSeparatorIsAComma() throws Exception {
        MainActivity main = appOnServer();
        deliveredOrder("1003", "P001", "2");
        Locale locale = Locale.getDefault();
        // GERMANY writes decimals with a comma, e.g. 2,5, so the billing must still produce
        // quantity 2 and total 5.0. The default is restored in finally so later tests keep their
        // locale even if billing fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Order has been moved to Cart", bill(AppRun.openScreen(main, "Mobile Orders"), "1003"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("P001 2.0 5.0;", cart("select crt_product_code, crt_quantity, crt_total_amount from t_cart"));
        assertEquals(0.28, Double.parseDouble(cart("select crt_gst_amount, 0, 0 from t_cart").split(" ")[0]), 0.001);
    }

    @Test
    public void delegationIsCreatedAndListedWithItsQrCode() throws Exception {
        MainActivity main = appOnServer();
        View screen = AppRun.openScreen(main, "Stock Delegation").getView();
        Spinner product = screen.findViewById(R.id.select_product);
        // The spinner's items are Map.Entry objects keyed by product code; this selects the entry
        // for P003.
        for (int i = 0; i < product.getAdapter().getCount(); i++)
            if (((Map.Entry<?, ?>) product.getAdapter().getItem(i)).getKey().equals("P003")) product.setSelection(i);
        ((EditText) screen.findViewById(R.id.select_quantity)).setText("3");
        ((EditText) screen.findViewById(R.id.select_reason)).setText("Van stock");
        screen.findViewById(R.id.btn_confirm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait ends when the QR dialog shows; by then the delegation has been posted, so the
        // server row can be checked at once.
        AppRun.waitFor("posting status", () -> shownWith(R.id.qr_code_imageView) != null);
        assertEquals(1, server.rows("delegation").size());
        Map<String, String> entry = server.rows("delegation").get(0);
        assertEquals("P003", entry.get("product_code"));
        assertEquals("3", entry.get("quantity"));
        assertEquals("WH1", entry.get("warehouse_code"));
        Dialog qr = shownWith(R.id.qr_code_imageView);
        assertEquals("DLG00001", ((TextView) qr.findViewById(R.id.textView_document_no)).getText().toString());
        // The QR image is checked only for being a bitmap 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_code_imageView)).getDrawable()).getBitmap().getWidth());
        // The latest dialog is an AlertDialog with the posting result, separate from the QR dialog
        // found through its image view.
        assertEquals("Successful", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        qr.findViewById(R.id.button_close).performClick();

        screen.findViewById(R.id.btn_documents).performClick();
        // Starts the activity that btn_documents asked for, so the list is opened the way the app
        // opens it.
        stock_delegation_list documents = AppRun.start(shadowOf(main).getNextStartedActivity());
        ListView list = documents.findViewById(R.id.documentList);
        AppRun.waitFor("document listed", () -> row(list, R.id.list_doc_no, "DLG00001") != null);
        View doc = row(list, R.id.list_doc_no, "DLG00001");
        assertEquals("Van stock", ((TextView) doc.findViewById(R.id.list_remark)).getText().toString());
        assertEquals("WH1", ((TextView) doc.findViewById(R.id.list_warehouse_code)).getText().toString());
        // Clicking a listed document shows its QR dialog again with the same number.
        click(list, R.id.list_doc_no, "DLG00001");
        assertEquals("DLG00001", ((TextView) shownWith(R.id.qr_code_imageView).findViewById(R.id.textView_document_no)).getText().toString());
    }

    // The next ACTION_VIEW the main screen started (the main screen itself asks for permissions first), or null.
    static Intent viewStarted(MainActivity main) {
        // Every intent before the first ACTION_VIEW is consumed and dropped, so a later call
        // starts after the one returned here.
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) if (Intent.ACTION_VIEW.equals(next.getAction())) return next;
        return null;
    }

    // The update server is system_update_server_url, 127.0.0.1:8765.
    void startUpdateServer(boolean withVersion) throws Exception {
        // The app's update URL is fixed to this port, so this test cannot use a free port the way
        // appOnServer does.
        server = AppRun.serverOn8765();
        // Without the seed the server has no version to name, which is the case the last test
        // checks.
        if (withVersion) server.loadSeed(Paths.get("stubs/server-seed.txt"));
    }

    @Test
    public void updateIsFoundDownloadedAndHandedToTheInstaller() throws Exception {
        startUpdateServer(true);
        MainActivity main = AppRun.openApp();
        File folder = tmp.newFolder("pcart");
        AppRun.db("pcart_db").execSQL("update t_setting set set_folder_path = ?", new Object[]{folder.getAbsolutePath()});
        View screen = AppRun.openScreen(main, "Update").getView();
        TextView message = screen.findViewById(R.id.tv_message);

        screen.findViewById(R.id.btn_check_update).performClick();
        AppRun.waitFor("version checked", () -> shownWith(R.id.button_download) != null);
        assertEquals("Latest Version is 2.0.1 dated 2024-02-01", message.getText().toString());
        shownWith(R.id.button_download).findViewById(R.id.button_download).performClick();

        Intent[] install = new Intent[1];
        // The one-element array lets the lambda hand out the intent it found, since a lambda
        // cannot assign a local variable.
        AppRun.waitFor("installer started", () -> (install[0] = viewStarted(main)) != null);
        File apk = new File(folder, "pcart_auto_update_2.0.1.apk");
        // The saved file's name carries the version from the check, and its bytes are exactly what
        // the server served.
        assertEquals("update package served by the server stand-in", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // the installer is handed the downloaded file through the app's FileProvider (root-path "root")
        assertEquals("content://my.com.jallevo.pcartv2.fileProvider/root" + apk.getCanonicalPath(), install[0].getData().toString());
    }

    @Test
    public void noUpdateOfferedWhenTheServerNamesNoVersion() throws Exception {
        startUpdateServer(false);
        MainActivity main = AppRun.openApp();
        View screen = AppRun.openScreen(main, "Update").getView();
        TextView message = screen.findViewById(R.id.tv_message);

        screen.findViewById(R.id.btn_check_update).performClick();
        // Any message ends the wait, so the failure text is asserted rather than assumed.
        AppRun.waitFor("version checked", () -> message.getText().length() > 0);
        assertEquals("Fail to Check Version. Please try again later.", message.getText().toString());
        assertNull(shownWith(R.id.button_download));
        // viewStarted sees no ACTION_VIEW, so no installer was started.
        assertNull(viewStarted(main));
    }
}
