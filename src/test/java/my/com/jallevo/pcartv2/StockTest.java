/*
 * Robolectric tests that drive the stock screens from the main menu against the app's SQLite
 * tables. Each test seeds products through appWithProducts, then acts on the screens and checks
 * the result. Counting a product changes its stored balance and adds a stock transaction row.
 * Printing sends a slip to a Bluetooth socket or to the built-in printer, and pulling down the
 * balance list starts a server sync. Most helpers follow one path: open a screen with
 * AppRun.openScreen, idle the main looper so its page is attached, take the page's ListView, then
 * find a row by the product code it shows.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Collectors;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Stock count, stock transactions and stock balance, through the main screen's menu.
@RunWith(RobolectricTestRunner.class)
public class StockTest {

    /**
     * Runs everything queued on the main looper, so fragment transactions, dialogs and posted work
     * finish before a test reads views; shownList and click call it after acting.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Two tracked products in category DRK; a third, untracked one stays off every stock list.
    static MainActivity appWithProducts() {
        // The app is opened first and the rows are written afterwards through AppRun.db, straight
        // into pcart_db.
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("insert into t_category (cat_code, cat_name, cat_sorting) values ('DRK', 'Drinks', '1')");
        // All three rows have pdt_decimal_quantity '0', so a count must be a whole number; the
        // second test relies on this. The balances 10 and 5 are the values the tests later expect
        // to see on screen and on the printed slip.
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_id, pdt_code, pdt_barcode, pdt_category_code, pdt_name, pdt_uom, pdt_price, pdt_balance, pdt_decimal_quantity, pdt_inventory_tracking) values "
                + "(1, 'TEA01', '955001', 'DRK', 'Green Tea', 'BTL', 3.5, 10, '0', 'YES'), "
                + "(2, 'COF01', '955002', 'DRK', 'Coffee', 'CAN', 4.2, 5, '0', 'YES'), "
                + "(3, 'BAG01', '955003', 'DRK', 'Bag', 'PCS', 0.2, 0, '0', 'NO')");
        return main;
    }

    // The list of the page shown in a tabbed stock screen.
    static ListView shownList(Fragment screen) {
        // Idling first lets the tabbed screen attach its page fragment, so get(0) below finds it.
        idle();
        // Only child fragment 0 is read, so the page wanted must be the first one the screen adds.
        Fragment page = screen.getChildFragmentManager().getFragments().get(0);
        return (ListView) page.getView().findViewById(R.id.productList);
    }

    /**
     * Builds each row afresh from the adapter (no recycled view) and compares the shown product
     * code exactly. If no row matches, an AssertionError naming the code fails the test.
     */
    static View row(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.list_pdt_code)).getText().toString().equals(code)) {
                return row;
            }
        }
        throw new AssertionError("no row " + code);
    }

    /**
     * Opens Stock Balance anew on each call, so the text reflects the database at that moment,
     * exactly as displayed ("10", not "10.0").
     */
    static String balanceShown(MainActivity main, String code) {
        ListView list = shownList(AppRun.openScreen(main, "Stock Balance"));
        return ((TextView) row(list, code).findViewById(R.id.list_pdt_balance)).getText().toString();
    }

    /**
     * Uses the same search as row, but passes position i as both position and id to the list's
     * click listener. It then idles so the dialog or activity start that the listener causes is in
     * place before the caller looks.
     */
    static void click(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.list_pdt_code)).getText().toString().equals(code)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + code);
    }

    /**
     * Parsing to double lets "3" and "3.0" both match 3 with a delta of 0.
     */
    static double number(View row, int id) {
        return Double.parseDouble(((TextView) row.findViewById(id)).getText().toString());
    }

    /**
     * A count of 7 against a balance of 10 must lower the shown balance and leave exactly one
     * stock transaction explaining the change.
     */
    @Test
    public void countAndStockTransactionChangeTheBalanceShown() {
        MainActivity main = appWithProducts();
        assertEquals("10", balanceShown(main, "TEA01"));

        // Count: Green Tea counted as 7.
        ListView counted = shownList(AppRun.openScreen(main, "Stock Count"));
        assertEquals(2, counted.getAdapter().getCount());
        click(counted, "TEA01");
        // The count prompt is the latest dialog, prefilled with the product's current balance.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("10", ((EditText) prompt.findViewById(R.id.product_quantity)).getText().toString());
        ((EditText) prompt.findViewById(R.id.product_quantity)).setText("7");
        prompt.findViewById(R.id.button_confirm).performClick();
        // Idling after confirm lets the save and any posted refresh finish before the balance
        // screen is reopened.
        idle();
        assertEquals("7", balanceShown(main, "TEA01"));

        // The stock transactions of Green Tea show the count as a loss of 3, from 10 to 7.
        ListView products = shownList(AppRun.openScreen(main, "Stock Transaction"));
        assertEquals("7", ((TextView) row(products, "TEA01").findViewById(R.id.list_pdt_balance)).getText().toString());
        click(products, "TEA01");
        // The click starts stock_transaction_detail through an Intent; getNextStartedActivity
        // takes the intent Robolectric recorded, and AppRun.start builds the activity from it.
        Intent opened = shadowOf(main).getNextStartedActivity();
        stock_transaction_detail detail = AppRun.start(opened);
        assertEquals("Green Tea", ((TextView) detail.findViewById(R.id.txt_product_name)).getText().toString());
        ListView items = (ListView) detail.findViewById(R.id.itemList);
        assertEquals(1, items.getAdapter().getCount());
        View item = items.getAdapter().getView(0, null, items);
        assertEquals("Stock Count", ((TextView) item.findViewById(R.id.list_desc)).getText().toString());
        // Worked example: balance before 10, counted 7, so plus 0, minus 10 - 7 = 3, balance after
        // 7.
        assertEquals(10, number(item, R.id.list_balance_before), 0);
        assertEquals(0, number(item, R.id.list_plus), 0);
        assertEquals(3, number(item, R.id.list_minus), 0);
        assertEquals(7, number(item, R.id.list_balance_after), 0);
    }

    /**
     * A decimal count is refused for a whole-number product, and a count equal to the current
     * balance writes no stock transaction.
     */
    @Test
    public void countKeepsToTheProductsDecimalsAndAnUnchangedCountRecordsNothing() {
        MainActivity main = appWithProducts();
        ListView counted = shownList(AppRun.openScreen(main, "Stock Count"));
        click(counted, "COF01");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText quantity = (EditText) prompt.findViewById(R.id.product_quantity);
        quantity.setText("4.5");
        prompt.findViewById(R.id.button_confirm).performClick();
        // 4.5 is refused because pdt_decimal_quantity is '0'; the toast appears and the dialog
        // stays open for correction.
        assertEquals("Quantity cannot have decimal number", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());

        // 5 equals Coffee's balance of 5, so the count closes the dialog without changing
        // anything.
        quantity.setText("5");
        prompt.findViewById(R.id.button_confirm).performClick();
        idle();
        assertTrue(!prompt.isShowing());
        assertEquals("5", balanceShown(main, "COF01"));
        // Stock transactions live in pcart_transaction_db, not pcart_db; a count of 0 shows
        // nothing was logged for the unchanged count.
        Cursor rows = AppRun.db("pcart_transaction_db").rawQuery("select count(*) from t_stock_transaction", null);
        assertTrue(rows.moveToFirst());
        assertEquals(0, rows.getInt(0));
    }

    @Test
    public void balanceOnBluetoothAndStockTransactionOnBuiltInPrinter() throws Exception {
        MainActivity main = appWithProducts();
        // A Bluetooth receipt printer (device type STANDARD) paired under the name the settings give.
        AppRun.db("pcart_db").execSQL("update t_setting set set_device_type = 'STANDARD', set_printer_name = 'BT-58', set_company_name = 'Kedai Ali'");
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:55", "BT-58"));

        // The cast gives access to MyPrintStockBalance, whose socket and output stream the test
        // reads.
        f_balance_display balance = (f_balance_display) AppRun.openScreen(main, "Stock Balance");
        shownList(balance);
        // The screen connects to the printer in the background as it opens.
        for (int i = 0; i < 100 && balance.MyPrintStockBalance.mmOutputStream == null; i++) {
            Thread.sleep(20);
        }
        balance.getView().findViewById(R.id.btn_print).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The count in the message is 2 because only the tracked products are counted.
        assertEquals("Print all 2 Product(s)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The shadow socket keeps everything written to its output stream; available() sizes one
        // read that takes the whole slip.
        InputStream sink = shadowOf(balance.MyPrintStockBalance.mmSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        // The slip's bytes are decoded as GB18030, the encoding the assertions below expect.
        String slip = new String(bytes, Charset.forName("GB18030"));
        assertTrue(slip, slip.contains("Kedai Ali") && slip.contains("Stock Balance") && slip.contains("All Category"));
        // The name is padded to 27 columns and the balance is right-aligned after it, so 10 and 5
        // end in the same column.
        assertTrue(slip, slip.contains(print_stock_balance.padRight_Chinese("Green Tea", 27) + "             10\n"));
        assertTrue(slip, slip.contains(print_stock_balance.padRight_Chinese("Coffee", 27) + "              5\n"));
        assertTrue(slip, !slip.contains("Bag"));

        // The built-in printer of an all-in-one device (DORVINIX) prints Coffee's stock out by a sale: 2 cans, from 5 to 3.
        AppRun.db("pcart_db").execSQL("update t_setting set set_device_type = 'DORVINIX'");
        // The balance and the sale's ledger row are written by hand and agree: 5 - 2 = 3.
        AppRun.db("pcart_db").execSQL("update t_product set pdt_balance = '3.0' where pdt_code = 'COF01'");
        // tra_date takes today's date in the same yyyy-MM-dd form, so the row belongs to the
        // current day.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        AppRun.db("pcart_transaction_db").execSQL("insert into t_stock_transaction (tra_date, tra_description, tra_product_id, tra_product_code, "
                + "tra_balance_before, tra_quantity_plus, tra_quantity_minus, tra_balance_after, tra_status, created_date) values "
                + "(?, 'Sales: INV10000', '2', 'COF01', '5.0', '0.0', '2.0', '3.0', 'POSTED', ?)", new Object[] {today, today + " 10:00:00 "});
        ListView products = shownList(AppRun.openScreen(main, "Stock Transaction"));
        click(products, "COF01");
        stock_transaction_detail detail = AppRun.start(shadowOf(main).getNextStartedActivity());
        detail.findViewById(R.id.btn_transaction_print).performClick();
        slip = AppRun.usbPrinted();
        assertTrue(slip, slip.contains("Stock Transaction") && slip.contains(": Coffee"));
        // Cuts from the first occurrence of today's date to the end of that line and splits on
        // runs of spaces. The four fields are the date, plus 0, minus 2 and balance after 3;
        // balance before is not on this line.
        String[] line = slip.substring(slip.indexOf(today)).split("\n")[0].trim().split(" +");
        assertEquals(4, line.length);
        assertEquals(0, Double.parseDouble(line[1]), 0);
        assertEquals(2, Double.parseDouble(line[2]), 0);
        assertEquals(3, Double.parseDouble(line[3]), 0);
    }

    /**
     * A pull-down on the balance list runs a sync with the server and brings its seeded product
     * into pcart_db.
     */
    @Test
    public void pullingDownTheBalanceListDownloadsSettingsFromThePcartServer() throws Exception {
        MainActivity main = appWithProducts();
        PcartServerStandIn server = new PcartServerStandIn().start(0);
        try {
            server.loadSeed(Paths.get("stubs/server-seed.txt"));
            // The server's address and credentials go into the pserver settings the sync reads.
            AppRun.db("pcart_db").execSQL("update t_setting set set_pserver_address = ?, set_pserver_username = 'demo', set_pserver_password = 'demo'",
                    new Object[] {server.getAddress()});
            Fragment balance = AppRun.openScreen(main, "Stock Balance");
            View page = shownList(balance).getRootView().findViewById(R.id.product_swipe_refresh_layout);
            // Remembers how many PSync log entries already exist, so the wait below looks only at
            // entries from this sync.
            int synced = ShadowLog.getLogsForTag("PSync").size();
            long now = SystemClock.uptimeMillis();
            // A synthetic drag: down at y 10, moves every 30 px to y 900, up at y 900, with event
            // times rising along the way. It is long enough to pass the refresh trigger distance.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 30; y <= 900; y += 30) {
                page.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
            // Robolectric draws no frames, so the spinner's animation is ended as a frame would end it.
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
                View child = ((ViewGroup) page).getChildAt(i);
                if (child.getAnimation() != null) {
                    animationEnd.invoke(child);
                }
            }
            // The log is read once per check, as the sync's thread keeps adding to it.
            for (int i = 0; i < 300 && !ShadowLog.getLogsForTag("PSync").stream().skip(synced).collect(Collectors.toList()).toString().contains("Job Done: SETTING"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // P001 comes only from the server seed, so finding it proves the download reached
            // pcart_db.
            Cursor product = AppRun.db("pcart_db").rawQuery("select pdt_name from t_product where pdt_code = 'P001'", null);
            assertTrue(product.moveToFirst());
            assertEquals("Teh tarik", product.getString(0));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
