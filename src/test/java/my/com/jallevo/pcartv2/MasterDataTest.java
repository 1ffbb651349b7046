/*
 * Walks the master-data screens along one route: open a list screen from the main menu, click its
 * add button, fill the form fields, save, then open the screen again and read the adapter's row
 * maps. The helpers build on each other: open clicks a button and starts the intent it produced,
 * addThroughForm chains openScreen, open, type and save, and list reopens a screen so it loads
 * fresh rows. Further checks follow saved data into other screens: a product's group and package
 * prices, the category spinner on the product form, an add-on's product assignment, and a payment
 * mode edited in place. The last test checks that an empty product name is refused.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Master data screens (JOBS.md 4-8): each list screen opens from the main menu, its form saves a
// row, and the list shows it when the screen is opened again.
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    // Clicks a button on the screen and shows the form it starts.
    static <T extends Activity> T open(Activity from, View button) {
        // The click must start an activity from the given activity. That intent is then built into
        // a running activity, whose type comes from the caller's assignment, so a wrong screen
        // fails with ClassCastException at the call site.
        button.performClick();
        return AppRun.start(AppRun.nextStarted(from, 1));
    }

    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Each call opens the screen again, so the list reflects rows saved since it was last opened.
     */
    static ListView list(MainActivity main, String title, int listId) {
        Fragment screen = AppRun.openScreen(main, title);
        return (ListView) screen.getView().findViewById(listId);
    }

    @SuppressWarnings("unchecked")
    static String cell(ListView list, int position, String key) {
        // String.valueOf turns a missing key into the text null and a number into its text, so
        // every comparison is made on strings.
        return String.valueOf(((Map<String, ?>) list.getAdapter().getItem(position)).get(key));
    }

    // Taps a list row as the user does; the screens read the row's id label from the row view.
    static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes the adapter's own item id rather than the position, matching what a real tap
        // delivers.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    // Adds one row through a list screen's add button and form, then opens the list again.
    static ListView addThroughForm(MainActivity main, String title, int listId, int addId, int saveId, int[] fields, String[] values) {
        Fragment screen = AppRun.openScreen(main, title);
        Activity form = open(main, screen.getView().findViewById(addId));
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        form.findViewById(saveId).performClick();
        // Save must finish the form; a refused save stops the test here, with the screen's title
        // as the message.
        assertTrue(title, form.isFinishing());
        // The list is read from a freshly opened screen, not the one the add button was on.
        return list(main, title, listId);
    }

    @Test
    public void userSavedInFormShowsInUsersAndOpensForEdit() {
        MainActivity main = AppRun.openApp();
        ListView users = addThroughForm(main, "Users", R.id.userList, R.id.btn_user_add, R.id.btn_user_save,
                new int[]{R.id.user_name, R.id.user_full_name, R.id.user_password}, new String[]{"ali", "Ali Bakar", "secret"});
        // The count is exactly 1, so the Users list starts empty in a fresh app.
        assertEquals(1, users.getAdapter().getCount());
        assertEquals("ali", cell(users, 0, "username"));
        assertEquals("Ali Bakar", cell(users, 0, "name"));

        tap(users, 0);
        form_user edit = AppRun.start(AppRun.nextStarted(main, 1));
        // The edit form reloads the stored password and shows the delete button, which only
        // appears when editing.
        assertEquals("secret", ((EditText) edit.findViewById(R.id.user_password)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_user_delete).getVisibility());
    }

    @Test
    public void productSavedWithPriceShowsInProductsAndKeepsGroupPrice() {
        MainActivity main = AppRun.openApp();
        ListView products = addThroughForm(main, "Products", R.id.productList, R.id.btn_product_add, R.id.btn_product_save,
                new int[]{R.id.pdt_code, R.id.pdt_name, R.id.pdt_price}, new String[]{"P001", "Teh Tarik", "3.5"});
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("P001", cell(products, 0, "code"));
        // The price typed as 3.5 is listed with two decimals.
        assertEquals("3.50", cell(products, 0, "price"));

        tap(products, 0);
        form_product form = AppRun.start(AppRun.nextStarted(main, 1));
        assertEquals("Teh Tarik", ((EditText) form.findViewById(R.id.pdt_name)).getText().toString());
        // The price screen is opened from the product form, so its intent is taken from the form
        // and not from main.
        product_price prices = open(form, form.findViewById(R.id.btn_product_price));
        type(prices, R.id.pri_group_1, "3.20");
        type(prices, R.id.pri_package_1, "10.00");
        type(prices, R.id.pri_package_1_quantity, "4");
        prices.findViewById(R.id.btn_price_save).performClick();
        assertTrue(prices.isFinishing());

        Cursor row = AppRun.db("pcart_db").rawQuery("select pdt_price_group_1, pdt_package_price_1, pdt_package_price_1_qty from t_product where pdt_code = 'P001'", null);
        assertTrue(row.moveToFirst());
        // getString returning 3.20 with its trailing zero shows the value was kept as the text
        // typed, not converted to a number.
        assertEquals("3.20", row.getString(0));
        assertEquals("10.00", row.getString(1));
        assertEquals("4", row.getString(2));
    }

    @Test
    public void categoriesColoursSizesPatternsSavedShowInTheirLists() {
        MainActivity main = AppRun.openApp();
        Object[][] screens = {
                {"Categories", R.id.categoryList, R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, R.id.cat_name},
                {"Colours", R.id.colorList, R.id.btn_color_add, R.id.btn_color_save, R.id.clr_code, R.id.clr_name},
                {"Sizes", R.id.sizeList, R.id.btn_size_add, R.id.btn_size_save, R.id.siz_code, R.id.siz_name},
                {"Patterns", R.id.patternList, R.id.btn_pattern_add, R.id.btn_pattern_save, R.id.ptn_code, R.id.ptn_name},
        };
        // Each entry holds the title, list id, add button, save button, code field and name field.
        // Every screen saves code C1 with a name built from its title, such as Categories one.
        for (Object[] s : screens) {
            String title = (String) s[0];
            ListView rows = addThroughForm(main, title, (Integer) s[1], (Integer) s[2], (Integer) s[3],
                    new int[]{(Integer) s[4], (Integer) s[5]}, new String[]{"C1", title + " one"});
            assertEquals(title, 1, rows.getAdapter().getCount());
            assertEquals(title, "C1", cell(rows, 0, "code"));
            assertEquals(title, title + " one", cell(rows, 0, "name"));
        }

        // The product form offers the saved category in its category spinner.
        Fragment products = AppRun.openScreen(main, "Products");
        form_product form = open(main, products.getView().findViewById(R.id.btn_product_add));
        android.widget.Spinner category = form.findViewById(R.id.pdt_category_code);
        // Two entries with the saved category at index 1, so one other entry comes before the
        // saved categories.
        assertEquals(2, category.getAdapter().getCount());
        // The spinner's items are Map.Entry objects whose value is the category name shown.
        assertEquals("Categories one", ((Map.Entry<?, ?>) category.getAdapter().getItem(1)).getValue());
    }

    @Test
    public void addonSavedShowsInAddonsAndItsProductAssignmentIsKept() {
        MainActivity main = AppRun.openApp();
        // Two ACTIVE products are seeded so the assignment screen lists two rows.
        AppRun.db("pcart_db").execSQL("insert into t_product (pdt_code, pdt_name, pdt_price, pdt_status) values ('P001', 'Teh', 2, 'ACTIVE'), ('P002', 'Kopi', 3, 'ACTIVE')");

        ListView addons = addThroughForm(main, "Add-ons", R.id.addonList, R.id.btn_addon_add, R.id.btn_addon_save,
                new int[]{R.id.add_code, R.id.add_name, R.id.add_price}, new String[]{"A1", "Less Sugar", "0.5"});
        assertEquals(1, addons.getAdapter().getCount());
        assertEquals("Less Sugar", cell(addons, 0, "name"));

        // From the add-on's form: assign it to the second product.
        tap(addons, 0);
        form_addon form = AppRun.start(AppRun.nextStarted(main, 1));
        assign_addon_product assign = open(form, form.findViewById(R.id.btn_addon_assign));
        ListView products = assign.findViewById(R.id.assign_product_list);
        assertEquals(2, products.getAdapter().getCount());
        // Ticks the second row, which is P002.
        tap(products, 1);
        assign.findViewById(R.id.btn_assign_save).performClick();
        assertTrue(assign.isFinishing());

        Cursor rows = AppRun.db("pcart_db").rawQuery("select a.asg_addon_id, p.pdt_code from t_addon_assignment a join t_product p on p.pdt_id = a.asg_product_id", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // The add-on id read from the list row must match the id stored in the assignment.
        assertEquals(cell(addons, 0, "id"), rows.getString(0));
        assertEquals("P002", rows.getString(1));

        // The Assign Add-ons screen opens the same assignment, with the product ticked.
        ListView assignList = list(main, "Assign Add-ons", R.id.addonList);
        // The Assign Add-ons screen lists the same add-on; tapping it opens the assignment with
        // the saved product already ticked.
        tap(assignList, 0);
        assign_addon_product again = AppRun.start(AppRun.nextStarted(main, 1));
        ListView ticked = again.findViewById(R.id.assign_product_list);
        assertFalse(ticked.isItemChecked(0));
        assertTrue(ticked.isItemChecked(1));
    }

    @Test
    public void gstPaymentModeDocumentTypeStaffSavedShowInTheirLists() {
        MainActivity main = AppRun.openApp();
        ListView gst = addThroughForm(main, "GST", R.id.gstList, R.id.btn_gst_add, R.id.btn_gst_save,
                new int[]{R.id.gst_code, R.id.gst_name, R.id.gst_percentage}, new String[]{"SR", "Standard", "6"});
        assertEquals("SR", cell(gst, 0, "code"));

        ListView pay = addThroughForm(main, "Payment Modes", R.id.payList, R.id.btn_pay_add, R.id.btn_pym_save,
                new int[]{R.id.pym_code, R.id.pym_name}, new String[]{"CARD", "Credit Card"});
        assertEquals(1, pay.getAdapter().getCount());
        assertEquals("Credit Card", cell(pay, 0, "name"));
        // The payment mode opens again from its row and saves a new name in place.
        tap(pay, 0);
        form_payment_mode edit = AppRun.start(AppRun.nextStarted(main, 1));
        assertEquals("CARD", ((EditText) edit.findViewById(R.id.pym_code)).getText().toString());
        type(edit, R.id.pym_name, "Debit Card");
        edit.findViewById(R.id.btn_pym_save).performClick();
        // The count stays 1 after the second save, so the edit updated the row in place instead of
        // adding one.
        pay = list(main, "Payment Modes", R.id.payList);
        assertEquals(1, pay.getAdapter().getCount());
        assertEquals("Debit Card", cell(pay, 0, "name"));

        // This screen's add and save buttons use the plain ids btn_add and btn_save.
        ListView docs = addThroughForm(main, "Document Types", R.id.docList, R.id.btn_add, R.id.btn_save,
                new int[]{R.id.doc_code, R.id.doc_title, R.id.doc_prefix, R.id.doc_next_no}, new String[]{"INV", "Invoice", "IV", "1"});
        assertEquals("Invoice", cell(docs, 0, "title"));

        ListView staff = addThroughForm(main, "Staff", R.id.staffList, R.id.btn_staff_add, R.id.btn_staff_save,
                new int[]{R.id.staff_code, R.id.staff_name}, new String[]{"S1", "Siti"});
        assertEquals("Siti", cell(staff, 0, "name"));
    }

    @Test
    public void productFormRefusesEmptyNameAndSavesNothing() {
        MainActivity main = AppRun.openApp();
        Fragment products = AppRun.openScreen(main, "Products");
        form_product form = open(main, products.getView().findViewById(R.id.btn_product_add));
        type(form, R.id.pdt_code, "P001");
        // Only the code is filled in; the name is left empty.
        form.findViewById(R.id.btn_product_save).performClick();

        assertEquals("Name is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The refused save wrote no product row.
        assertEquals(0, AppRun.db("pcart_db").rawQuery("select * from t_product", null).getCount());
    }
}
