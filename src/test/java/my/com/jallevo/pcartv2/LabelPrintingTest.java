/*
 * Exercises the Product Label Printing screen with Bluetooth devices paired through AppRun, using
 * the label printer name stored in t_setting. The screen looks among the paired devices for that
 * name and toasts whether the printer is connected or not ready. The tests read what was printed
 * back from label_printer.bin in the app's files directory. Four cases are covered: a complete
 * barcode label print, an unpaired printer reported not ready on confirm, a nameless paired device
 * listed ahead of the printer, and the connecting dialog left closed when the printer is absent.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// Product label printing on the paired Bluetooth label printer named in the settings.
@RunWith(RobolectricTestRunner.class)
public class LabelPrintingTest {

    /**
     * Decodes the whole file as UTF-8, or returns an empty string when the file does not exist, so
     * a test that prints nothing sees "".
     */
    static String labelPrinted() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "label_printer.bin");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void labelWithBarcodeNameAndPriceReachesTheLabelPrinter() throws Exception {
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_label_printer_name = 'SLP-TX420'");
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_id, pdt_code, pdt_barcode, pdt_name, pdt_uom, pdt_price) values "
                + "(1, 'TEA01', '9556001234567', 'Green Tea', 'BTL', 3.5), (2, 'COF01', '9556007654321', 'Coffee', 'CAN', 4.2)");
        // Pairs one device whose name matches set_label_printer_name, so the screen can find and
        // connect to it.
        AppRun.pair(AppRun.btDevice("00:15:0E:00:00:01", "SLP-TX420"));

        Fragment screen = AppRun.openScreen(main, "Product Label Printing");
        // Runs the queued connection callbacks so the connected toast has been shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The printer answers the model query with its name, and the screen reports it connected.
        assertEquals("Printer(SLP-TX420) Connected", ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) screen.getView().findViewById(R.id.productList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("TEA01", ((TextView) row.findViewById(R.id.list_pdt_code)).getText().toString());
        // The stored price 3.5 is shown with two decimals.
        assertEquals("3.50", ((TextView) row.findViewById(R.id.list_pdt_price)).getText().toString());
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the label prompt opened by the row tap; it shows the product name
        // and takes the label type and quantity.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Green Tea", ((TextView) prompt.findViewById(R.id.textView_product_text)).getText().toString());
        ((Spinner) prompt.findViewById(R.id.set_label_type)).setSelection(1); // BARCODE
        ((TextView) prompt.findViewById(R.id.product_quantity)).setText("2");
        // Confirming sends the print job, which is not finished when the click returns, so the
        // loop below waits for the output.
        prompt.findViewById(R.id.button_confirm).performClick();

        String printed = "";
        // Polls up to 100 times, 50 ms apart (about five seconds), running the main looper on each
        // pass, until the output contains print(, the command that ends a label.
        for (int i = 0; i < 100 && !printed.contains("print("); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            printed = labelPrinted();
        }
        // The label is the barcode, then the barcode digits, the product name, and the price with
        // an MYR prefix, then print. The typed quantity of 2 appears as print's second argument.
        assertEquals("^PI0\r\n"
                + "draw1dBarcode(\"9556001234567\",296,35,1,2,4,50,0,0,0)\r\n"
                + "drawText(\"9556001234567\",336,120,49,1,1,0,0,false,true,67)\r\n"
                + "drawText(\"Green Tea\",358,150,49,1,1,0,0,false,true,67)\r\n"
                + "drawText(\"MYR 3.50\",364,180,49,1,1,1,0,false,true,67)\r\n"
                + "print(1,2)\r\n", printed);
    }

    @Test
    public void labelPrinterNotPairedIsReportedNotReady() throws Exception {
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_label_printer_name = 'SLP-TX420'");
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_id, pdt_code, pdt_barcode, pdt_name, pdt_price) values (1, 'TEA01', '9556001234567', 'Green Tea', 3.5)");
        // Bluetooth is switched on but nothing is paired, so the lookup by name finds no printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Fragment screen = AppRun.openScreen(main, "Product Label Printing");
        ListView list = (ListView) screen.getView().findViewById(R.id.productList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        // The missing printer is reported on confirm, and nothing reaches the printer file.
        assertEquals("Printer(SLP-TX420) not ready", ShadowToast.getTextOfLatestToast());
        assertEquals("", labelPrinted());
    }

    @Test
    public void labelPrinterPairedAfterADeviceWithoutNameIsConnected() throws Exception {
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_label_printer_name = 'SLP-TX420'");
        // A device with a null name is paired ahead of the printer; the lookup must pass over it
        // without failing and still connect to the named printer.
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:66", null), AppRun.btDevice("00:15:0E:00:00:01", "SLP-TX420"));

        AppRun.openScreen(main, "Product Label Printing");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Printer(SLP-TX420) Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void labelPrinterNotPairedLeavesNoConnectingDialog() throws Exception {
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_label_printer_name = 'SLP-TX420'");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        AppRun.openScreen(main, "Product Label Printing");
        shadowOf(Looper.getMainLooper()).idle();
        // A connecting dialog was shown; when no printer is found it must be dismissed, not left
        // on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
