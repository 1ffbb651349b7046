/*
 * Walks the app's first screens. The splash creates the databases and opens the main screen, or
 * login once a user exists. Login checks the name and password and records the user who got in.
 * The main screen, lacking a client key, finishes itself and hands over to the licence screen,
 * where a trial or an activation key stores the key and reopens it. The last test checks which
 * permissions the main screen asks for. Most tests set up the splash first so the databases exist
 * before rows are written to them.
 */
package my.com.jallevo.pcartv2;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The start: splash, login and the licence gate of the main screen.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static SQLiteDatabase db(String name) {
        return AppRun.db(name);
    }

    static String opened(Intent intent) {
        // Returns the class the intent names, so a test can say which screen was started.
        return intent.getComponent().getClassName();
    }

    @Test
    public void splashCreatesDatabasesAndOpensMainScreenWithoutUsers() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With t_user empty the main screen comes next. The transaction database must hold the
        // invoice header table, and the archive database at least one table.
        assertEquals(MainActivity.class.getName(), opened(AppRun.nextStarted(splash, 10)));
        Cursor tables = db("pcart_transaction_db").rawQuery("select name from sqlite_master where name = 't_invoice_header'", null);
        assertEquals(1, tables.getCount());
        tables = db("pcart_archive_db").rawQuery("select name from sqlite_master where type = 'table'", null);
        assertTrue(tables.getCount() > 0);
    }

    @Test
    public void splashOpensLoginWhenUsersExist() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The user row is written after setup yet still leads to login, so the test relies on the
        // splash choosing its next screen later, during the wait in nextStarted.
        db("pcart_db").execSQL("insert into t_user (usr_full_name, usr_name, usr_password, usr_group) values ('Ali', 'ali', 'secret', 'ADMIN')");
        assertEquals(login.class.getName(), opened(AppRun.nextStarted(splash, 10)));
    }

    @Test
    public void loginLetsUserInAndRefusesWrongPassword() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        db("pcart_db").execSQL("insert into t_user (usr_full_name, usr_name, usr_password, usr_group) values ('Ali', 'ali', 'secret', 'ADMIN')");
        login screen = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) screen.findViewById(R.id.fld_login_name)).setText("ali");
        ((EditText) screen.findViewById(R.id.fld_login_password)).setText("wrong");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals("Invalid Login", ShadowToast.getTextOfLatestToast());
        // A failed login starts no activity. The correct password opens the main screen and writes
        // the user's name to t_user_active.
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.fld_login_password)).setText("secret");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), opened(shadowOf(screen).getNextStartedActivity()));
        Cursor active = db("pcart_db").rawQuery("select aur_name from t_user_active", null);
        assertTrue(active.moveToFirst());
        assertEquals("ali", active.getString(0));
    }

    @Test
    public void mainScreenWithoutClientKeyShowsLicenceScreenAndTrialOpensIt() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a client key in t_setting, the main screen finishes at once and starts the
        // licence screen instead.
        assertTrue(main.isFinishing());
        auth licence = AppRun.start(shadowOf(main).getNextStartedActivity());

        licence.findViewById(R.id.btn_trial).performClick();
        form_register_trial trial = AppRun.start(shadowOf(licence).getNextStartedActivity());
        ((EditText) trial.findViewById(R.id.reg_company_name)).setText("Kedai Ali");
        trial.findViewById(R.id.btn_register_trial).performClick();

        MainActivity opened = AppRun.start(shadowOf(trial).getNextStartedActivity());
        // The main screen started after the trial stays open, since a client key is now stored.
        assertTrue(!opened.isFinishing());
        Cursor setting = db("pcart_db").rawQuery("select set_client_key, set_company_name from t_setting", null);
        assertTrue(setting.moveToFirst());
        // A trial stores the word TRIAL as the client key beside the company name entered.
        assertEquals("TRIAL", setting.getString(0));
        assertEquals("Kedai Ali", setting.getString(1));
    }

    @Test
    public void licenceKeyActivatedIsStoredAndOpensMainScreen() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        auth licence = AppRun.start(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
        ((EditText) licence.findViewById(R.id.txt_license_key)).setText("KEY-1234");
        licence.findViewById(R.id.btn_activate).performClick();

        MainActivity main = AppRun.start(shadowOf(licence).getNextStartedActivity());
        assertFalse(main.isFinishing());
        Cursor setting = db("pcart_db").rawQuery("select set_client_key, set_special_password from t_setting", null);
        assertTrue(setting.moveToFirst());
        // An activated key is stored as both the client key and the special password.
        assertEquals("KEY-1234", setting.getString(0));
        assertEquals("KEY-1234", setting.getString(1));
    }

    @Test
    public void mainScreenAsksForMissingPermissionsOnly() {
        MainActivity main = AppRun.openApp();
        // Camera and fine location are among the permissions requested on a fresh start.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With all eight permissions granted, a new main screen asks for none.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
