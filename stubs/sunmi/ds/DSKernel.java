// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

/**
 * The link to the second screen. The stand-in's second screen is a file: the data of every packet
 * sent is appended, one line per packet, to vice_screen.txt in the app's files folder, and the
 * packet's callback is told of the outcome.
 */
public class DSKernel {

    public static final String SCREEN_FILE = "vice_screen.txt";

    /** Package name of the receiving app on the second screen. */
    private static final String DSD_PACKAGE_NAME = "sunmi.ds.display";

    private Context mContext;
    private IConnectionCallback mConnCallback;
    private long mNextPacketId = 1;

    private DSKernel() {
    }

    public static DSKernel newInstance() {
        return new DSKernel();
    }

    public static String getDSDPackageName() {
        return DSD_PACKAGE_NAME;
    }

    /** Binds the link; the stand-in's screen is in-process, so it is connected at once. */
    public void init(Context context, IConnectionCallback connCallback) {
        mContext = context;
        mConnCallback = connCallback;
        if (mConnCallback != null) mConnCallback.onConnected(IConnectionCallback.ConnState.CONNECTED);
    }

    /** The stand-in's second screen sends nothing back, so the callback is never called. */
    public void addReceiveCallback(IReceiveCallback callback) {
    }

    public void sendData(DataPacket packet) {
        ISendCallback callback = packet.getCallback();
        long packetId = mNextPacketId++;
        if (mContext == null) {
            if (callback != null) callback.onSendFail(-1, "not initialised");
            return;
        }
        if (!DSD_PACKAGE_NAME.equals(packet.getRecPackName())) {
            if (callback != null) callback.onSendFail(-2, "no receiver " + packet.getRecPackName());
            return;
        }
        String data = packet.getData() == null ? "" : packet.getData();
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), SCREEN_FILE), true)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
        } catch (IOException e) {
            if (callback != null) callback.onSendFail(-1, String.valueOf(e.getMessage()));
            return;
        }
        if (callback != null) callback.onSendSuccess(packetId);
    }
}
