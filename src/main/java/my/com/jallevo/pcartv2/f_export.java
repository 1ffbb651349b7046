/*
 * Lets the user pick a start and end date, hands them as zero-padded year-month-day strings to
 * export_data or export_data_ftp, and opens export_layout_edit. The start date begins at the first
 * day of the current month and the end date at today. Each DatePickerDialog listener stores the
 * picked values back into its int fields and rebuilds its string and label. The export buttons
 * read the two strings at click time, so the latest picks are used. The pcart_db and
 * pcart_transaction_db handles opened in onCreateView are closed in onDestroyView.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class f_export extends Fragment {
    public static Fragment newInstance(Context context)
    {
        f_export f = new f_export();
        return f;
    }

    SQLiteDatabase posDB;SQLiteDatabase tranDB;
    TextView textview_selected_date_start, textview_selected_date_end;

    /**
     * Month values follow the Calendar convention, 0 to 11; the date strings add 1.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * The end date keeps its own fields, so each dialog opens on its own last choice.
     */
    private int yr2, mon2, dy2;
    String report_selected_date_start;
    String report_selected_date_end;

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_export, null);

        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);

        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        // start date defaults to the first day of the current month
        dy = 1;

        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Month index 2 with day 5 gives yr + "-03-05": the month is shifted from 0-based and %02d
        // pads each part to two digits.
        report_selected_date_start = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);


        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the stored start values and reports back through
                // dateListener.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener2, yr2, mon2, dy2).show();
            }
        });

        Button button_export_csv = (Button) view.findViewById(R.id.btn_export_transaction_csv);
        button_export_csv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export_data MyExportData = new export_data(getContext());
                // Passes the strings as they stand at the moment of the click, so any date picked
                // before then is already in them.
                MyExportData.exportData(report_selected_date_start, report_selected_date_end);

            }
        });

        Button button_export_csv_computer = (Button) view.findViewById(R.id.btn_export_transaction_csv_computer);
        button_export_csv_computer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export_data_ftp MyExportData_ftp = new export_data_ftp(getContext());
                MyExportData_ftp.exportData(report_selected_date_start, report_selected_date_end);

            }
        });

        Button button_edit_format = (Button) view.findViewById(R.id.btn_export_edit);
        button_edit_format.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_edit_layout = new Intent(v.getContext(), export_layout_edit.class);

                startActivity(act_edit_layout);

            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Both handles were opened in onCreateView for this view and are closed before the
        // superclass call.
        posDB.close();
        tranDB.close();
        super.onDestroyView();
    }

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // Saving the picked values into the fields also makes the next start-date dialog open
            // on this date.
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date_start = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
            textview_selected_date_start.setText(report_selected_date_start);

        }
    };

    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // Saving the picked values into the end-date fields makes the next end-date dialog
            // open on this date.
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);
            textview_selected_date_end.setText(report_selected_date_end);

        }
    };

    /**
     * Formats d with at most two decimals and parses it back: 3.14159 becomes "3.14" and then
     * 3.14, while 2.0 becomes "2" and then 2.0. The format uses DecimalFormat's default half-even
     * rounding.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
