// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

/** One packet for the second screen: the receiving package, the data and a callback. */
public class DataPacket {

    private final String mRecPackName;
    private final String mData;
    private final ISendCallback mCallback;

    private DataPacket(Builder b) {
        mRecPackName = b.recPackName;
        mData = b.data;
        mCallback = b.callback;
    }

    public String getRecPackName() {
        return mRecPackName;
    }

    public String getData() {
        return mData;
    }

    public ISendCallback getCallback() {
        return mCallback;
    }

    public static class Builder {
        private String recPackName;
        private String data;
        private ISendCallback callback;

        public Builder(DSData.DataType type) {
        }

        public Builder recPackName(String recPackName) {
            this.recPackName = recPackName;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder addCallback(ISendCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder isReport(boolean report) {
            return this;
        }

        public DataPacket build() {
            return new DataPacket(this);
        }
    }
}
