/*
 * Checks the Setting screen against the t_setting row. Values saved by the button or by a scanned
 * QR code must reappear when the screen is opened again. A running number not above the existing
 * invoices, or a QR code of the wrong kind, must be refused. The About and My PCart ID screens
 * must show the device id, the second as a QR code that is decoded here with ZXing. Bluetooth
 * devices, the camera and the Android id are set through Robolectric shadows before the screen
 * that reads them is opened.
 */
package my.com.jallevo.pcartv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Settings (saved and shown again, printers from paired devices, QR scan), about and my PCart id.
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Reads one column of the first t_setting row. The column name is pasted into the query, and
     * an empty table would make getString throw.
     */
    static String setting(String column) {
        Cursor c = AppRun.db("pcart_db").rawQuery("select " + column + " from t_setting", null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void settingIsSavedAndShownAgainWithPairedPrinter() {
        MainActivity main = AppRun.openApp();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(AppRun.btDevice("00:11:22:33:44:55", "Kitchen Printer"));
        bonded.add(AppRun.btDevice("00:11:22:33:44:66", "Counter Printer"));
        // The paired devices must be in place before the screen opens so its printer list is built
        // from them. The set keeps insertion order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        Fragment screen = AppRun.openScreen(main, "Setting");
        Spinner printers = screen.getView().findViewById(R.id.set_printer);
        // Three entries: the two paired devices in order plus one more ahead of them. Index 2 is
        // therefore Counter Printer, as the saved name confirms.
        assertEquals(3, printers.getCount());
        printers.setSelection(2);
        ((EditText) screen.getView().findViewById(R.id.set_footer_remark)).setText("Thank you, come again");
        screen.getView().findViewById(R.id.btn_save_setting).performClick();
        assertEquals("Setting Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Counter Printer", setting("set_printer_name"));
        assertEquals("Thank you, come again", setting("set_footer_remark"));

        // Opening the screen again must fill the fields from the saved row.
        screen = AppRun.openScreen(main, "Setting");
        assertEquals("Thank you, come again", ((EditText) screen.getView().findViewById(R.id.set_footer_remark)).getText().toString());
        assertEquals("Counter Printer", ((Spinner) screen.getView().findViewById(R.id.set_printer)).getSelectedItem());
    }

    @Test
    public void scannedSettingsQrCodeIsApplied() throws Exception {
        MainActivity main = AppRun.openApp();
        Fragment screen = AppRun.openScreen(main, "Setting");
        screen.getView().findViewById(R.id.btn_qr_scanner).performClick();
        // Runs the main thread's pending work so the scan has its camera before mCamera is read.
        shadowOf(Looper.getMainLooper()).idle();

        Camera camera = ((f_setting) screen).mCamera;
        String qr = "{\"setting\":[{\"set_pserver_address\":\"127.0.0.1\",\"set_pserver_username\":\"branch1\",\"set_pserver_password\":\"pw1\"}]}";
        // The frame built for this text is handed to the preview callback as if the camera had
        // delivered it.
        shadowOf(camera).invokePreviewCallback(AppRun.cameraFrame(camera, qr, BarcodeFormat.QR_CODE));

        assertEquals("Setting Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", setting("set_pserver_address"));
        assertEquals("branch1", setting("set_pserver_username"));
        assertEquals("pw1", setting("set_pserver_password"));
        assertEquals("127.0.0.1", ((EditText) screen.getView().findViewById(R.id.set_pserver_address)).getText().toString());
        // A good scan also closes the scan dialog and releases the camera.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void savingRefusesRunningNoNotAboveSavedInvoicesAndScanRefusesOtherQrCode() throws Exception {
        MainActivity main = AppRun.openApp();
        // An invoice with id 40 exists, so 40 is not greater than it and the save is refused, as
        // the toast says.
        AppRun.db("pcart_transaction_db").execSQL("insert into t_invoice_header (ivh_id) values (?)", new Object[]{40});
        Fragment screen = AppRun.openScreen(main, "Setting");
        ((EditText) screen.getView().findViewById(R.id.set_next_no)).setText("40");
        ((EditText) screen.getView().findViewById(R.id.set_footer_remark)).setText("not saved");
        screen.getView().findViewById(R.id.btn_save_setting).performClick();
        assertEquals("Your next Sales Running No. must be greater than 40", ShadowToast.getTextOfLatestToast());
        // The whole save is refused, not just the running number: the footer keeps its earlier
        // value.
        assertNotEquals("not saved", setting("set_footer_remark"));

        String address = setting("set_pserver_address");
        screen.getView().findViewById(R.id.btn_qr_scanner).performClick();
        Camera camera = ((f_setting) screen).mCamera;
        // Text that is not a settings payload is rejected, and the server address stays as it was.
        shadowOf(camera).invokePreviewCallback(AppRun.cameraFrame(camera, "PCART*P*someone else", BarcodeFormat.QR_CODE));
        assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
        assertEquals(address, setting("set_pserver_address"));
    }

    @Test
    public void aboutShowsDeviceIdAndMyPcartIdShowsItInQrCode() throws Exception {
        MainActivity main = AppRun.openApp();
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Fragment about = AppRun.openScreen(main, "About");
        assertEquals("9774d56d682e549c", ((TextView) about.getView().findViewById(R.id.textView_device_id)).getText().toString());

        Fragment id = AppRun.openScreen(main, "My PCart ID");
        // The QR image's pixels go to ZXing as an RGB luminance source and are binarized and
        // decoded back to text. That text must begin with the fixed prefix and the device id set
        // above.
        Bitmap image = ((BitmapDrawable) ((ImageView) id.getView().findViewById(R.id.qr_code_imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertTrue(text, text.startsWith("PCART*P*9774d56d682e549c*P*"));
    }
}
