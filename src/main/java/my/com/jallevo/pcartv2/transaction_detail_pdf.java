/*
 * Builds one invoice as a list of text lines from two SQLite databases, then renders that list
 * twice: as a paginated PDF file and as a first-page preview bitmap. onCreate reads the id, calls
 * invoice_lines, and goes on to write_pdf and the preview only when the list is non-empty. Both
 * the PDF pages and the preview go through draw_page, so the file and the screen share one layout.
 * The two database handles are fields that onCreate opens and onDestroy closes.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * transaction_detail_pdf writes one invoice (extra ivh_id) from pcart_transaction_db as a PDF in the
 * app's files folder with Android's PdfDocument, shows the file path and draws page 1 of the same text
 * into an ImageView.
 */
public class transaction_detail_pdf extends AppCompatActivity {

    /**
     * posDB supplies the company block from t_setting; tranDB supplies the header, item and
     * payment rows; both stay open until onDestroy.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Stays "" when the intent carries no extras.
     */
    String selected_ivh_id = "";

    TextView txt_pdf_path;
    ImageView img_pdf_page;

    // A4 in points (1/72 inch), 50 text lines to a page.
    static final int PAGE_WIDTH = 595;
    static final int PAGE_HEIGHT = 842;
    /**
     * With the 40-point top margin, the 50th line sits at baseline 40 + 49 × 15 = 775, which is
     * still inside PAGE_HEIGHT 842.
     */
    static final int LINES_PER_PAGE = 50;
    static final int LINE_HEIGHT = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_pdf);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        txt_pdf_path = (TextView) findViewById(R.id.txt_pdf_path);
        img_pdf_page = (ImageView) findViewById(R.id.img_pdf_page);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_ivh_id = extras.getString("ivh_id");
        }
        Log.d("Got Doc Id: ", " " + selected_ivh_id);

        ArrayList<String> lines = invoice_lines(selected_ivh_id);
        // An empty list means no header row matched, so no file is written and no preview is
        // drawn.
        if (lines.size() == 0) {
            txt_pdf_path.setText("Invoice not found");
            return;
        }

        // The name depends only on the id, so showing the same invoice again overwrites the
        // earlier PDF.
        File pdf_file = new File(getFilesDir(), "invoice_" + selected_ivh_id + ".pdf");
        try {
            // The path and preview are set only after writeTo succeeds; an IOException skips both
            // and shows the toast instead.
            write_pdf(lines, pdf_file);
            txt_pdf_path.setText(pdf_file.getAbsolutePath());

            // page 1 preview: the same lines drawn on a white bitmap
            Bitmap page_bitmap = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas page_canvas = new Canvas(page_bitmap);
            page_canvas.drawColor(Color.WHITE);
            draw_page(page_canvas, lines, 0);
            img_pdf_page.setImageBitmap(page_bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), "PDF not written: " + e.getMessage(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * The invoice as text lines: company, document, customer, items, totals and payments. Empty when no
     * header has this ivh_id.
     */
    ArrayList<String> invoice_lines(String ivh_id) {
        ArrayList<String> lines = new ArrayList<String>();

        // This header cursor stays open until the totals are read, because it feeds both the
        // document lines and the totals block.
        Cursor cursor = tranDB.rawQuery("select * from t_invoice_header where ivh_id = ? ", new String[]{String.valueOf(ivh_id)});
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return lines;
        }

        // The company block appears only when t_setting has a row; the address is split on
        // newlines because drawText draws a single line.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            // String.valueOf prints a null company name as "null".
            lines.add(String.valueOf(cursor_setting.getString(cursor_setting.getColumnIndex("set_company_name"))));
            String company_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_address"));
            if (company_address != null) {
                for (String address_line : company_address.split("\\n")) {
                    lines.add(address_line);
                }
            }
            lines.add("");
        }
        cursor_setting.close();

        String doc_title = cursor.getString(cursor.getColumnIndex("ivh_doc_title"));
        // Falls back to INVOICE when the title is null or empty; for example, title "" with doc no
        // INV7 gives "INVOICE  INV7".
        lines.add((doc_title == null || doc_title.equals("") ? "INVOICE" : doc_title) + "  " + cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
        lines.add("Date     : " + cursor.getString(cursor.getColumnIndex("ivh_date")));
        lines.add("Status   : " + cursor.getString(cursor.getColumnIndex("ivh_status")));
        lines.add("Customer : " + cursor.getString(cursor.getColumnIndex("ivh_customer_code")) + " " + cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
        lines.add("");

        Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item    where ivi_header_id = ?  ", new String[]{String.valueOf(ivh_id)});
        if (c != null && c.moveToFirst()) {
            do {
                lines.add(c.getString(c.getColumnIndex("ivi_product_code")) + "  " + c.getString(c.getColumnIndex("ivi_product_name")));
                // Each item takes two lines; for example, quantity 2, uom PCS, price 1.5 and total
                // 3 give "    2 PCS x 1.50 = 3.00" under the code and name line.
                lines.add("    " + c.getString(c.getColumnIndex("ivi_quantity")) + " " + c.getString(c.getColumnIndex("ivi_uom"))
                        + " x " + String.format("%.2f", c.getFloat(c.getColumnIndex("ivi_price")))
                        + " = " + String.format("%.2f", c.getFloat(c.getColumnIndex("ivi_total_amount"))));
            } while (c.moveToNext());
        }
        c.close();
        lines.add("");

        // Totals are read as float and shown to two decimals, so stored values are rounded only
        // for display.
        lines.add("Discount       : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_discount_total"))));
        lines.add("Before GST     : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_before_gst"))));
        lines.add("GST            : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_gst_amount"))));
        lines.add("Total          : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount"))));
        lines.add("Rounding       : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_rounding_amount"))));
        lines.add("Total (Rounded): " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount_rounded"))));
        lines.add("Payment        : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_payment_amount"))));
        lines.add("Change         : " + String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_change_amount"))));
        cursor.close();

        // Each payment is shown net of change; for example, ivp_amount 50 and ivp_change 12.30
        // print as "(CASH) 37.70".
        Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code ,        ivp_amount - ivp_change as total        FROM t_invoice_payment        where ivp_ivh_id  = ?  ", new String[]{String.valueOf(ivh_id)});
        if (c_payment_mode != null && c_payment_mode.moveToFirst()) {
            do {
                lines.add("(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") "
                        + String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total"))));
            } while (c_payment_mode.moveToNext());
        }
        c_payment_mode.close();

        return lines;
    }

    /**
     * Writes the lines with PdfDocument, LINES_PER_PAGE to a page.
     */
    void write_pdf(ArrayList<String> lines, File pdf_file) throws IOException {
        PdfDocument document = new PdfDocument();
        // Ceiling division: 50 lines give 1 page, and 51 give (51 + 49) / 50 = 2.
        int page_count = (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
        for (int page_no = 0; page_no < page_count; page_no++) {
            // PageInfo page numbers start at 1, while page_no and draw_page count from 0.
            PdfDocument.PageInfo page_info = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, page_no + 1).create();
            // PdfDocument allows only one open page, so each page must be finished before the next
            // startPage.
            PdfDocument.Page page = document.startPage(page_info);
            draw_page(page.getCanvas(), lines, page_no);
            document.finishPage(page);
        }
        FileOutputStream out = new FileOutputStream(pdf_file);
        try {
            document.writeTo(out);
        } finally {
            // The finally block closes the stream and the document even when writeTo throws, and
            // the exception still reaches onCreate's toast.
            out.close();
            document.close();
        }
    }

    /**
     * Draws the slice of lines from page_no × 50 up to (but not including) (page_no + 1) × 50,
     * stopping at the list end; for 120 lines, page_no 2 draws indices 100 to 119. The monospace
     * typeface keeps the space-padded labels, such as "Discount       :", aligned in one column.
     */
    void draw_page(Canvas canvas, ArrayList<String> lines, int page_no) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(11);
        paint.setTypeface(android.graphics.Typeface.MONOSPACE);
        // y is the text baseline, starting 40 points down with a 40-point left margin, and it
        // advances LINE_HEIGHT per line.
        int y = 40;
        for (int i = page_no * LINES_PER_PAGE; i < lines.size() && i < (page_no + 1) * LINES_PER_PAGE; i++) {
            canvas.drawText(lines.get(i), 40, y, paint);
            y = y + LINE_HEIGHT;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handles opened in onCreate, and only if they are still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }
}
