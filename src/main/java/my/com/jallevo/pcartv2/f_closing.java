/*
 * Runs the end-of-day cash closing screen of a point-of-sale app. onCreateView opens a settings
 * database and a transaction database, reads the first t_setting row, and refills the denomination
 * fields from the t_closing row whose cls_batch is 'DRAFT'. It then wires Save to store that draft
 * and Confirm to close the batch after a check and a dialog. save_closing_entry totals the posted
 * invoices, returns and cash collections that have no closing batch yet, and writes or updates the
 * draft row. On confirm it also records payment-mode totals, stamps those documents with a
 * timestamp batch number, clears the fields and prints. device_type from settings picks the
 * printer path in onCreateView, save_closing_entry and onDestroy, and onDestroy closes the printer
 * link and both databases.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

public class f_closing extends Fragment {

    /**
     * Path of a PDF file under the external storage root, built once when the class loads.
     */
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    /**
     * posDB holds the t_setting table and tranDB holds the invoice, return, collection and closing
     * tables. Both are opened in onCreateView and closed in onDestroy.
     */
    SQLiteDatabase posDB,tranDB;

    String this_time_stamp = "";

    /**
     * Created once in onCreateView when device_type is STANDARD. onDestroy calls closeBT on it for
     * that same device type.
     */
    print_closing MyPrintClosing ;

    String selected_cls_id = "";
    String selected_batch_no = "";

    /**
     * The initial-cash field plus one count field per coin and note denomination. Their text is
     * saved as-is into the cls_money_* columns and read back from the draft row.
     */
    EditText editText_initial_cash;
    EditText editText_cents_1;
    EditText editText_cents_5;
    EditText editText_cents_10;
    EditText editText_cents_20;
    EditText editText_cents_50;
    EditText editText_note_1;
    EditText editText_note_5;
    EditText editText_note_10;
    EditText editText_note_20;
    EditText editText_note_50;
    EditText editText_note_100;

    /**
     * Copied from the first t_setting row in onCreateView. The fields keep their defaults when
     * that table has no row.
     */
    String set_special_password= "";
    String set_sales_doc_prefix= "";
    String set_return_doc_prefix= "";

    print_closing_aio MyPrintClosing_AIO;
    String set_gst;
    String set_gst_computation;
    float set_gst_percentage = 0.00f;
    /**
     * Set only from the t_setting row. It is compared with "STANDARD" and "DORVINIX" to choose how
     * the closing report is printed.
     */
    String device_type;
    String report_selected_date_start;
    String report_selected_date_end;

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;

    /**
     * yr, mon and dy are written both by dateListener and by save_closing_entry, which overwrites
     * them with the current time on every save. mon is zero-based, as Calendar returns it.
     */
    private int yr,mon,dy,hr,min,sec;
    private int yr2,mon2,dy2;

    /**
     * Builds report_selected_date_start as yyyy-MM-dd from the picked date. monthOfYear is
     * zero-based, so a picked monthOfYear 2 with dayOfMonth 7 yields a string ending in "-03-07".
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start = yr +
                    "-" +
                    String.format("%02d" ,(mon+1)) +
                    "-" +
                    String.format("%02d" ,dy);
        }
    };

    /**
     * Same as dateListener but fills yr2/mon2/dy2 and report_selected_date_end. This keeps the end
     * of the range apart from the start.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = yr2 +
                    "-" +
                    String.format("%02d" ,(mon2+1)) +
                    "-" +
                    String.format("%02d" ,dy2);
        }
    };

    /**
     * Returns a fresh fragment with no arguments; the context parameter is not read.
     */
    public static Fragment newInstance(Context context) {
        f_closing f_closing = new f_closing();
        return f_closing;
    }

    /**
     * Loads settings and any saved draft into the form, wires both buttons, and starts the
     * STANDARD printer link. Everything later in the fragment depends on the databases and
     * settings set up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opens each database only if it is missing or closed. This lets a new view on the same
        // fragment reuse open handles and reopen after they were closed.
        if (posDB == null || !posDB.isOpen()) {
            posDB = getActivity().openOrCreateDatabase("pcart_db",Context.MODE_PRIVATE, null);
        }
        if (tranDB == null || !tranDB.isOpen()) {
            tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db",Context.MODE_PRIVATE, null);
        }

        View view = inflater.inflate(R.layout.f_closing, null);

        // Only the first row is read, so a single settings row is expected. If the table is empty,
        // device_type stays null.
        Cursor cursor_setting=posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting != null && cursor_setting.moveToFirst()){
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            this.set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            this.set_sales_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_sales_doc_prefix"));
            this.set_return_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_return_doc_prefix"));
            this.device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
            this.set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            this.set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            this.set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage")) + 0.00f;
        }
        cursor_setting.close();

        editText_initial_cash = (EditText) view.findViewById(R.id.cls_initial_cash);
        editText_cents_1 = (EditText) view.findViewById(R.id.cls_1c);
        editText_cents_5 = (EditText) view.findViewById(R.id.cls_5c);
        editText_cents_10 = (EditText) view.findViewById(R.id.cls_10c);
        editText_cents_20 = (EditText) view.findViewById(R.id.cls_20c);
        editText_cents_50 = (EditText) view.findViewById(R.id.cls_50c);
        editText_note_1 = (EditText) view.findViewById(R.id.cls_1d);
        editText_note_5 = (EditText) view.findViewById(R.id.cls_5d);
        editText_note_10 = (EditText) view.findViewById(R.id.cls_10d);
        editText_note_20 = (EditText) view.findViewById(R.id.cls_20d);
        editText_note_50 = (EditText) view.findViewById(R.id.cls_50d);
        editText_note_100 = (EditText) view.findViewById(R.id.cls_100d);

        // A saved draft is the row whose cls_batch is the literal 'DRAFT'. Its counts are restored
        // here so an unfinished count survives leaving the screen. Without a draft row the fields
        // keep their layout text.
        Cursor cursor_closing = tranDB.rawQuery(
                "select * from t_closing"+
                        "        where cls_batch = 'DRAFT' ", null);
        if (cursor_closing != null && cursor_closing.moveToFirst()) {
            editText_initial_cash.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_initial_cash")));
            editText_cents_1.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_1")));
            editText_cents_5.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_5")));
            editText_cents_10.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_10")));
            editText_cents_20.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_20")));
            editText_cents_50.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_50")));
            editText_note_1.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_1")));
            editText_note_5.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_5")));
            editText_note_10.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_10")));
            editText_note_20.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_20")));
            editText_note_50.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_50")));
            editText_note_100.setText(cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_100")));
        }
        cursor_closing.close();

        // Save keeps cls_batch as 'DRAFT', so it can be pressed any number of times and it updates
        // the same row.
        Button button_save = (Button) view.findViewById(R.id.btn_save);
        button_save.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                save_closing_entry("DRAFT");
            }
        });

        // Confirm runs the same unclosed-sales and unclosed-returns sums that save_closing_entry
        // uses. It asks for confirmation only when at least one of them is positive. Cash
        // collections alone do not open the dialog.
        Button button_confirm = (Button) view.findViewById(R.id.btn_confirm);
        button_confirm.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                double total_sales = 0;
                double total_return = 0;
                // sum() over no matching rows still returns one row holding NULL, so moveToFirst
                // succeeds even when nothing is pending.
                Cursor cursor_sales = tranDB.rawQuery(
                        "Select   sum(ivh_total_amount_rounded) as total_rounded  " +
                                " from t_invoice_header " +
                                " where ivh_status  = 'POSTED' " +
                                " and  ifnull(ivh_closing_batch,'') = '' ; ", null);
                if (cursor_sales != null && cursor_sales.moveToFirst()) {
                    total_sales = cursor_sales.getDouble(cursor_sales.getColumnIndex("total_rounded"));
                }
                cursor_sales.close();

                Cursor cursor_return = tranDB.rawQuery(
                        "Select   sum(rth_total_amount_rounded) as total_rounded  " +
                                " from t_return_header " +
                                " where rth_status  = 'POSTED' " +
                                " and  ifnull(rth_closing_batch,'') = '' ; ", null);
                if (cursor_return != null && cursor_return.moveToFirst()) {
                    total_return = cursor_return.getDouble(cursor_return.getColumnIndex("total_rounded"));
                }
                cursor_return.close();

                // A batch of returns only, with sales 0 and returns 25, still passes this check
                // because either total being above zero is enough.
                if (total_sales > 0 || total_return > 0 ) {
                    AlertDialog closing_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                            .setTitle("Closing")
                            .setMessage("Are you sure?")
                            .setPositiveButton("Perform Closing", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The closing itself runs only from the dialog's positive
                                    // button.
                                    save_closing_entry("CONFIRM");
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    closing_confirmation_DialogBox.show();
                    // The button colours are set after show() because the dialog's buttons are
                    // created when it is first shown.
                    closing_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    closing_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                } else {
                    Toast toast = Toast.makeText(getActivity(), "No Sales", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
            }
        });

        // Runs after the draft values are loaded, so only fields still empty become "0".
        init_field_zero();

        // The null check opens the link once per fragment instance even if the view is recreated.
        // The device_type comparison assumes settings supplied a value.
        if(device_type.equals("STANDARD") && MyPrintClosing == null){
            MyPrintClosing = new print_closing(getContext());
            // AsyncTask.execute(Runnable) queues work on the shared serial executor. This keeps
            // openBT off the UI thread, and a later print runnable queued the same way runs after
            // it. An IOException is only printed, so the screen still opens without a printer.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintClosing.openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Puts "0" into any empty field so the stored columns and the parse in count_money never see
     * an empty string. Fields that already hold text, valid or not, are left unchanged.
     */
    public void  init_field_zero(){

        if(editText_initial_cash.getText().toString().equals("")){
            editText_initial_cash.setText("0");
        }

        if(editText_cents_1.getText().toString().equals("")){
            editText_cents_1.setText("0");
        }
        if(editText_cents_5.getText().toString().equals("")){
            editText_cents_5.setText("0");
        }
        if(editText_cents_10.getText().toString().equals("")){
            editText_cents_10.setText("0");
        }
        if(editText_cents_20.getText().toString().equals("")){
            editText_cents_20.setText("0");
        }
        if(editText_cents_50.getText().toString().equals("")){
            editText_cents_50.setText("0");
        }
        if(editText_note_1.getText().toString().equals("")){
            editText_note_1.setText("0");
        }
        if(editText_note_5.getText().toString().equals("")){
            editText_note_5.setText("0");
        }
        if(editText_note_10.getText().toString().equals("")){
            editText_note_10.setText("0");
        }
        if(editText_note_20.getText().toString().equals("")){
            editText_note_20.setText("0");
        }
        if(editText_note_50.getText().toString().equals("")){
            editText_note_50.setText("0");
        }
        if(editText_note_100.getText().toString().equals("")){
            editText_note_100.setText("0");
        }

    }

    /**
     * Adds up the counted cash as count × face value for each non-empty coin and note field. The
     * initial cash is left out. For example, 3 one-cent coins, 2 five-cent coins and 4 ten-unit
     * notes give 0.03 + 0.10 + 40 = 40.13, within float rounding. Text that Float.valueOf cannot
     * parse makes it throw NumberFormatException.
     */
    public float count_money(){
        float total_money = 0;

        if(editText_initial_cash.getText().toString().equals("")){

        }

        if(!editText_cents_1.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_cents_1.getText().toString()) * 0.01f);
        }
        if(!editText_cents_5.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_cents_5.getText().toString()) * 0.05f);
        }
        if(!editText_cents_10.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_cents_10.getText().toString()) * 0.1f);
        }
        if(!editText_cents_20.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_cents_20.getText().toString()) * 0.2f);
        }
        if(!editText_cents_50.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_cents_50.getText().toString()) * 0.5f);
        }
        if(!editText_note_1.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_note_1.getText().toString()) * 1.0f);
        }
        if(!editText_note_5.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_note_5.getText().toString()) * 5.0f);
        }
        if(!editText_note_10.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_note_10.getText().toString()) * 10.0f);
        }
        if(!editText_note_20.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_note_20.getText().toString()) * 20.0f);
        }
        if(!editText_note_50.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_note_50.getText().toString()) * 50.0f);
        }
        if(!editText_note_100.getText().toString().equals("")){
            total_money = total_money + ( Float.valueOf(editText_note_100.getText().toString()) * 100.0f);
        }

        return total_money;
    }

    /**
     * Set after a confirmed closing. The printing runnable reads it later on another thread.
     */
    String print_this_batch_no = "";

    /**
     * Called with "DRAFT" by the Save button and with "CONFIRM" by the confirmation dialog. Both
     * paths compute every total and write the t_closing row first. Only the confirm path then
     * records payment modes, stamps the source documents, resets the form and prints.
     */
    public void save_closing_entry(String action_status){

        double total_sales = 0;
        double total_return = 0;
        double total_collection_cash = 0;
        double total_sales_cash = 0;
        double total_forfeit = 0;


        // A single Calendar reading drives both the timestamp and the batch number, so they always
        // agree to the second.
        Calendar c = Calendar.getInstance();
        this.yr = c.get(Calendar.YEAR);
        this.mon = c.get(Calendar.MONTH);
        this.dy = c.get(Calendar.DAY_OF_MONTH);
        this.hr = c.get(Calendar.HOUR_OF_DAY);
        this.min = c.get(Calendar.MINUTE);
        this.sec = c.get(Calendar.SECOND);

        String this_time_stamp = "";
        // The timestamp has the form yyyy-MM-dd HH:mm:ss followed by a trailing space. For
        // example, hour 9, minute 5 and second 3 give a time part of "09:05:03 ".
        this_time_stamp = String.valueOf(this.yr) +
                "-" +
                String.format("%02d" ,(this.mon+1)) +
                "-" +
                String.format("%02d" ,this.dy) + " ";
        this_time_stamp = this_time_stamp +
                String.format("%02d" ,(this.hr + 0 )) +
                ":" +
                String.format("%02d" ,(this.min+ 0 )) +
                ":" +
                String.format("%02d" ,this.sec) + " ";

        // The batch number is the same moment as fourteen digits, yyyyMMddHHmmss. The time from
        // the timestamp example ends in "090503". Two confirmations within the same second would
        // get the same number.
        String batch_no = String.valueOf(this.yr) +
                String.format("%02d" ,(this.mon+1)) +
                String.format("%02d" ,this.dy);
        batch_no = batch_no +
                String.format("%02d" ,(this.hr + 0 )) +
                String.format("%02d" ,(this.min+ 0 )) +
                String.format("%02d" ,this.sec);

        // A draft keeps the literal batch 'DRAFT', which is what onCreateView and the update below
        // look for. Only the "CONFIRM" call replaces it with the timestamp number.
        String  this_batch_no = "DRAFT";
        if(action_status == "CONFIRM"){
            this_batch_no = batch_no ;
        }

        // prepare data
        init_field_zero();
        // init_field_zero runs first so every field has text before counting and before the field
        // text is written to the row.
        double closing_cash = count_money();

        // total sales
        Cursor cursor_sales = tranDB.rawQuery(
                "Select   sum(ivh_total_amount_rounded) as total_rounded  " +
                        " from t_invoice_header " +
                        " where ivh_status  = 'POSTED' " +
                        " and  ifnull(ivh_closing_batch,'') = '' ; ", null);
        if (cursor_sales != null && cursor_sales.moveToFirst()) {
            total_sales = cursor_sales.getDouble(cursor_sales.getColumnIndex("total_rounded"));
        }
        cursor_sales.close();

        // total return
        Cursor cursor_return = tranDB.rawQuery(
                "Select   sum(rth_total_amount_rounded) as total_rounded  " +
                        " from t_return_header " +
                        " where rth_status  = 'POSTED' " +
                        " and  ifnull(rth_closing_batch,'') = '' ; ", null);
        if (cursor_return != null && cursor_return.moveToFirst()) {
            total_return = cursor_return.getDouble(cursor_return.getColumnIndex("total_rounded"));
        }
        cursor_return.close();

        // total sales nett
        double total_sales_nett = total_sales - total_return;

        // total sales cash and non cash
        Cursor c_payment_mode = tranDB.rawQuery(
                "SELECT     sum(ivp_amount - ivp_change) as total" +
                        "   FROM t_invoice_header , t_invoice_payment " +
                        "   where ivh_id = ivp_ivh_id " +
                        "   and ifnull(ivh_closing_batch,'') = '' " +
                        "    and ivh_status  = 'POSTED'" +
                        "   and ivp_payment_code = 'CASH' ", null);
        if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
            c_payment_mode.moveToFirst();
            if (c_payment_mode.moveToFirst()) {
                do {
                    total_sales_cash = c_payment_mode.getDouble(c_payment_mode.getColumnIndex("total"));
                }
                while (c_payment_mode.moveToNext());
            }
        }
        c_payment_mode.close();
        // Net cash treats all returns as paid out in cash. Non-cash is total sales minus that net
        // cash. For example, sales 100, cash 70 and returns 10 give net cash 60 and non-cash 40,
        // so the return amount ends up in the non-cash figure.
        double total_sales_nett_cash = total_sales_cash - total_return;
        double total_sales_non_cash = total_sales - total_sales_nett_cash;

        // Total Collection Cash
        Cursor c_collection = tranDB.rawQuery(
                        "SELECT   sum(coh_total_amount_rounded) as total_rounded " +
                        "   from t_collection_header " +
                        " where coh_status  = 'POSTED' " +
                        " and ifnull(coh_closing_batch,'') = '' " +
                        "  and coh_payment_mode = 'CASH'   ; ", null);
        if (c_collection != null && c_collection.getCount() > 0) {
            c_collection.moveToFirst();
            if (c_collection.moveToFirst()) {
                do {
                    total_collection_cash = c_collection.getDouble(c_collection.getColumnIndex("total_rounded"));
                }
                while (c_collection.moveToNext());
            }
        }
        c_collection.close();

        // total different  ( initial cash + total collection cash + total sales nett cash - total forfeit  )
        double initial_cash = 0;
        if(!editText_initial_cash.getText().toString().equals("")){
            initial_cash = Float.valueOf(editText_initial_cash.getText().toString());
        }
        // The expected drawer amount is initial cash plus net cash sales plus cash collections
        // minus forfeit. For example, initial 50, net cash 60, collections 20 and forfeit 0 give
        // 130. A counted 128.50 then yields a difference of -1.50, where a negative value means
        // less cash than expected.
        double opening_cash = initial_cash + total_sales_nett_cash + total_collection_cash - total_forfeit;
        double total_different = closing_cash - opening_cash;

        // An existing draft row is updated in place and otherwise a new row is inserted. This
        // keeps the draft to one row as long as rows are only written here. On confirm the update
        // also renames the draft to the batch number, so the next visit starts with no draft.
        Cursor cursor_closing = tranDB.rawQuery(
                "select * from t_closing"+
                        "        where cls_batch = 'DRAFT' ", null);
        if (cursor_closing != null && cursor_closing.moveToFirst()) {
            // The values are bound as parameters in the same order as the SET list. All numbers
            // are passed as strings from String.valueOf, for example "130.0".
            tranDB.execSQL(
                    "update   t_closing " +
                            " set  cls_batch = ?, "+
                            " cls_initial_cash = ?, "+
                            " cls_money_cents_1 = ?, "+
                            " cls_money_cents_5 = ?, "+
                            " cls_money_cents_10 = ?, "+
                            " cls_money_cents_20 = ?, "+
                            " cls_money_cents_50 = ?, "+
                            " cls_money_notes_1 = ?, "+
                            " cls_money_notes_5 = ?, "+
                            " cls_money_notes_10 = ?, "+
                            " cls_money_notes_20 = ?, "+
                            " cls_money_notes_50 = ?, "+
                            " cls_money_notes_100 = ?, "+
                            " cls_closing_cash = ?, "+
                            "  cls_total_sales = ?, "+
                            "  cls_total_return = ?, "+
                            "  cls_total_sales_nett = ?, "+
                            "  cls_total_collection = ?, "+
                            "  cls_total_different = ?, "+
                            "  cls_total_sales_cash = ?, "+
                            "  cls_total_sales_non_cash = ?, "+
                            "  cls_forfeit = ?, "+
                            "  modified_date = ? " +
                            "  where cls_batch = 'DRAFT'   ;",
                    new Object[]{
                            this_batch_no,
                            editText_initial_cash.getText().toString(),
                            editText_cents_1.getText().toString(),
                            editText_cents_5.getText().toString(),
                            editText_cents_10.getText().toString(),
                            editText_cents_20.getText().toString(),
                            editText_cents_50.getText().toString(),
                            editText_note_1.getText().toString(),
                            editText_note_5.getText().toString(),
                            editText_note_10.getText().toString(),
                            editText_note_20.getText().toString(),
                            editText_note_50.getText().toString(),
                            editText_note_100.getText().toString(),
                            String.valueOf(closing_cash),
                            String.valueOf(total_sales),
                            String.valueOf(total_return),
                            String.valueOf(total_sales_nett),
                            String.valueOf(total_collection_cash),
                            String.valueOf(total_different),
                            String.valueOf(total_sales_cash),
                            String.valueOf(total_sales_non_cash),
                            String.valueOf(total_forfeit),
                            this_time_stamp
                    }
            );
        } else {
            // The insert sets created_date and modified_date to the same timestamp, which is why
            // that value appears twice at the end of the bound array.
            tranDB.execSQL(
                    "INSERT INTO t_closing (" +
                            "cls_batch," +
                            "cls_initial_cash," +
                            "cls_money_cents_1," +
                            "cls_money_cents_5," +
                            "cls_money_cents_10," +
                            "cls_money_cents_20," +
                            "cls_money_cents_50," +
                            "cls_money_notes_1," +
                            "cls_money_notes_5," +
                            "cls_money_notes_10," +
                            "cls_money_notes_20," +
                            "cls_money_notes_50," +
                            "cls_money_notes_100," +
                            "cls_closing_cash," +
                            "cls_total_sales," +
                            "cls_total_return," +
                            "cls_total_sales_nett," +
                            "cls_total_collection," +
                            "cls_total_different," +
                            "cls_total_sales_cash," +
                            "cls_total_sales_non_cash," +
                            "cls_forfeit," +
                            "created_date," +
                            "modified_date" +
                            ")" +
                            "  VALUES " +
                            " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                            "  );",
                    new Object[]{
                            this_batch_no,
                            editText_initial_cash.getText().toString(),
                            editText_cents_1.getText().toString(),
                            editText_cents_5.getText().toString(),
                            editText_cents_10.getText().toString(),
                            editText_cents_20.getText().toString(),
                            editText_cents_50.getText().toString(),
                            editText_note_1.getText().toString(),
                            editText_note_5.getText().toString(),
                            editText_note_10.getText().toString(),
                            editText_note_20.getText().toString(),
                            editText_note_50.getText().toString(),
                            editText_note_100.getText().toString(),
                            String.valueOf(closing_cash),
                            String.valueOf(total_sales),
                            String.valueOf(total_return),
                            String.valueOf(total_sales_nett),
                            String.valueOf(total_collection_cash),
                            String.valueOf(total_different),
                            String.valueOf(total_sales_cash),
                            String.valueOf(total_sales_non_cash),
                            String.valueOf(total_forfeit),
                            this_time_stamp,
                            this_time_stamp
                    });
        }
        cursor_closing.close();

        // The steps below must run in this order. The payment-mode query selects invoices whose
        // closing batch is still empty, so stamping the headers first would leave it with no rows.
        if(action_status == "CONFIRM") {

            // Returns one row per payment code with amount minus change summed. Each row becomes a
            // t_closing_payment_mode record under this batch. A code with payments of 50 and 30
            // and change of 5 is stored as "75.0".
            Cursor c_payment_mode_sum = tranDB.rawQuery(
                    "SELECT ivp_payment_code ," +
                            "    sum(ivp_amount - ivp_change) as total" +
                            "   FROM t_invoice_header , t_invoice_payment " +
                            "   where ivh_id = ivp_ivh_id " +
                            "   and ifnull(ivh_closing_batch,'') = '' " +
                            "    and ivh_status  = 'POSTED'" +
                            "   group by ivp_payment_code  ", null);
            if (c_payment_mode_sum != null && c_payment_mode_sum.getCount() > 0) {
                c_payment_mode_sum.moveToFirst();
                if (c_payment_mode_sum.moveToFirst()) {
                    do {
                        tranDB.execSQL(
                                "insert into t_closing_payment_mode (" +
                                        "   cpm_batch ," +
                                        "   cpm_payment_mode ," +
                                        "   cpm_amount ," +
                                        "   created_date ," +
                                        "   modified_date" +
                                        "    ) values ( " +
                                        " ?, ?, ?, ?, ?" +
                                        "  );",
                                new Object[]{
                                        this_batch_no,
                                        c_payment_mode_sum.getString(c_payment_mode_sum.getColumnIndex("ivp_payment_code")),
                                        String.valueOf(c_payment_mode_sum.getFloat(c_payment_mode_sum.getColumnIndex("total"))),
                                        this_time_stamp,
                                        this_time_stamp
                                });
                    }
                    while (c_payment_mode_sum.moveToNext());
                }
            }
            c_payment_mode_sum.close();

            // These three updates stamp every posted, unclosed invoice, return and collection with
            // the batch number. This takes them out of all later totals, since every query here
            // filters on an empty closing batch.
            tranDB.execSQL(
                    "update t_invoice_header" +
                            "   set ivh_closing_batch = '" + this_batch_no + "'" +
                            "      where ivh_status  = 'POSTED' " +
                            "   and ifnull(ivh_closing_batch,'') = '' ;" +
                            "   ;");

            tranDB.execSQL(
                    "update t_return_header" +
                            "   set rth_closing_batch = '" + this_batch_no + "'" +
                            "      where rth_status  = 'POSTED' " +
                            "   and ifnull(rth_closing_batch,'') = '' ;" +
                            "   ;");

            tranDB.execSQL(
                    "update t_collection_header" +
                            "   set coh_closing_batch = '" + this_batch_no + "'" +
                            "      where coh_status  = 'POSTED' " +
                            "   and ifnull(coh_closing_batch,'') = '' ;" +
                            "   ;");

            // The batch number is copied to the field so the background print runnable reads it
            // after this method returns.
            print_this_batch_no = this_batch_no;

            // The form is reset to zeros because the draft row was renamed to the batch number, so
            // there is no draft left to reload.
            editText_initial_cash.setText("0");
            editText_cents_1.setText("0");
            editText_cents_5.setText("0");
            editText_cents_10.setText("0");
            editText_cents_20.setText("0");
            editText_cents_50.setText("0");
            editText_note_1.setText("0");
            editText_note_5.setText("0");
            editText_note_10.setText("0");
            editText_note_20.setText("0");
            editText_note_50.setText("0");
            editText_note_100.setText("0");

            Toast toast = Toast.makeText(getContext(), "Closing Completed with #" + this_batch_no, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

            // STANDARD prints over the Bluetooth link opened in onCreateView, on a background
            // thread. DORVINIX creates a printer object for each print on the calling thread and
            // closes it afterwards.
            if(device_type.equals("STANDARD")){

                // The print is queued behind openBT on the same serial executor, so the link is
                // opened before printing starts.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintClosing.print(print_this_batch_no);
                    }
                });
            }else if (device_type.equals("DORVINIX")) {
                try {
                    // The print_closing_aio object lives only for this one print, and the finally
                    // block closes it even when print throws. This print runs on the UI thread.
                    MyPrintClosing_AIO = new print_closing_aio(getContext());
                    try {
                        MyPrintClosing_AIO.print(String.valueOf(print_this_batch_no));
                    } finally {
                        MyPrintClosing_AIO.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }else{
            // The draft path only saves the row. Documents keep an empty closing batch and the
            // form keeps its values.
            Toast toast = Toast.makeText(getContext(), "Draft has been Saved", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * Closes the STANDARD printer link and both databases when the fragment is destroyed. It
     * relies on device_type being set, as the other printer checks do. The isOpen checks avoid
     * closing an already closed handle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(device_type.equals("STANDARD")){
            try {
                MyPrintClosing.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    /**
     * Rounds through DecimalFormat's "#.##" pattern and parses the text back. For example, 3.14159
     * becomes "3.14" and then 3.14, and 2.5 stays 2.5 because the pattern drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


}
