/*
 * Lets the user pick a start and end date, then archives or restores records in that range on a
 * background thread. onCreateView opens two databases and seeds the range from the first day of
 * the current month to today. It also wires two date pickers and two action buttons. The date
 * listeners keep the yr/mon/dy fields and the report_selected_date strings in step, and each
 * archive or restore task reads those strings when it runs. Both tasks share pDialog: it is shown
 * before the work starts and dismissed just before the result toast. onDestroyView closes the
 * databases opened in onCreateView.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;

public class f_archive extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    /**
     * Picker state for the start date. mon is zero-based, as Calendar gives it. hr, min and sec
     * are only filled in when the view is created.
     */
    private int yr,mon,dy,hr,min,sec;
    private int yr2,mon2,dy2;
    /**
     * Range bounds as yyyy-MM-dd text. This is the form passed to archiveData and restoreData and
     * shown in the two text views.
     */
    String report_selected_date_start;
    String report_selected_date_end;
    ProgressDialog pDialog;
    archive_async_task myarchive_async_task;
    restore_async_task myrestore_async_task;

    public static Fragment newInstance(Context context) {
        f_archive f = new f_archive();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Handles are opened each time the view is created and closed in onDestroyView, so they
        // are only valid between those two calls.
        posDB = getActivity().openOrCreateDatabase("pcart_db",Context.MODE_PRIVATE,null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db",Context.MODE_PRIVATE,null);

        View ll = inflater.inflate(R.layout.f_archive, null);

        textview_selected_date_start = (TextView)ll.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView)ll.findViewById(R.id.txt_selected_date_end);

        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        // The start defaults to day 1 of the current month and the end defaults to today, so the
        // first run covers the month so far.
        dy = 1;

        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Calendar months count from 0, so one is added before zero-padding. For example, month
        // index 2 and day 1 give "-03-01".
        report_selected_date_start = yr + "-" + String.format("%02d", (mon +1)) + "-" + String.format("%02d", (dy + 0));
        report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2+1)) + "-" + String.format("%02d",(dy2 + 0));
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = (ImageButton) ll.findViewById(R.id.btn_choose_date_start);

        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on the last chosen start date because dateListener writes its
                // choice back into yr, mon and dy.
                DatePickerDialog d = new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy);
                d.show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) ll.findViewById(R.id.btn_choose_date_end);

        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog d = new DatePickerDialog(getActivity(), R.style.datepicker, dateListener2, yr2, mon2, dy2);
                d.show();
            }
        });

        Button button_archive = (Button)ll.findViewById(R.id.btn_archive);

        button_archive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A new task is built on every click because an AsyncTask instance can only be
                // executed once.
                myarchive_async_task = new archive_async_task();
                myarchive_async_task.execute();

            }
        });

        Button button_restore = (Button)ll.findViewById(R.id.btn_restore);

        button_restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                myrestore_async_task = new restore_async_task();
                myrestore_async_task.execute();

            }
        });

        return ll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }

    /**
     * Stores the chosen start date and rebuilds its text. The end text is set again unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(
                DatePicker view,
                int year,
                int monthOfYear,
                int dayOfMonth)
        {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start = yr + "-" +  String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);
        }
    };

    /**
     * Does the same as dateListener but for the end-date fields and text, so the end picker
     * reopens on the last chosen end date.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(
                DatePicker view,
                int year,
                int monthOfYear,
                int dayOfMonth)
        {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = yr2 + "-" +  String.format("%02d", (mon2 +1)) + "-" + String.format("%02d", dy2);
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);

        }
    };


    /**
     * Rounds by formatting with at most two fraction digits and parsing the text back. For
     * example, 3.14159 becomes "3.14" and then 3.14, and 5.0 becomes "5" and then 5.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Runs archive_data for the selected range off the main thread and reports the outcome with a
     * toast.
     */
    private class archive_async_task extends AsyncTask<String, Integer, Void> {

        /**
         * Written by doInBackground and read by onPostExecute, which AsyncTask runs after the
         * background step finishes.
         */
        boolean processing_status = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progress bar for displaying message until the process is done
            Log.d("Archive","PreExecute Start");
            pDialog = new ProgressDialog(f_archive.this.getActivity());
            // Set progress dialog title
            pDialog.setTitle("Archive");
            // Set progress dialog message
            pDialog.setMessage("Archiving...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            // Show progress dialog
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            Log.d("Archive","PreExecute Completed");
            processing_status = false;

        }
        @Override
        protected Void doInBackground(String... params) {

            // Runs on a worker thread, so only the data work belongs here. The UI is touched only
            // in onPreExecute and onPostExecute.
            archive_data MyArchiveData = new archive_data(getContext());
            MyArchiveData.archiveData(report_selected_date_start , report_selected_date_end);

            // The task's outcome is whatever get_status reports after archiveData returns. True
            // leads to the success toast.
            processing_status = MyArchiveData.get_status();

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            Log.d("Archive","PostExecute");
            // Dismissed before the toast so the result is not hidden behind the spinner.
            pDialog.dismiss();

            if ( processing_status == true )
            {
                Toast toast =  Toast.makeText(getActivity(), "Archive Completed" ,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }else
            {
                Toast toast =  Toast.makeText(getActivity(), "Archive Fail" ,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }



        }



    }

    /**
     * Mirrors archive_async_task but calls restore_data with the same range. It reuses the
     * "Archive" log tag and the shared pDialog.
     */
    private class restore_async_task extends AsyncTask<String, Integer, Void> {

        boolean processing_status = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progress bar for displaying message until the process is done
            Log.d("Archive","PreExecute Start");
            pDialog = new ProgressDialog(f_archive.this.getActivity());
            // Set progress dialog title
            pDialog.setTitle("Restore");
            // Set progress dialog message
            pDialog.setMessage("Restoring...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // Show progress dialog
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            Log.d("Archive","PreExecute Completed");
            processing_status = false;



        }
        @Override
        protected Void doInBackground(String... params) {

            // Like the archive step, this runs on a worker thread and passes the current start and
            // end strings.
            restore_data MyRestoreData = new restore_data(getContext());
            MyRestoreData.restoreData(report_selected_date_start , report_selected_date_end);

            processing_status = MyRestoreData.get_status();

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            Log.d("Archive","PostExecute");
            pDialog.dismiss();

            // A false status from restore_data shows "Restore Fail".
            if ( processing_status == true )
            {

                Toast toast =  Toast.makeText(getActivity(), "Restore Completed" ,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }else
            {

                Toast toast =  Toast.makeText(getActivity(), "Restore Fail" ,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }



        }



    }

}
