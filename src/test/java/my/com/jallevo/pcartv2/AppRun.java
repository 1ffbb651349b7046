package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Test helper: runs the app as Android would, one started activity after another.
public final class AppRun {

    private AppRun() {
    }

    // Runs the main looper (and lets background threads work) until the activity starts another one.
    public static Intent nextStarted(Activity activity, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Starts the launcher activity as the launcher intent does and follows the screens it opens.
    public static Activity launch() {
        Activity activity = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        while ((next = nextStarted(activity, 10)) != null) {
            activity = start(next);
        }
        return activity;
    }

    public static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static SQLiteDatabase db(String name) {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(name, 0, null);
    }

    // The app as a new user meets it: the splash creates the databases, the main screen sends the user to the
    // licence screen, and a trial is registered there; returns the main screen that then opens.
    public static MainActivity openApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity main = start(nextStarted(splash, 10));
        if (main.isFinishing()) {
            auth licence = start(shadowOf(main).getNextStartedActivity());
            licence.findViewById(R.id.btn_trial).performClick();
            form_register_trial trial = start(shadowOf(licence).getNextStartedActivity());
            ((EditText) trial.findViewById(R.id.reg_company_name)).setText("Test Company");
            trial.findViewById(R.id.btn_register_trial).performClick();
            main = start(shadowOf(trial).getNextStartedActivity());
        }
        return (MainActivity) main;
    }

    // Opens a screen from the main screen's menu by its title and returns it once shown.
    public static Fragment openScreen(MainActivity main, String title) {
        for (int i = 0; i < MainActivity.menu_entries.length; i++) {
            if (MainActivity.menu_entries[i][0].equals(title)) {
                main.open_screen(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new IllegalArgumentException("no menu entry " + title);
    }
}
