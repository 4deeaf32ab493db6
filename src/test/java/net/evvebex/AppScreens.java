package net.evvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does, for the tests. */
final class AppScreens {
    private AppScreens() {
    }

    static PolicePrankCallActivity launchDialer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.evvebex", PolicePrankCallActivity.class.getName());
        return Robolectric.buildActivity(PolicePrankCallActivity.class, launcher).setup().get();
    }

    /** Types the number into the dialer and dials it; gives the call screen's intent. */
    static Intent dial(PolicePrankCallActivity dialer, String number) {
        ((EditText) dialer.findViewById(R.id.digits)).setText(number);
        click(dialer, R.id.dialButton);
        Intent call = shadowOf(dialer).getNextStartedActivity();
        while (call != null && !call.getComponent().getClassName().equals(PolicePrankCall2Activity.class.getName()))
            call = shadowOf(dialer).getNextStartedActivity();
        return call;
    }

    /** Opens the screen that parent started last, which must be of the given class. */
    static <T extends Activity> T opened(Activity parent, Class<T> screen) {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished child's result back to the parent that started it for result. */
    static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run until the condition holds, in real time too. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** Opens the context menu of a view, or of a list's row, and picks the item. */
    static void contextItem(View target, int itemId) {
        if (target.getParent() instanceof ListView)
            ((ListView) target.getParent()).showContextMenuForChild(target);
        else
            target.showContextMenu();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** Opens the settings screen and taps a preference; a list's choice is then picked by index. */
    static void chooseSetting(String key, int choice) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, 0);
                idle();
                if (item instanceof ListPreference) {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
                    idle();
                }
                return;
            }
        }
        fail("no setting " + key);
    }
}
