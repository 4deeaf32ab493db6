/*
 * Robolectric tests of the options menus of the dialer and the conversation manager, and of the
 * two settings. pick selects an options menu item through the activity's window and returns the
 * intent it started. Each item is then checked by the screen it opens or, for the ad-free item, by
 * the market page it views. The settings test sets values on the real settings screen and checks
 * that they land in the default shared preferences. It then feeds the dialer RESULT_CLOSE_ALL
 * results to see endcall_exit take effect.
 */
package net.evvebex;

import static net.evvebex.AppScreens.launchDialer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {

    private static Intent pick(Activity activity, int itemId) {
        // Asserts that the menu handled the item before reading what it started.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertMarketPage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=net.evvebex.prankcaller", intent.getDataString());
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void dialerMenuOpensManagerMarketSettingsAndAbout() {
        PolicePrankCallActivity dialer = launchDialer();
        // Drains the welcome screen that the first launch started.
        shadowOf(dialer).getNextStartedActivity();
        assertOpens(ConversationManagerActivity.class, pick(dialer, R.id.menu_conversation));
        assertMarketPage(pick(dialer, R.id.menu_adfree));
        assertOpens(SettingsActivity.class, pick(dialer, R.id.menu_settings));
        assertOpens(AboutActivity.class, pick(dialer, R.id.menu_about));
    }

    @Test
    public void managerMenuOpensMarketSettingsAndAbout() {
        // The dialer is launched first, as in the app, before the manager is built.
        launchDialer();
        ConversationManagerActivity manager = Robolectric.buildActivity(ConversationManagerActivity.class).setup().get();
        // Discards any intent the manager started while it was created, so pick reads only the
        // menu's.
        shadowOf(manager).getNextStartedActivity();
        assertMarketPage(pick(manager, R.id.menu_adfree));
        assertOpens(SettingsActivity.class, pick(manager, R.id.menu_settings));
        assertOpens(AboutActivity.class, pick(manager, R.id.menu_about));
    }

    @Test
    public void settingsChoicesReachTheCodeThatReadsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // List choice 4 is stored as the string "4"; the "1" here is only the test's fallback.
        AppScreens.chooseSetting("incall_rings", 4);
        assertEquals("4", prefs.getString("incall_rings", "1"));

        PolicePrankCallActivity dialer = launchDialer();
        Intent call = AppScreens.dial(dialer, "911");
        // With endcall_exit unset, a RESULT_CLOSE_ALL from the call leaves the dialer open.
        shadowOf(dialer).receiveResult(call, PolicePrankCallActivity.RESULT_CLOSE_ALL, null);
        assertFalse(dialer.isFinishing());

        // The index is unused for a check box; tapping it turns endcall_exit on.
        AppScreens.chooseSetting("endcall_exit", 0);
        assertTrue(prefs.getBoolean("endcall_exit", false));
        shadowOf(dialer).receiveResult(call, PolicePrankCallActivity.RESULT_CLOSE_ALL, null);
        assertTrue(dialer.isFinishing());
        // Once endcall_exit is on, the dialer passes RESULT_CLOSE_ALL on to its own caller as it
        // finishes.
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(dialer).getResultCode());
    }
}
