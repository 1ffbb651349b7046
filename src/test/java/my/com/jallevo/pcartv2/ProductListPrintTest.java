package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// f_product's print button prints the list as filtered by the search, on the printer t_setting names.
@RunWith(RobolectricTestRunner.class)
public class ProductListPrintTest {

    static MainActivity appWithProducts(String deviceType) {
        MainActivity main = AppRun.openApp();
        AppRun.db("pcart_db").execSQL("update t_setting set set_device_type = ?, set_printer_name = 'BT-PRINTER', "
                + "set_company_address = 'Jalan Satu', set_printer_size = '58MM', set_paper_cutting = 'YES'", new Object[]{deviceType});
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_code, pdt_name, pdt_price) values ('K01', 'Kopi O', 2.5), ('T01', 'Teh Tarik', 3)");
        return main;
    }

    // Searches the product list for a word, then presses Print and confirms the dialog.
    static void printSearched(f_product screen, String word) {
        ((SearchView) screen.getView().findViewById(R.id.productSearch)).setQuery(word, true);
        screen.getView().findViewById(R.id.btn_product_print).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Print all 1 Product item(s)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void assertProductListPrinted(String printed) {
        assertTrue(printed, printed.contains("Test Company"));
        assertTrue(printed, printed.contains("Jalan Satu\n"));
        assertTrue(printed, printed.contains("Product List"));
        assertTrue(printed, printed.contains("K01      Kopi O             2.50\n"));
        assertFalse(printed, printed.contains("Teh Tarik"));
        assertTrue(printed, printed.contains("Printed on: "));
        assertTrue(printed, printed.endsWith("\u0000\u001dV\u0001\u0000"));
    }

    @Test
    public void builtInPrinterReceivesTheSearchedProductList() throws Exception {
        MainActivity main = appWithProducts("DORVINIX");
        f_product screen = (f_product) AppRun.openScreen(main, "Products");
        printSearched(screen, "kopi");

        assertProductListPrinted(AppRun.usbPrinted());
    }

    @Test
    public void bluetoothPrinterNamedInSettingReceivesTheSearchedProductList() throws Exception {
        BluetoothDevice other = AppRun.btDevice("00:11:22:33:44:01", "Headset");
        BluetoothDevice printer = AppRun.btDevice("00:11:22:33:44:02", "BT-PRINTER");
        AppRun.pair(other, printer);

        MainActivity main = appWithProducts("STANDARD");
        f_product screen = (f_product) AppRun.openScreen(main, "Products");
        // The screen connects to the printer in the background when it opens.
        BluetoothSocket socket = AppRun.connected(() -> screen.MyPrintProductList.mmSocket);
        assertNotNull(socket);
        assertEquals(printer, screen.MyPrintProductList.mmDevice);

        ByteArrayOutputStream received = AppRun.readSocket(socket);

        printSearched(screen, "kopi");

        String printed = AppRun.waitForCut(received);
        assertProductListPrinted(printed);
    }
}
