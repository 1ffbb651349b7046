// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds.callback;

import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;

/** Told of what the second screen sends back. */
public interface IReceiveCallback {

    void onReceiveFile(DSFile file);

    void onReceiveFiles(DSFiles files);

    void onReceiveData(DSData data);

    void onReceiveCMD(DSData data);
}
