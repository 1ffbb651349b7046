/*
 * Drives the Backup, Export and Archive screens of a Robolectric-run app and checks what they do
 * to the SQLite databases, the backup folder and an FTP home directory. Each test opens the app
 * through AppRun, seeds rows with the static helpers (sale, layout), clicks a screen's buttons,
 * and then reads results back through column or the latest toast. The backup folder is a per-test
 * temporary directory written into t_setting, so folder must run before any button that writes
 * files. Export and archive tests read the date range from the screen's own date fields. They date
 * one sale at the range end and another long before it, so only the first falls inside the range.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Backup and import, reset, export (file and FTP) with its layout, archive and restore: the Backup, Export and
// Archive screens as the main screen's menu opens them.
@RunWith(RobolectricTestRunner.class)
public class BackupExportArchiveTest {

    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards, so backups,
     * exports and the FTP home never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Short alias for AppRun.db, so helpers and tests name a database only by its file name.
     */
    static SQLiteDatabase db(String name) {
        return AppRun.db(name);
    }

    // The backup/export folder is a setting (t_setting.set_folder_path); here it points at a temp folder.
    File folder(MainActivity main) throws Exception {
        // newFolder fails if the folder already exists, so folder can be called only once per
        // test.
        File folder = tmp.newFolder("pcart");
        // The update has no where clause, so every t_setting row gets the path; the screens then
        // write into and read from this folder.
        db("pcart_db").execSQL("update t_setting set set_folder_path = ?", new Object[]{folder.getAbsolutePath()});
        return folder;
    }

    // A sale as form_checkout writes it: a header dated yyyy-MM-dd, its item (ivi_total_addon left NULL, as there) and its payment.
    static void sale(int id, String docNo, String date, String customer, String product, double amount) {
        // The header's before-GST total, total, rounded total, payment and paid amount all take
        // the same amount. Its created and modified stamps are the date plus a fixed time with a
        // trailing space.
        db("pcart_transaction_db").execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_doc_title, ivh_doc_type, ivh_date,"
                        + " ivh_customer_code, ivh_customer_name, ivh_customer_address_billing, ivh_customer_address_delivery,"
                        + " ivh_customer_gst_no, ivh_customer_discount, ivh_discount_total, ivh_total_before_gst, ivh_gst_amount,"
                        + " ivh_total_amount, ivh_rounding_amount, ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount,"
                        + " ivh_latitude, ivh_longitude, ivh_sync, ivh_operation_mode, ivh_partial_paid, ivh_amount_paid, ivh_status,"
                        + " created_date, modified_date) values (?, ?, 'Invoice', 'INV', ?, 'C001', ?, 'Billing', 'Delivery', '', 0, 0,"
                        + " ?, 0, ?, 0, ?, ?, 0, '0', '0', '', 'POS', '', ?, 'POSTED', ?, ?)",
                new Object[]{id, docNo, date, customer, amount, amount, amount, amount, amount, date + " 10:00:00 ", date + " 10:00:00 "});
        // The item reuses the header id both as its own id and as ivi_header_id, so a header, its
        // item and its payment join on one number.
        db("pcart_transaction_db").execSQL("insert into t_invoice_item (ivi_id, ivi_header_id, ivi_doc_no, ivi_product_id, ivi_product_code,"
                        + " ivi_product_barcode, ivi_product_name, ivi_serial_no, ivi_remark, ivi_price, ivi_cost, ivi_quantity, ivi_uom,"
                        + " ivi_attribute, ivi_size, ivi_color, ivi_pattern, ivi_discount_percentage, ivi_discount_value,"
                        + " ivi_discount_total, ivi_total_before_gst, ivi_gst_mode, ivi_gst_code, ivi_gst_percentage, ivi_gst_amount,"
                        + " ivi_total_amount, ivi_status, ivi_salesperson, ivi_salesperson2, ivi_salesperson3, ivi_sync, created_date,"
                        + " modified_date) values (?, ?, ?, 1, 'P001', '955001', ?, '', '', ?, 1, 1, 'PCS', '', '', '', '', 0, 0, 0,"
                        + " ?, 'EXCLUSIVE', 'SR', 0, 0, ?, 'POSTED', '', '', '', '', ?, ?)",
                new Object[]{id, id, docNo, product, amount, amount, amount, date + " 10:00:00 ", date + " 10:00:00 "});
        // The payment links back through ivp_ivh_id and pays the full amount in cash with no
        // change.
        db("pcart_transaction_db").execSQL("insert into t_invoice_payment (ivp_id, ivp_doc_no, ivp_ivh_id, ivp_sync, ivp_payment_code,"
                + " ivp_payment_name, ivp_reference_no, ivp_approval_no, ivp_amount, ivp_change) values (?, ?, ?, '', 'CASH', 'Cash', '', '', ?, 0)",
                new Object[]{id, docNo, id, amount});
    }

    /**
     * Collects the first column of every row as a string, in query order; a query with no rows
     * gives an empty list, and the cursor is closed before returning.
     */
    static List<String> column(String dbName, String sql) {
        List<String> values = new ArrayList<>();
        Cursor c = db(dbName).rawQuery(sql, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /**
     * Polls up to seconds × 20 times, idling the main looper and sleeping 50 ms each round; for
     * example, 20 seconds allows 400 rounds. It stops early once the latest toast matches, and the
     * final assert fails if the text never appeared; archive and restore need this because their
     * completion toast does not come within a single idle.
     */
    static void idleUntilToast(String text, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the text a fragment's TextView currently shows; the tests use it to get the date range
     * a screen starts with.
     */
    static String today(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /**
     * Fills the EditText of the most recently shown dialog, presses its positive button and idles
     * the main looper. This way the button's handler, and any toast it raises, have run before the
     * caller asserts.
     */
    static AlertDialog dialogWith(int editId, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void backupIsWrittenToTheFolderAndImportedBack() throws Exception {
        MainActivity main = AppRun.openApp();
        File folder = folder(main);
        sale(1, "INV10001", "2024-03-05", "Ali", "Coffee", 12.5);
        Fragment backup = AppRun.openScreen(main, "Backup");

        // Each backup writes a file named after its database into the folder; the length checks
        // only show that something non-empty was written.
        backup.getView().findViewById(R.id.btn_backup_system).performClick();
        backup.getView().findViewById(R.id.btn_backup_transaction).performClick();
        assertTrue(new File(folder, "pcart_db").length() > 0);
        assertTrue(new File(folder, "pcart_transaction_db").length() > 0);

        // After the backup the sale is gone and the company renamed; the imports bring the backed-up state back.
        db("pcart_transaction_db").execSQL("delete from t_invoice_header");
        db("pcart_db").execSQL("update t_setting set set_company_name = 'Renamed'");
        // The transaction import runs first and the system import last, so the latest toast is the
        // system database message; the toast assertion depends on this order.
        backup.getView().findViewById(R.id.btn_import_transaction).performClick();
        backup.getView().findViewById(R.id.btn_import_system).performClick();
        assertEquals("Database Imported from " + folder + "/pcart_db", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("INV10001"), column("pcart_transaction_db", "select ivh_doc_no from t_invoice_header"));
        // The company name is back to the value it had before the rename.
        assertEquals(Collections.singletonList("Test Company"), column("pcart_db", "select set_company_name from t_setting"));
    }

    @Test
    public void resetIsRefusedWithAWrongKeyAndDoneWithTheClientKey() throws Exception {
        MainActivity main = AppRun.openApp();
        sale(1, "INV10001", "2024-03-05", "Ali", "Coffee", 12.5);
        Fragment backup = AppRun.openScreen(main, "Backup");

        // The reset button opens a password dialog; idling lets it show before dialogWith picks it
        // up as the latest dialog.
        backup.getView().findViewById(R.id.btn_reset_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialogWith(R.id.special_password, "WRONG-KEY");

        // A wrong key only raises a toast, and the sale is still there.
        assertEquals("Invalid License Key", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("INV10001"), column("pcart_transaction_db", "select ivh_doc_no from t_invoice_header"));

        // With the client key the licence screen stored, the transactions go and the numbering restarts.
        String key = column("pcart_db", "select set_client_key from t_setting").get(0);
        backup.getView().findViewById(R.id.btn_reset_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialogWith(R.id.special_password, key);
        assertEquals("Data has been reset", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), column("pcart_transaction_db", "select ivh_doc_no from t_invoice_header"));
        // column reads values as strings, so the restarted number is compared as the text 10000.
        assertEquals(Collections.singletonList("10000"), column("pcart_db", "select set_next_no from t_setting"));
    }

    // Layout: product name first, then the document number, then a blank column with its own text.
    static void layout() {
        SQLiteDatabase pos = db("pcart_db");
        // exp_sorting sets the column order 0, 1, 2; the blank column finds its fixed text through
        // blk_field_name matching exp_field_name.
        pos.execSQL("insert into t_export_layout (exp_sorting, exp_field_name, exp_field_type) values (0, 'ivi_product_name', 'DETAIL')");
        pos.execSQL("insert into t_export_layout (exp_sorting, exp_field_name, exp_field_type) values (1, 'ivh_doc_no', 'HEADER')");
        pos.execSQL("insert into t_export_layout (exp_sorting, exp_field_name, exp_field_type) values (2, 'blank_01', 'BLANK')");
        pos.execSQL("insert into t_export_layout_blank (blk_field_name, blk_field_value) values ('blank_01', 'Shop A')");
    }

    @Test
    public void exportFileColumnsFollowTheLayout() throws Exception {
        MainActivity main = AppRun.openApp();
        File folder = folder(main);
        layout();
        Fragment export = AppRun.openScreen(main, "Export");
        // The dates are read before the sales are inserted, so one sale can be dated exactly at
        // the range end; the other has a date far outside and must not appear.
        String start = today(export, R.id.txt_selected_date_start);
        String end = today(export, R.id.txt_selected_date_end);
        sale(1, "INV10001", end, "Ali", "Coffee, \"iced\"", 12.5);
        sale(2, "INV10002", "2001-01-01", "Abu", "Tea", 3.0);

        export.getView().findViewById(R.id.btn_export_transaction_csv).performClick();

        // The name is pcart_ followed by the start and end dates with dashes removed, joined by
        // "to": a yyyy-MM-dd range gives pcart_yyyyMMddtoyyyyMMdd.csv.
        File csv = new File(folder, "pcart_" + start.replace("-", "") + "to" + end.replace("-", "") + ".csv");
        assertEquals("Data Exported to " + csv, ShadowToast.getTextOfLatestToast());
        // A title row of field labels comes first, then one data row, and each row ends with a
        // trailing comma. The product name holds a comma and quotes, so it is wrapped in quotes
        // with each inner quote doubled: Coffee, "iced" becomes "Coffee, ""iced""".
        assertEquals("Detail: Product Name,Header: Document No.,Shop A,\n\"Coffee, \"\"iced\"\"\",INV10001,Shop A,\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportReachesTheFtpServer() throws Exception {
        MainActivity main = AppRun.openApp();
        folder(main);
        layout();
        // The document title and the add-on amount (NULL in the POS's items) as well: written as the file export writes them.
        db("pcart_db").execSQL("insert into t_export_layout (exp_sorting, exp_field_name, exp_field_type) values (3, 'ivh_doc_title', 'HEADER')");
        db("pcart_db").execSQL("insert into t_export_layout (exp_sorting, exp_field_name, exp_field_type) values (4, 'ivi_total_addon', 'DETAIL')");
        Fragment export = AppRun.openScreen(main, "Export");
        String start = today(export, R.id.txt_selected_date_start);
        String end = today(export, R.id.txt_selected_date_end);
        // This name has a comma but no quote, so the export wraps it in quotes without doubling
        // anything.
        sale(1, "INV10001", end, "Ali", "Coffee, iced", 12.5);

        File home = tmp.newFolder("ftp");
        int port;
        // Binding to port 0 on the loopback address lets the OS pick a free port. The probe closes
        // at the end of the try block, so the FTP server can bind that same port right after.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        // A single user with write permission whose home is a temp folder; the export uploads into
        // that home, where the test then reads the file.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("pcart");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            // The FTP settings point at the local server, with the port stored as text.
            db("pcart_db").execSQL("update t_setting set set_ftp_address = '127.0.0.1', set_ftp_port = ?, set_ftp_user = 'pcart', set_ftp_password = 'secret'",
                    new Object[]{String.valueOf(port)});
            export.getView().findViewById(R.id.btn_export_transaction_csv_computer).performClick();
        } finally {
            // Stopping in finally keeps the server from outliving a failed click. The assertions
            // below read the file after the stop, so they need the upload to have finished during
            // the click.
            server.stop();
        }

        assertEquals("Data Uploaded to FTP Server at 127.0.0.1", ShadowToast.getTextOfLatestToast());
        File uploaded = new File(home, "pcart_" + start.replace("-", "") + "to" + end.replace("-", "") + ".csv");
        // The title column is filled from the header, and the NULL add-on amount becomes an empty
        // field; the row therefore ends Invoice,, with the empty value and the trailing comma.
        assertEquals("Detail: Product Name,Header: Document No.,Shop A,Header: Document Title,Detail: Addon Amount,\n"
                        + "\"Coffee, iced\",INV10001,Shop A,Invoice,,\n",
                new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void layoutFieldIsAddedAndReordered() throws Exception {
        MainActivity main = AppRun.openApp();
        Fragment export = AppRun.openScreen(main, "Export");
        // Robolectric only records the intent the edit button starts, so the test builds and sets
        // up export_layout_edit from it.
        export.getView().findViewById(R.id.btn_export_edit).performClick();
        ActivityController<export_layout_edit> editing = Robolectric.buildActivity(export_layout_edit.class,
                shadowOf(main).getNextStartedActivity()).setup();
        export_layout_edit edit = editing.get();

        // Each add picks one field on export_layout_add, and the edit screen is then paused and
        // resumed, as happens when the add screen returns to it.
        add(edit, "Header: Document No.");
        editing.pause().resume();
        add(edit, "Blank Column 1");
        // Choosing a blank column asks for its text in a dialog; that text lands in
        // t_export_layout_blank.
        dialogWith(R.id.blank_field_value, "Shop A");
        editing.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Fields are appended in the order they were added: ivh_doc_no takes the lower
        // exp_sorting, then blank_01.
        assertEquals(java.util.Arrays.asList("ivh_doc_no", "blank_01"),
                column("pcart_db", "select exp_field_name from t_export_layout order by exp_sorting"));
        assertEquals(Collections.singletonList("Shop A"), column("pcart_db", "select blk_field_value from t_export_layout_blank"));

        // Drag the second row (blank_01) above the first by its grab handle, then save.
        DragListView list = edit.findViewById(R.id.drag_list_view);
        // Index 1 of the recycler view is blank_01's row and index 0 is ivh_doc_no's, matching the
        // saved order.
        View second = list.getRecyclerView().getChildAt(1);
        View first = list.getRecyclerView().getChildAt(0);
        View handle = second.findViewById(R.id.image);
        // x is the handle's horizontal centre. from is the handle's vertical centre in list
        // coordinates (row top plus the handle's top plus half its height), and to is one pixel
        // below the first row's top, so the drop lands in the first slot.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float from = second.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float to = first.getTop() + 1;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // The drag is split into ten equal moves 20 ms apart, with an idle after each so the list
        // can follow; for example, move 5 is halfway between from and to.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, to, 0));
        // One second of idle time lets the drop settle before saving.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Only the save writes the new order to t_export_layout, where blank_01 is then expected
        // first.
        edit.findViewById(R.id.btn_layout_save).performClick();

        assertEquals(java.util.Arrays.asList("blank_01", "ivh_doc_no"),
                column("pcart_db", "select exp_field_name from t_export_layout order by exp_sorting"));
    }

    // Opens export_layout_add from the edit screen and taps the field with that label.
    static void add(export_layout_edit edit, String label) {
        edit.findViewById(R.id.btn_layout_add).performClick();
        // AppRun.start brings up the activity from the intent the add button recorded.
        export_layout_add add = AppRun.start(shadowOf(edit).getNextStartedActivity());
        ListView fields = add.findViewById(R.id.list_export_field);
        // Items are compared to the label with equals, so the label must match exactly. The first
        // match is clicked using a freshly built row view, and the looper is idled so the pick
        // takes effect.
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            if (label.equals(fields.getAdapter().getItem(i))) {
                fields.performItemClick(fields.getAdapter().getView(i, null, fields), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching this point means no item carried that label, which fails the test.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void rangeIsArchivedAndRestored() throws Exception {
        MainActivity main = AppRun.openApp();
        Fragment archive = AppRun.openScreen(main, "Archive");
        String end = today(archive, R.id.txt_selected_date_end);
        // Apostrophes in the names and the NULL add-on amount move as they are.
        sale(1, "INV10001", end, "Ali's Cafe", "Baker's Coffee", 12.5);
        sale(2, "INV10002", "2001-01-01", "Abu", "Tea", 3.0);
        // Each row joins a sale's header, item and payment into one pipe-separated string, ordered
        // by header id. ifnull shows a NULL add-on as the word NULL, so a NULL turned into an
        // empty string or zero during the move would change the string.
        String sql = "select h.ivh_doc_no || '|' || h.ivh_customer_name || '|' || h.ivh_total_amount || '|' || i.ivi_product_name"
                + " || '|' || ifnull(i.ivi_total_addon, 'NULL') || '|' || p.ivp_amount"
                + " from t_invoice_header h, t_invoice_item i, t_invoice_payment p where i.ivi_header_id = h.ivh_id and p.ivp_ivh_id = h.ivh_id order by h.ivh_id";
        List<String> before = column("pcart_transaction_db", sql);

        // Archiving moves the sale inside the range into pcart_archive_db, while the old-dated
        // sale stays behind.
        archive.getView().findViewById(R.id.btn_archive).performClick();
        idleUntilToast("Archive Completed", 20);
        assertEquals(Collections.singletonList("INV10002|Abu|3.0|Tea|NULL|3.0"), column("pcart_transaction_db", sql));
        assertEquals(Collections.singletonList("INV10001|Ali's Cafe|12.5|Baker's Coffee|NULL|12.5"), column("pcart_archive_db", sql));

        // Restore brings the archived rows back, so the joined rows again equal the list taken
        // before archiving and the archive is left empty.
        archive.getView().findViewById(R.id.btn_restore).performClick();
        idleUntilToast("Restore Completed", 20);
        assertEquals(before, column("pcart_transaction_db", sql));
        assertEquals(Collections.emptyList(), column("pcart_archive_db", sql));
    }

    // More invoice and collection headers than one cursor window holds (long customer names) are all archived and all restored.
    @Test
    public void rangeLongerThanACursorWindowIsArchivedAndRestoredWhole() throws Exception {
        MainActivity main = AppRun.openApp();
        Fragment archive = AppRun.openScreen(main, "Archive");
        String end = today(archive, R.id.txt_selected_date_end);
        // 700 rows × 4000 characters give about 2.8 million characters of names in each header
        // table.
        char[] name = new char[4000];
        Arrays.fill(name, 'N');
        SQLiteDatabase tran = db("pcart_transaction_db");
        // All 1,400 inserts run in one transaction and are committed together.
        tran.beginTransaction();
        for (int id = 1; id <= 700; id++) {
            tran.execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_date, ivh_customer_name) values (?, ?, ?, ?)",
                    new Object[]{id, "INV" + id, end, new String(name)});
            tran.execSQL("insert into t_collection_header (coh_id, coh_doc_no, coh_date, coh_customer_name) values (?, ?, ?, ?)",
                    new Object[]{id, "COL" + id, end, new String(name)});
        }
        tran.setTransactionSuccessful();
        tran.endTransaction();
        tran.close();
        // One string counts both header tables, for example 700/700 before archiving.
        String count = "select (select count(*) from t_invoice_header) || '/' || (select count(*) from t_collection_header)";

        archive.getView().findViewById(R.id.btn_archive).performClick();
        // The larger data set gets a 60-second wait instead of 20.
        idleUntilToast("Archive Completed", 60);
        // Every row is dated at the range end, so all 700 of each kind move to the archive and
        // none remain.
        assertEquals(Arrays.asList("0/0", "700/700"), Arrays.asList(column("pcart_transaction_db", count).get(0), column("pcart_archive_db", count).get(0)));

        archive.getView().findViewById(R.id.btn_restore).performClick();
        idleUntilToast("Restore Completed", 60);
        assertEquals(Arrays.asList("700/700", "0/0"), Arrays.asList(column("pcart_transaction_db", count).get(0), column("pcart_archive_db", count).get(0)));
    }
}
