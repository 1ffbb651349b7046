// Stand-in for the result callback of the printer service of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

/** Told the result of one command sent to the printer service. */
public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException;
}
