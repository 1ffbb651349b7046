// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds.callback;

/** Told how sending one packet went. */
public interface ISendCallback {

    void onSendSuccess(long packetId);

    void onSendFail(int errorCode, String message);

    void onSendProcess(long sent, long total);
}
