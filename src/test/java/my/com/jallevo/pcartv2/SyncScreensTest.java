/*
 * Tests for the Cloud Sync and PCart Server Sync screens. Each test starts a PcartServerStandIn
 * loaded from stubs/server-seed.txt, points the settings at it, writes device-side rows straight
 * into SQLite and presses a sync button. It then waits through AppRun.waitFor for a toast or
 * dialog and compares the server's tables with the local ones. The server field is shared between
 * the running test and tearDown, which stops it after every test.
 */
package my.com.jallevo.pcartv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The two sync screens of the menu, Cloud Sync and PCart Server Sync, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest {

    /**
     * Assigned by each test before it opens the app; it stays null if starting the server throws
     * first.
     */
    PcartServerStandIn server;

    @After
    public void tearDown() {
        // The null check covers a test that failed before a server was assigned.
        if (server != null) server.stop();
    }

    // The cloud is system_sync_server_url, 127.0.0.1:8765.
    void startCloud() throws Exception {
        // serverOn8765 binds a fixed port, so the tearDown stop is what lets the next test bind it
        // again.
        server = AppRun.serverOn8765();
        server.loadSeed(Paths.get("stubs/server-seed.txt"));
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows, and
     * closes the cursor. Counts therefore come back as strings such as "0".
     */
    static String value(String dbName, String sql, String... args) {
        Cursor c = AppRun.db(dbName).rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /**
     * Returns the first map whose field equals value, or null, which is what the assertNull checks
     * for absence rely on.
     */
    static Map<String, String> row(List<Map<String, String>> rows, String field, String value) {
        for (Map<String, String> r : rows) if (value.equals(r.get(field))) return r;
        return null;
    }

    /**
     * Finds the view in the fragment's own layout, so the screen must already be created by
     * AppRun.openScreen.
     */
    static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    // A product and a customer made on the device, with the columns form_product and form_customer write
    static void deviceProductAndCustomer() {
        // D100's price is stored as the text "1.80"; the cloud test expects it to arrive as "1.8".
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_code, pdt_name, pdt_category_code, pdt_barcode, pdt_price, pdt_cost, pdt_uom, pdt_gst_code, pdt_gst_mode, pdt_status, created_date, modified_date) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", new Object[]{"D100", "Roti canai", "FOOD", "9550009000019", "1.80", "0.60", "PCS", "ZR", "INCLUSIVE", "ACTIVE", "2024-03-01 08:00:00", "2024-03-01 08:00:00"});
        AppRun.db("pcart_db").execSQL("insert into t_customer (cus_code, cus_name, cus_gst_no, cus_ic_no, cus_discount_percentage, cus_group, cus_address_delivery, cus_address_billing, cus_credit_block, cus_validity_start, cus_validity_end, cus_status, cus_sync_batch, created_date, modified_date) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);", new Object[]{"C900", "Warung Siti", "", "", "0", "", "3 Jalan Tiga", "3 Jalan Tiga", "NO", "", "", "ACTIVE", "PENDING_SYNC", "2024-03-01 08:00:00", "2024-03-01 08:00:00"});
    }

    /**
     * One press both uploads device rows and pulls the seeded cloud data, and applies a
     * device-side deletion on both sides.
     */
    @Test
    public void cloudSyncUploadsDeviceDataAndDownloadsTheCloud() throws Exception {
        startCloud();
        MainActivity main = AppRun.openApp();
        // Cloud credentials are separate settings from the pserver ones used in the last test.
        AppRun.db("pcart_db").execSQL("update t_setting set set_cloud_username = ?, set_cloud_password = ? ;", new Object[]{"demo", "demo"});
        deviceProductAndCustomer();
        // P002 was deleted on the device: form_product logs it for the cloud
        AppRun.db("pcart_db").execSQL("insert into t_sync_delete (del_module, del_code1, del_code2, created_date, modified_date) values ('PRODUCT', ?, '', ?, ?);",
                new Object[]{"P002", "2024-03-01 09:00:00", "2024-03-01 09:00:00"});

        Fragment screen = AppRun.openScreen(main, "Cloud Sync");
        click(screen, R.id.button_sync);
        // Polls until the completion toast appears.
        AppRun.waitFor("cloud sync", () -> "Cloud Sync Completed".equals(ShadowToast.getTextOfLatestToast()));

        // Uploaded: the server's product table now holds D100 with its name and price.
        Map<String, String> product = row(server.rows("product"), "code", "D100");
        assertNotNull(product);
        assertEquals("Roti canai", product.get("name"));
        assertEquals("1.8", product.get("price"));
        assertEquals("Warung Siti", row(server.rows("customer"), "code", "C900").get("name"));

        // Downloaded from the seed: P001, P003 and C002 now exist locally.
        assertEquals("Teh tarik", value("pcart_db", "select pdt_name from t_product where pdt_code = ?", "P001"));
        assertEquals("4.5", value("pcart_db", "select pdt_price from t_product where pdt_code = ?", "P003"));
        assertEquals("Restoran Bunga", value("pcart_db", "select cus_name from t_customer where cus_code = ?", "C002"));
        assertEquals("Roti canai", value("pcart_db", "select pdt_name from t_product where pdt_code = ?", "D100"));
        // D100 came back from the cloud but is still a single row, so the download did not
        // duplicate it.
        assertEquals("1", value("pcart_db", "select count(*) from t_product where pdt_code = ?", "D100"));
        // The deletion went up and P002 is gone on both sides; the emptied t_sync_delete shows the
        // log was consumed.
        assertNull(row(server.rows("product"), "code", "P002"));
        assertEquals("0", value("pcart_db", "select count(*) from t_product where pdt_code = ?", "P002"));
        assertEquals("0", value("pcart_db", "select count(*) from t_sync_delete"));
    }

    /**
     * With a wrong password the sync stops at a dialog and nothing moves in either direction.
     */
    @Test
    public void cloudSyncRefusesWrongPassword() throws Exception {
        startCloud();
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_cloud_username = ?, set_cloud_password = ? ;", new Object[]{"demo", "wrong"});
        deviceProductAndCustomer();

        Fragment screen = AppRun.openScreen(main, "Cloud Sync");
        click(screen, R.id.button_sync);
        AppRun.waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sync Fail".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The cloud refusal uses the same message text as the PCart Server login.
        assertEquals("Invalid PCartServer Username and Password", shadowOf(refused).getMessage().toString());
        // D100 never reached the server, and P001 never reached the device.
        assertNull(row(server.rows("product"), "code", "D100"));
        assertEquals("0", value("pcart_db", "select count(*) from t_product where pdt_code = ?", "P001"));
    }

    /**
     * Customer sync and transaction sync are separate buttons; each moves only its own data.
     */
    @Test
    public void pserverSyncButtonsSyncCustomersThenTransactions() throws Exception {
        server = new PcartServerStandIn().start(0);
        server.loadSeed(Paths.get("stubs/server-seed.txt"));
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_pserver_address = ?, set_pserver_username = ?, set_pserver_password = ? ;",
                new Object[]{server.getAddress(), "demo", "demo"});
        deviceProductAndCustomer();
        // ivh_sync starts empty, and the last assertion expects a non-empty value after upload.
        AppRun.db("pcart_transaction_db").execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_doc_title, ivh_doc_type, ivh_date, ivh_customer_code, ivh_customer_name, ivh_total_amount, ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount, ivh_sync, ivh_operation_mode, ivh_status, created_date, modified_date) "
                + "values (1, ?, 'INVOICE', 'INVOICE', '2024-03-01', 'C900', 'Warung Siti', 3.6, 3.6, 5.0, 1.4, '', 'POS', 'POSTED', '2024-03-01 10:00:00', '2024-03-01 10:00:00');", new Object[]{"INV10001"});
        AppRun.db("pcart_transaction_db").execSQL("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_code, ivi_product_name, ivi_price, ivi_quantity, ivi_total_amount, ivi_sync, ivi_status) "
                + "values (1, ?, 'D100', 'Roti canai', 1.8, 2, 3.6, '', 'POSTED');", new Object[]{"INV10001"});
        AppRun.db("pcart_transaction_db").execSQL("insert into t_invoice_payment (ivp_doc_no, ivp_ivh_id, ivp_sync, ivp_payment_code, ivp_payment_name, ivp_amount, ivp_change) "
                + "values (?, 1, '', 'CASH', 'Cash', 5.0, '0');", new Object[]{"INV10001"});

        Fragment screen = AppRun.openScreen(main, "PCart Server Sync");
        // The customer button uploads C900, empties its sync batch and downloads C002, but brings
        // no products (P001 count 0) and sends no invoices.
        click(screen, R.id.button_sync_customer);
        AppRun.waitFor("customer sync", () -> "PCart Server Sync Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Warung Siti", row(server.rows("customer"), "code", "C900").get("name"));
        assertEquals("", value("pcart_db", "select cus_sync_batch from t_customer where cus_code = ?", "C900"));
        assertEquals("Restoran Bunga", value("pcart_db", "select cus_name from t_customer where cus_code = ?", "C002"));
        assertEquals("0", value("pcart_db", "select count(*) from t_product where pdt_code = ?", "P001"));
        assertTrue(server.rows("invoice_header").isEmpty());

        // Clearing the toast keeps the next wait from matching the completion toast of the
        // customer sync.
        ShadowToast.reset();
        click(screen, R.id.button_sync_transaction);
        AppRun.waitFor("transaction sync", () -> "PCart Server Sync Completed".equals(ShadowToast.getTextOfLatestToast()));
        // The header and its item reached the server under their document number and product code.
        assertEquals("INV10001", server.rows("invoice_header").get(0).get("doc_no"));
        assertEquals("D100", server.rows("invoice_item").get(0).get("product_code"));
        assertTrue(!"".equals(value("pcart_transaction_db", "select ivh_sync from t_invoice_header where ivh_id = 1")));
    }
}
