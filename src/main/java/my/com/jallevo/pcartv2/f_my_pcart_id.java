/*
 * Shows a QR code identifying this device and the active user at the moment the view is created.
 * onCreateView reads the user name from the first t_user_active row, builds a timestamp from the
 * current local time, joins the device ANDROID_ID, user name and timestamp into my_pcart_id, and
 * encodeAsBitmap renders that field into the image view.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Calendar;

public class f_my_pcart_id extends Fragment {

    public static Fragment newInstance(Context context) {
        f_my_pcart_id f = new f_my_pcart_id();

        return f;
    }

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String this_time_stamp = "";
    String android_id;
    /**
     * Built in onCreateView and read by encodeAsBitmap, so the bitmap must be generated after this
     * is set.
     */
    String my_pcart_id = "";
    String current_username = "";

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        posDB    = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB    = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_my_pcart_id, null);
        android_id = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);

        if (cursor_active != null && cursor_active.moveToFirst()) {
            // String.valueOf turns a null name into the text null; with no active user row the
            // name stays an empty string.
            current_username    = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name")));
        }
        if (cursor_active != null) cursor_active.close();
        // Both databases are closed here because nothing after this point queries them.
        posDB.close();
        tranDB.close();

        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is why one is added when formatting, so a MONTH
        // value of 0 prints as 01.
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY); // 24 Hour Format
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        this_time_stamp = yr+"-"+String.format("%02d",mon + 1)+"-"+String.format("%02d",dy) + " ";
        // Each time part is zero-padded to two digits, so hour 9, minute 7, second 3 gives
        // 09:07:03, and the timestamp ends with a trailing space.
        this_time_stamp += String.format("%02d",hr + 0)+":"+String.format("%02d",min + 0) + ":"+String.format("%02d",sec) + " ";

        // The three values are joined with a fixed separator, and the timestamp's trailing space
        // is kept in the encoded text.
        my_pcart_id = "PCART*P*" + android_id + "*P*" + current_username + "*P*" + this_time_stamp;

        ImageView qr_code_imageView = (ImageView) view.findViewById(R.id.qr_code_imageView);
        Bitmap bitmap = null;
        try {
            bitmap = encodeAsBitmap();
            qr_code_imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Renders my_pcart_id the same way as the other QR helpers, returning null when ZXing rejects
     * the arguments, which leaves the image view empty.
     */
    Bitmap encodeAsBitmap() throws WriterException {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        final int WIDTH = 200;
        final int HEIGHT = 200;
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(my_pcart_id, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
