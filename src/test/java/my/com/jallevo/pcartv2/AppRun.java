package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import my.com.jallevo.pcartv2.server.PcartServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Test helper: runs the app as Android would, one started activity after another.
public final class AppRun {

    private AppRun() {
    }

    // Runs the main looper (and lets background threads work) until the activity starts another one.
    public static Intent nextStarted(Activity activity, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Starts the launcher activity as the launcher intent does and follows the screens it opens.
    public static Activity launch() {
        Activity activity = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        while ((next = nextStarted(activity, 10)) != null) {
            activity = start(next);
        }
        return activity;
    }

    public static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static SQLiteDatabase db(String name) {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    // The app as a new user meets it: the splash creates the databases, the main screen sends the user to the
    // licence screen, and a trial is registered there; returns the main screen that then opens.
    public static MainActivity openApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity main = start(nextStarted(splash, 10));
        if (main.isFinishing()) {
            auth licence = start(shadowOf(main).getNextStartedActivity());
            licence.findViewById(R.id.btn_trial).performClick();
            form_register_trial trial = start(shadowOf(licence).getNextStartedActivity());
            ((EditText) trial.findViewById(R.id.reg_company_name)).setText("Test Company");
            trial.findViewById(R.id.btn_register_trial).performClick();
            main = start(shadowOf(trial).getNextStartedActivity());
        }
        return (MainActivity) main;
    }

    // Opens a screen from the main screen's menu by its title and returns it once shown.
    public static Fragment openScreen(MainActivity main, String title) {
        for (int i = 0; i < MainActivity.menu_entries.length; i++) {
            if (MainActivity.menu_entries[i][0].equals(title)) {
                main.open_screen(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new IllegalArgumentException("no menu entry " + title);
    }

    // A posted sale's header and payment rows as form_checkout writes them (doc no INV<id>, cash customer).
    public static void invoice(int id, String date, String status, double total, String payCode, double paid, double change) {
        String stamp = date + " 10:00:00 ";
        SQLiteDatabase tran = db("pcart_transaction_db");
        tran.execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_doc_title, ivh_doc_type, ivh_date, ivh_customer_code, ivh_customer_name,"
                        + " ivh_customer_address_billing, ivh_customer_address_delivery, ivh_customer_gst_no, ivh_customer_discount,"
                        + " ivh_discount_total, ivh_total_before_gst, ivh_gst_amount, ivh_total_amount, ivh_rounding_amount, ivh_total_amount_rounded,"
                        + " ivh_payment_amount, ivh_change_amount, ivh_latitude, ivh_longitude, ivh_sync, ivh_operation_mode, ivh_partial_paid,"
                        + " ivh_amount_paid, ivh_status, created_date, modified_date)"
                        + " values (?, ?, 'INVOICE', 'INV', ?, 'CASH', 'Cash Customer', '', '', '', '0', '0', ?, '0', ?, '0', ?, ?, ?, '0', '0', '', 'POS', 'NO', ?, ?, ?, ?)",
                new Object[]{id, "INV" + id, date, total, total, total, paid, change, paid, status, stamp, stamp});
        tran.execSQL("insert into t_invoice_payment (ivp_doc_no, ivp_ivh_id, ivp_sync, ivp_payment_code, ivp_payment_name, ivp_reference_no, ivp_approval_no,"
                + " ivp_amount, ivp_change) values (?, ?, '', ?, ?, '', '', ?, ?)", new Object[]{"INV" + id, id, payCode, payCode, paid, change});
    }

    // Runs the main looper until the condition holds; fails after 30 s.
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // The server stand-in on 127.0.0.1:8765 (the system_*_url strings); waits while another test holds the port.
    public static PcartServerStandIn serverOn8765() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return new PcartServerStandIn().start(8765);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    // A Bluetooth device at the address, showing the name (the adapter hands the same one out for the address).
    public static BluetoothDevice btDevice(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    // Bluetooth on, with just these devices paired, in this order.
    public static void pair(BluetoothDevice... devices) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(devices)));
    }

    // The socket a printer connects in the background, once connected (or what it is after 2 s).
    public static BluetoothSocket connected(Supplier<BluetoothSocket> printerSocket) throws InterruptedException {
        BluetoothSocket socket = null;
        for (int i = 0; i < 100 && (socket == null || !socket.isConnected()); i++) {
            Thread.sleep(20);
            socket = printerSocket.get();
        }
        return socket;
    }

    // Everything written to the socket, read on a daemon thread as it comes.
    public static ByteArrayOutputStream readSocket(BluetoothSocket socket) {
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // the pipe ends with the test
            }
        });
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    private static String text(ByteArrayOutputStream received) throws IOException {
        synchronized (received) {
            return received.toString("GB18030");
        }
    }

    // What the socket received, once it ends with the paper cut (at most 4 s).
    public static String waitForCut(ByteArrayOutputStream received) throws Exception {
        String printed = "";
        for (int i = 0; i < 200 && !printed.endsWith("\u0000\u001dV\u0001\u0000"); i++) {
            Thread.sleep(20);
            printed = text(received);
        }
        return printed;
    }

    // What the printer received over the socket the screen opens in the background, once it holds the text
    // (at most 20 s, the main looper running meanwhile).
    public static String printed(Supplier<BluetoothSocket> socket, String until) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && socket.get() == null) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ByteArrayOutputStream received = readSocket(socket.get());
        while (System.currentTimeMillis() < end && !text(received).contains(until)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return text(received);
    }

    // What the built-in printer stand-ins wrote to usb_printer.bin so far ("" before the first print).
    public static String usbPrinted() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usb_printer.bin");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "GB18030") : "";
    }

    // A greyscale (Y800) camera frame of the camera's preview size showing the text as a code of the format.
    public static byte[] cameraFrame(Camera camera, String text, BarcodeFormat format) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
        byte[] frame = new byte[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }
}
