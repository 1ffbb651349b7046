/*
 * Robolectric tests of the upload and download against a PcartServerStandIn server, of the splash
 * screen's settings sync, and of its licence check. setUp runs the splash once so that pcart_db
 * and pcart_transaction_db exist with their tables before any test writes to them. Tests then
 * point t_setting at a server and either let the app act on its own (the main screen's background
 * service, or the splash) or call pcartserver_sync.sync_now directly with a Caller that stores the
 * result. Outcomes are checked on the server's rows, on the sync flags of local rows, and on log
 * lines, which are also what several waits poll.
 */
package my.com.jallevo.pcartv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** PCart-server sync (pcartserver_sync), the splash's settings sync and licence check, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PcartServerSyncTest {

    PcartServerStandIn server;
    Context context;

    @Before
    public void setUp() throws Exception {
        // Databases and services are reached through the application context, the same one the app
        // uses.
        context = RuntimeEnvironment.getApplication();
        // The splash creates pcart_db, pcart_transaction_db and their tables (no server address yet)
        Robolectric.buildActivity(SplashScreen.class).setup();
    }

    @After
    public void tearDown() {
        // Not every test starts a server; the one for a closed port never does.
        if (server != null) server.stop();
    }

    void startServer(int port) throws Exception {
        server = new PcartServerStandIn().start(port);
        server.loadSeed(Paths.get("stubs/server-seed.txt"));
    }

    void setServer(String address, String user, String password) {
        db("pcart_db").execSQL("update t_setting set set_pserver_address = ?, set_pserver_username = ?, set_pserver_password = ? ;",
                new Object[]{address, user, password});
    }

    SQLiteDatabase db(String name) {
        // Opens the app's own database by name, so the test reads and writes the same data the app
        // does.
        return context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row; args are
     * bound to the ? markers.
     */
    String value(String dbName, String sql, String... args) {
        Cursor c = db(dbName).rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    void postInvoice(String docNo) {
        SQLiteDatabase tranDB = db("pcart_transaction_db");
        // All three rows start with an empty sync flag; the app sets the flags once they are
        // uploaded, which is what the tests check.
        tranDB.execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_doc_title, ivh_date, ivh_customer_code, ivh_customer_name, ivh_total_amount, ivh_total_amount_rounded, ivh_payment_amount, ivh_sync, ivh_operation_mode, ivh_status, created_date, modified_date) "
                + "values (1, ?, 'INVOICE', '2024-03-01', 'CASH', 'Cash Sales', 5.0, 5.0, 5.0, '', 'POS', 'POSTED', '2024-03-01 10:00:00', '2024-03-01 10:00:00');", new Object[]{docNo});
        tranDB.execSQL("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_code, ivi_product_name, ivi_price, ivi_quantity, ivi_total_amount, ivi_status, ivi_sync) "
                + "values (1, ?, 'P001', 'Teh tarik', 2.5, 2, 5.0, 'POSTED', '');", new Object[]{docNo});
        tranDB.execSQL("insert into t_invoice_payment (ivp_doc_no, ivp_ivh_id, ivp_payment_code, ivp_payment_name, ivp_amount, ivp_change, ivp_sync) "
                + "values (?, 1, 'CASH', 'Cash', 5.0, 0, '');", new Object[]{docNo});
    }

    static boolean logged(String tag, String text) {
        // Matches on a substring of any message logged under the tag, so a longer message that
        // contains text still counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    /** The Context the background passes, and a caller that is told when the job is done. */
    static class Caller extends ContextWrapper implements pcartserver_sync.JobDone {
        /**
         * volatile makes a result written on any thread visible to the waitFor poll that reads it.
         */
        volatile String result;
        Caller(Context base) { super(base); }
        @Override public void call_back_jobdone(String done_result) { result = done_result; }
    }

    @Test
    public void mainScreenStartsBackgroundUploadWhichSendsPostedSaleAndRestartsFromItsNotification() throws Exception {
        startServer(0);
        AppRun.openApp();
        // Opening the main screen is enough to start the background service; the test only takes
        // its intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(pcart_background_service.class.getName(), started.getComponent().getClassName());

        setServer(server.getAddress(), "demo", "demo");
        // The server is set before the service is built from the captured intent, and the invoice
        // is posted after it starts, so the service must find the sale on a later pass rather than
        // at start.
        pcart_background_service service = Robolectric.buildService(pcart_background_service.class, started).create().startCommand(0, 1).get();
        postInvoice("INV10001");
        // Advances the main looper's clock by five minutes so that work the service posts with a
        // delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The upload is over when the header's sync flag is no longer empty.
        AppRun.waitFor("invoice marked synced", () -> !"".equals(value("pcart_transaction_db", "select ifnull(ivh_sync,'') from t_invoice_header where ivh_id = 1")));

        List<Map<String, String>> headers = server.rows("invoice_header");
        assertEquals(1, headers.size());
        assertEquals("INV10001", headers.get(0).get("doc_no"));
        assertEquals("POSTED", headers.get(0).get("status"));
        assertEquals("P001", server.rows("invoice_item").get(0).get("product_code"));
        assertEquals("CASH", server.rows("invoice_payment").get(0).get("payment_code"));
        assertFalse("".equals(value("pcart_transaction_db", "select ifnull(ivi_sync,'') from t_invoice_item where ivi_header_id = 1")));
        assertFalse("".equals(value("pcart_transaction_db", "select ifnull(ivp_sync,'') from t_invoice_payment where ivp_ivh_id = 1")));

        // The notification's "Restart PCart Service" action starts the service again
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Restart PCart Service", notification.actions[0].title.toString());
        // Clearing the services started so far ensures the service found below was started by the
        // notification action.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        notification.actions[0].actionIntent.send();
        // Runs the work that sending the action's PendingIntent queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(restarted);
        assertEquals(pcart_background_service.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void splashSettingSyncDownloadsProductsAndCustomersThenGoesOn() throws Exception {
        startServer(0);
        setServer(server.getAddress(), "demo", "demo");

        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // The splash logs this line under PSync when the settings sync succeeds.
        AppRun.waitFor("settings sync", () -> logged("PSync", "Job Done: SETTING SUCCESS"));

        assertEquals("Teh tarik", value("pcart_db", "select pdt_name from t_product where pdt_code = ?", "P001"));
        assertEquals("4.5", value("pcart_db", "select pdt_price from t_product where pdt_code = ?", "P003"));
        assertEquals("Restoran Bunga", value("pcart_db", "select cus_name from t_customer where cus_code = ?", "C002"));
        // The seed's add-on assignments are downloaded too; two rows are expected.
        assertEquals("2", value("pcart_db", "select count(*) from t_addon_assignment"));

        // After the sync, four seconds on the main looper are enough for the splash to start the
        // main activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenServerDoesNotAnswer() throws Exception {
        int closedPort;
        // A ServerSocket on port 0 takes a free port and closing it leaves nothing listening
        // there, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        setServer("127.0.0.1:" + closedPort, "demo", "demo");

        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // The failed sync logs SETTING FAIL, and the splash still opens the main screen after it.
        AppRun.waitFor("settings sync", () -> logged("PSync", "Job Done: SETTING FAIL"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startServer(0);
        setServer(server.getAddress(), "demo", "not-the-password");
        postInvoice("INV10002");

        Caller caller = new Caller(context);
        // "ALL" asks for every kind of sync; the Caller is passed as the Context and receives the
        // result.
        new pcartserver_sync(caller).sync_now("ALL");
        AppRun.waitFor("sync result", () -> caller.result != null);

        // With wrong credentials nothing moves either way: no invoice is uploaded, its flag stays
        // empty, and no product is downloaded.
        assertEquals("FAIL: Invalid PCartServer Username and Password", caller.result);
        assertTrue(server.rows("invoice_header").isEmpty());
        assertEquals("", value("pcart_transaction_db", "select ifnull(ivh_sync,'') from t_invoice_header where ivh_id = 1"));
        assertEquals("0", value("pcart_db", "select count(*) from t_product"));
    }

    @Test
    public void licenceServerRefusalClearsActivatedKeyButKeepsTrial() throws Exception {
        // The splash asks system_cloud_server_url (127.0.0.1:8765); the stand-in there always refuses
        server = AppRun.serverOn8765();

        db("pcart_db").execSQL("update t_setting set set_client_key = ? ;", new Object[]{"ACTIVATED-KEY-1"});
        Robolectric.buildActivity(SplashScreen.class).setup();
        AppRun.waitFor("licence check", () -> logged("PCloudRegister", "Blocked"));
        // The refusal clears an activated key to an empty one.
        AppRun.waitFor("key cleared", () -> "".equals(value("pcart_db", "select ifnull(set_client_key,'') from t_setting")));

        db("pcart_db").execSQL("update t_setting set set_client_key = 'TRIAL' ;");
        // The count of PCloudRegister logs is taken now so the second wait needs a new "Done"
        // line, not one from the first run.
        int done = ShadowLog.getLogsForTag("PCloudRegister").size();
        Robolectric.buildActivity(SplashScreen.class).setup();
        AppRun.waitFor("second licence check", () -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PCloudRegister");
            return logs.size() > done && logs.get(logs.size() - 1).msg.equals("Done");
        });
        assertEquals("TRIAL", value("pcart_db", "select set_client_key from t_setting"));
        // Both splash runs register with the server, one row each, even though only the first key
        // was cleared.
        assertEquals(2, server.rows("register").size());
    }
}
