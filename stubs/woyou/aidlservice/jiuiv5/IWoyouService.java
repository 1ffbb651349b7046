// Stand-in for the printer service interface (bound service) of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package woyou.aidlservice.jiuiv5;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The device's printer service, as called to open the cash drawer. */
public interface IWoyouService extends IInterface {

    void openDrawer(ICallback callback) throws RemoteException;

    /**
     * The service side. This stand-in is a plain in-process service: each command it runs is
     * appended as one line to printer_service.txt in the app's files folder, and the callback is
     * told the result. Bind it (e.g. return a new Stub() from a Service's onBind) and callers reach
     * it through asInterface.
     */
    class Stub extends Binder implements IWoyouService {

        public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        public static final String COMMAND_FILE = "printer_service.txt";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) return (IWoyouService) local;
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void openDrawer(ICallback callback) throws RemoteException {
            boolean ok = record("openDrawer");
            if (callback != null) callback.onRunResult(ok, ok ? 0 : -1, ok ? "" : "cannot record command");
        }

        private static boolean record(String command) {
            Application app = ActivityThread.currentApplication();
            if (app == null) return false;
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), COMMAND_FILE), true)) {
                out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
