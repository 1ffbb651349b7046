/*
 * Fragment for the about screen that shows this device's Android ID. It opens pcart_db and
 * pcart_transaction_db when its view is created and closes both when the view is destroyed. Two
 * date-set listeners store a start date and an end date as yyyy-MM-dd strings.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DecimalFormat;

public class f_about extends Fragment {

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    TextView textview_device_id;

    private int hr, min, sec;
    private int yr, mon, dy;
    private int yr2, mon2, dy2;

    String report_selected_date_start;
    String report_selected_date_end;
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    String android_id = "";
    String set_client_key="";

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";


    public static Fragment newInstance(Context context) {
        f_about f = new f_about();
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both databases are opened on each view creation and closed in onDestroyView, so the open
        // and close calls stay paired when the view is recreated.
        posDB = getActivity().openOrCreateDatabase("pcart_db", getActivity().MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", getActivity().MODE_PRIVATE, null);


        View view = inflater.inflate(R.layout.f_about, null);

        textview_device_id = (TextView) view.findViewById(R.id.textView_device_id);

        // ANDROID_ID is read from secure settings and shown as plain text.
        android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        textview_device_id.setText(android_id);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }
    /**
     * Formats to at most two decimals and parses the result back, so 1.23456 becomes 1.23 and 5.0
     * stays 5.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            // DatePicker months start at 0, hence mon + 1. Year Y, month 0 and day 5 become
            // "Y-01-05", with two-digit padding.
            report_selected_date_start = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
        }
    };

    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            // Same format for the end date, kept in its own fields so that the two selections do
            // not overwrite each other.
            report_selected_date_end = yr2 + "-" + String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2);
        }
    };

}
