/*
 * Robolectric tests that write sales, add-ons, a return and a collection straight into
 * pcart_transaction_db, open each report screen through AppRun, and check both the table rows on
 * screen and the text sent to a printer or the mail server. appWithSales seeds the data and sets
 * the device type: "DORVINIX" tests read what the built-in USB printer received, and "STANDARD"
 * tests read it from a paired Bluetooth device named as the setting's printer. Printing and
 * mailing run in the background, so each test polls until a marker text appears before asserting.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Reports over the month so far: product, staff, month summary, a day's summary, and the e-mailed report.
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Computed once per class load; the tests derive the default period start by keeping the first
     * eight characters (year, month and both dashes) and appending "01".
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Every seeded row goes to the transaction database, with the values bound as parameters
     * rather than spliced into the SQL.
     */
    static void sql(String sql, Object... args) {
        AppRun.db("pcart_transaction_db").execSQL(sql, args);
    }

    // An invoice line (its amount includes its add-ons, as the cart sums them) with the add-on rows written after it.
    static void item(int headerId, String product, String qty, double amount, String salesperson, String addon, String addonQty, double addonAmount) {
        // Price, total before GST and total amount all receive the same amount, and the line
        // itself is always POSTED, so leaving invoice 3 out of the reports rests on its header's
        // REJECTED status alone.
        sql("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_id, ivi_product_code, ivi_product_barcode, ivi_product_name,"
                        + " ivi_serial_no, ivi_remark, ivi_color, ivi_size, ivi_pattern, ivi_price, ivi_cost, ivi_quantity, ivi_uom,"
                        + " ivi_discount_percentage, ivi_discount_value, ivi_discount_total, ivi_total_before_gst, ivi_gst_mode, ivi_gst_code,"
                        + " ivi_gst_percentage, ivi_gst_amount, ivi_total_amount, ivi_salesperson, ivi_sync, ivi_status, created_date, modified_date)"
                        + " values (?, ?, '1', 'P1', '', ?, '', '', '', '', '', ?, '1', ?, 'PCS', '0', '0', '0', ?, 'INCLUSIVE', 'SR', '0', '0', ?, ?, '', 'POSTED', ?, ?)",
                headerId, "INV" + headerId, product, String.valueOf(amount), qty, String.valueOf(amount), String.valueOf(amount), salesperson, TODAY, TODAY);
        // The new line's id is taken as the largest ivi_id, which holds because rows are inserted
        // one at a time; the add-on row and the add-on total both need it.
        long itemId = AppRun.db("pcart_transaction_db").compileStatement("select max(ivi_id) from t_invoice_item").simpleQueryForLong();
        // A null add-on name means the line has no add-on row at all.
        if (addon != null) {
            sql("insert into t_invoice_item_addon (ivd_header_id, ivd_doc_no, ivd_ivi_id, ivd_addon_id, ivd_addon_code, ivd_addon_name, ivd_price,"
                            + " ivd_cost, ivd_quantity, ivd_uom, ivd_total_amount, ivd_sync, created_date, modified_date)"
                            + " values (?, ?, ?, '1', 'A1', ?, '0.5', '0', ?, 'PCS', ?, '', ?, ?)",
                    headerId, "INV" + headerId, itemId, addon, addonQty, String.valueOf(addonAmount), TODAY, TODAY);
        }
        // Runs for every line, so a line without an add-on gets "0.0"; a 1.00 add-on is stored as
        // "1.0" through the float conversion.
        sql("update t_invoice_item set ivi_total_addon = ? where ivi_id = ?", String.valueOf((float) addonAmount), itemId);
    }

    /**
     * One amount fills the total, rounded total and payment columns, and the return date also
     * serves as the created and modified date.
     */
    static void returned(int id, String date, double total) {
        sql("insert into t_return_header (rth_id, rth_doc_no, rth_date, rth_customer_code, rth_customer_name, rth_discount_total,"
                        + " rth_total_before_gst, rth_gst_amount, rth_total_amount, rth_rounding_amount, rth_total_amount_rounded, rth_payment_amount,"
                        + " rth_change_amount, rth_status, rth_sync, created_date, modified_date)"
                        + " values (?, ?, ?, 'CASH', 'Cash Customer', 0, ?, 0, ?, 0, ?, ?, 0, 'POSTED', '', ?, ?)",
                id, "CN" + id, date, total, total, total, total, date, date);
    }

    // This month: two posted sales (one with an add-on), a rejected one, a sale last year, a return and a collection.
    static MainActivity appWithSales(String deviceType) {
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_device_type = ?, set_printer_name = 'BT-PRINTER', set_gst = 'NO',"
                + " set_email = 'owner@example.com', set_cloud_username = 'shop', set_cloud_password = 'secret'", new Object[]{deviceType});
        // Invoice 1 totals 10.50, the sum of its two lines below (6.00 + 4.50).
        AppRun.invoice(1, TODAY, "POSTED", 10.50, "CASH", 20.00, 9.50);
        item(1, "Kopi O", "2", 6.00, "ALI", "Extra Shot", "2", 1.00);
        item(1, "Nasi Lemak", "1", 4.50, "ABU", null, null, 0);
        AppRun.invoice(2, TODAY, "POSTED", 2.50, "CARD", 2.50, 0);
        item(2, "Kopi O", "1", 2.50, "ALI", null, null, 0);
        // Rejected, with five Extra Shots, so every expected total below must leave it out.
        AppRun.invoice(3, TODAY, "REJECTED", 7.00, "CASH", 7.00, 0);
        item(3, "Kopi O", "5", 7.00, "ALI", "Extra Shot", "5", 2.50);
        // Outside the default month-so-far period; the staff test widens the period back to
        // include it.
        AppRun.invoice(4, "2000-01-03", "POSTED", 9.99, "CASH", 9.99, 0);
        item(4, "Teh Tarik", "1", 9.99, "ABU", null, null, 0);
        // A 2.50 return on the same day, netted against sales only by the month summary.
        returned(1, TODAY, 2.50);
        // A 15.00 cash collection, shown apart from sales in the month summary.
        sql("insert into t_collection_header (coh_id, coh_doc_no, coh_date, coh_customer_code, coh_customer_name, coh_total_amount,"
                + " coh_rounding_amount, coh_total_amount_rounded, coh_payment_mode, coh_status, coh_sync, created_date, modified_date)"
                + " values (1, 'COL1', ?, 'C001', 'Ali Trading', 15, 0, 15, 'CASH', 'POSTED', '', ?, ?)", TODAY, TODAY, TODAY);
        return main;
    }

    // The rows of a report table, each as its cells' texts joined by "|".
    static List<String> rows(Fragment screen, int tableId) {
        // Each row is read as a ViewGroup whose cells are ViewGroups wrapping a TextView as their
        // first child; a different layout would fail the casts. The header row comes back first.
        TableLayout table = screen.getView().findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.getChildCount(); i++) {
                line.append(i > 0 ? "|" : "").append(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    // What the built-in USB printer stand-in has received once the background print wrote the text.
    static String usbPrinted(String until) throws Exception {
        String printed = "";
        // Up to 500 polls of 20 ms, about ten seconds; if the marker never arrives the partial
        // text is returned so the caller's assertion shows it.
        for (int i = 0; i < 500 && !printed.contains(until); i++) {
            Thread.sleep(20);
            printed = AppRun.usbPrinted();
        }
        return printed;
    }

    @Test
    public void productReportSumsPostedItemsAndAddonsOfThePeriodAndPrintsOnBuiltInPrinter() throws Exception {
        MainActivity main = appWithSales("DORVINIX");
        f_report_product screen = (f_report_product) AppRun.openScreen(main, "Product Report");

        // With no date chosen, the period runs from the first of the current month to today.
        assertEquals(TODAY.substring(0, 8) + "01", text(screen, R.id.txt_selected_date_start));
        assertEquals(TODAY, text(screen, R.id.txt_selected_date_end));
        // Kopi O: 2 + 1 cups, 6.00 less its 1.00 add-on, plus 2.50; the rejected sale and last year's are left out
        assertEquals(java.util.Arrays.asList("Product|Quantity|Amount", "Kopi O|3|7.50", "Nasi Lemak|1|4.50", "Total|4|12.00"),
                rows(screen, R.id.report_table));
        // Only invoice 1's two Extra Shots count; invoice 3's five are rejected.
        assertEquals(java.util.Arrays.asList("Addon|Quantity|Amount", "Extra Shot|2|1.00", "Total|2|1.00"),
                rows(screen, R.id.report_table2));

        screen.getView().findViewById(R.id.btn_print).performClick();
        // Polls for the add-on name, so the text includes the add-on part before the assertions
        // run.
        String printed = usbPrinted("Extra Shot");
        assertTrue(printed, printed.contains("Date From      : " + TODAY.substring(0, 8) + "01"));
        assertTrue(printed, printed.contains(String.format("%-28s%10s%10s", "Kopi O", "3", "7.50")));
        assertTrue(printed, printed.contains(String.format("%-28s%10s%10s", "Total", "4", "12.00")));
        assertFalse(printed, printed.contains("Teh Tarik"));
    }

    @Test
    public void staffReportSumsSalesPerSalespersonAndPrintsOnBluetoothPrinter() throws Exception {
        // The device's name matches set_printer_name, which is how the screen picks the printer to
        // connect to.
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:55", "BT-PRINTER"));
        MainActivity main = appWithSales("STANDARD");
        final f_report_staff screen = (f_report_staff) AppRun.openScreen(main, "Staff Report");

        // ALI: 6.00 (with its add-on) + 2.50
        assertEquals(java.util.Arrays.asList("Staff|Quantity|Amount", "ALI|3|8.50", "ABU|1|4.50", "Total|4|13.00"),
                rows(screen, R.id.report_table));

        // the period starts earlier: last year's sale of ABU counts too
        screen.getView().findViewById(R.id.btn_choose_date_start).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based in DatePicker, so 0 is January.
        picker.updateDate(2000, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date listener run and rebuild the table before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("2000-01-01", text(screen, R.id.txt_selected_date_start));
        // ABU gains last year's 9.99 (4.50 + 9.99 = 14.49) and the total becomes 13.00 + 9.99 =
        // 22.99; ABU now leads, as in both expectations the larger amount comes first.
        assertEquals(java.util.Arrays.asList("Staff|Quantity|Amount", "ABU|2|14.49", "ALI|3|8.50", "Total|5|22.99"),
                rows(screen, R.id.report_table));

        screen.getView().findViewById(R.id.btn_print).performClick();
        // Waits on the Bluetooth socket of the screen's print helper until "Printed on" has
        // arrived.
        String printed = AppRun.printed(() -> screen.MyPrintReport.mmSocket, "Printed on");
        assertTrue(printed, printed.contains("Date From      : 2000-01-01"));
        assertTrue(printed, printed.contains(String.format("%-22s%10s%10s", "ABU", "2", "14.49")));
        assertTrue(printed, printed.contains(String.format("%-22s%10s%10s", "ALI", "3", "8.50")));
        assertTrue(printed, printed.contains(String.format("%-22s%10s%10s", "Total", "5", "22.99")));
    }

    @Test
    public void monthSummaryNetsReturnsAndListsDaysThenPrintsOnBuiltInPrinter() throws Exception {
        MainActivity main = appWithSales("DORVINIX");
        f_summary_month screen = (f_summary_month) AppRun.openScreen(main, "Month Summary");

        // 10.50 + 2.50 from the two posted sales of this month; the rejected sale and last year's
        // are excluded.
        assertEquals("13.00", text(screen, R.id.total_rounded));
        assertEquals("(CARD) 2.50\n(CASH) 10.50\n", text(screen, R.id.total_by_payment_mode));
        assertEquals("2.50", text(screen, R.id.total_rounded_return));
        // Net is 13.00 less the 2.50 return.
        assertEquals("10.50", text(screen, R.id.total_rounded_nett));
        assertEquals("10.50", text(screen, R.id.txt_total_amount));
        // The collection is reported by its own payment mode and does not enter the sales totals.
        assertEquals("(CASH) 15.00\n", text(screen, R.id.total_collection_by_payment_mode));
        assertEquals(java.util.Arrays.asList("Date|Transaction|Amount", TODAY + "|2|13.00", "Total|2|13.00"),
                rows(screen, R.id.report_table));

        screen.getView().findViewById(R.id.btn_print).performClick();
        String printed = usbPrinted("Printed on");
        assertTrue(printed, printed.contains(String.format("%-22s%26s", "Total (Rounded)", "13.00")));
        assertTrue(printed, printed.contains(String.format("%-22s%26s", "CASH", "10.50")));
        assertTrue(printed, printed.contains(String.format("%-28s%10s%10s", TODAY, "2", "13.00")));
        assertTrue(printed, printed.contains(String.format("%-28s%10s%10s", "Total", "2", "13.00")));
    }

    @Test
    public void dayRowOfMonthSummaryPrintsThatDaysSummaryOnBluetoothPrinter() throws Exception {
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:55", "BT-PRINTER"));
        MainActivity main = appWithSales("STANDARD");
        final f_summary_month screen = (f_summary_month) AppRun.openScreen(main, "Month Summary");

        TableLayout days = screen.getView().findViewById(R.id.report_table);
        // Child 0 is the header, so child 1 is today's row.
        days.getChildAt(1).performClick();
        // The summary print helper exists only after the row is clicked, so the supplier returns
        // null until then instead of failing.
        String printed = AppRun.printed(() -> screen.MyPrintSummary == null ? null : screen.MyPrintSummary.mmSocket, "Printed on");
        assertTrue(printed, printed.contains("Daily Sales Summary Report"));
        assertTrue(printed, printed.contains(TODAY));
        assertTrue(printed, printed.contains("13.00"));
        assertTrue(printed, printed.contains("10.50"));
        // Last year's 9.99 must not appear in a single day's summary.
        assertFalse(printed, printed.contains("9.99"));
    }

    @Test
    public void emailedProductReportReachesTheMailServer() throws Exception {
        PcartServerStandIn server = AppRun.serverOn8765();
        try {
            server.addRow("user", "username", "shop", "password", "secret");
            MainActivity main = appWithSales("DORVINIX");
            f_report_product screen = (f_report_product) AppRun.openScreen(main, "Product Report");
            screen.getView().findViewById(R.id.btn_email).performClick();
            // Idles the main looper and sleeps between checks so the background send can post its
            // toast; the loop stops early once the success toast shows.
            for (int i = 0; i < 500 && !"Email sent to owner@example.com".equals(ShadowToast.getTextOfLatestToast()); i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals("Email sent to owner@example.com", ShadowToast.getTextOfLatestToast());
            List<Map<String, String>> mails = server.mails();
            assertEquals(1, mails.size());
            assertEquals("owner@example.com", mails.get(0).get("to"));
            // The subject carries the default period, from the first of the month to today.
            assertEquals("PCart: Product Analysis Report (" + TODAY.substring(0, 8) + "01 to " + TODAY + ")", mails.get(0).get("title"));
            String content = mails.get(0).get("content");
            assertTrue(content, content.contains("<tr><td>Kopi O</td><td>3</td><td>7.50</td></tr>"));
            assertTrue(content, content.contains("<tr><td>Extra Shot</td><td>2</td><td>1.00</td></tr>"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server holding its port
            // for later tests.
            server.stop();
        }
    }
}
