// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds.callback;

/** Told when the link to the second screen comes up or goes down. */
public interface IConnectionCallback {

    enum ConnState {
        CONNECTED
    }

    void onDisConnect();

    void onConnected(ConnState state);
}
