package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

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
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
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

        File printer = new File(main.getFilesDir(), "usb_printer.bin");
        assertProductListPrinted(new String(Files.readAllBytes(printer.toPath()), "GB18030"));
    }

    @Test
    public void bluetoothPrinterNamedInSettingReceivesTheSearchedProductList() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(other).setName("Headset");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(printer).setName("BT-PRINTER");
        java.util.Set<BluetoothDevice> paired = new java.util.LinkedHashSet<BluetoothDevice>();
        paired.add(other);
        paired.add(printer);
        shadowOf(adapter).setBondedDevices(paired);

        MainActivity main = appWithProducts("STANDARD");
        f_product screen = (f_product) AppRun.openScreen(main, "Products");
        // The screen connects to the printer in the background when it opens.
        BluetoothSocket socket = null;
        for (int i = 0; i < 100 && (socket == null || !socket.isConnected()); i++) {
            Thread.sleep(20);
            socket = screen.MyPrintProductList.mmSocket;
        }
        assertNotNull(socket);
        assertEquals(printer, screen.MyPrintProductList.mmDevice);

        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    int n;
                    while ((n = sink.read(buffer)) > 0) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (java.io.IOException e) {
                    // the pipe ends with the test
                }
            }
        });
        reader.setDaemon(true);
        reader.start();

        printSearched(screen, "kopi");

        String printed = "";
        for (int i = 0; i < 100 && !printed.endsWith("\u0000\u001dV\u0001\u0000"); i++) {
            Thread.sleep(20);
            synchronized (received) {
                printed = new String(received.toByteArray(), "GB18030");
            }
        }
        assertProductListPrinted(printed);
    }
}
