// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds.data;

/** Data that passes over the link. */
public class DSData {

    public enum DataType {
        DATA
    }
}
