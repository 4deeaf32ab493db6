/*
 * Robolectric tests of how the dialer starts up and how its keypad works. The first launch creates
 * the Call Pranker folder on external storage and seeds prankList with one built-in prank, whose
 * number and sentences follow the locale. It then starts the welcome screen. A later launch reads
 * prankList from data.ser in PolicePrankCallActivity.dir instead. prankList is static, so tests
 * set it to null before relaunching to force a fresh load from the file that writeDataFile wrote.
 */
package net.evvebex;

import static net.evvebex.AppScreens.launchDialer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /**
     * Presses a key with a down and an up touch at the same instant and point.
     */
    private static void touchKey(PolicePrankCallActivity dialer, int id) {
        long t = SystemClock.uptimeMillis();
        dialer.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        dialer.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String digits(PolicePrankCallActivity dialer) {
        return ((EditText) dialer.findViewById(R.id.digits)).getText().toString();
    }

    @Test
    public void firstLaunchMakesFolderSeeds911AndOpensWelcome() {
        // Checked before the launch, to show that the launch itself creates the folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Call Pranker/");
        assertFalse(folder.exists());
        PolicePrankCallActivity dialer = launchDialer();
        assertTrue(folder.isDirectory());
        // A single built-in prank: 911 in the default locale, with three sentences that are raw
        // resources.
        assertEquals(1, PolicePrankCallActivity.prankList.size());
        Prank builtIn = PolicePrankCallActivity.prankList.get(0);
        assertEquals("911", builtIn.callNumber);
        assertTrue(builtIn.isSpecial);
        assertEquals(3, builtIn.sentenceList.size());
        assertEquals("android.resource://net.evvebex/raw/whatsemergency", builtIn.sentenceList.get(0).uri);
        // On a first launch the welcome screen is the first activity started.
        assertEquals(FirstScreenActivity.class.getName(),
                shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void britishCountryDials999() {
        launchDialer();
        assertEquals("999", PolicePrankCallActivity.prankList.get(0).callNumber);
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void italianLanguageDials112WithItalianSentences() {
        launchDialer();
        Prank builtIn = PolicePrankCallActivity.prankList.get(0);
        assertEquals("112", builtIn.callNumber);
        assertEquals(4, builtIn.sentenceList.size());
        assertEquals("Pronto carabinieri", builtIn.sentenceList.get(0).name);
    }

    @Test
    public void laterLaunchLoadsSavedPranksWithoutWelcome() throws Exception {
        // The first launch creates the folder that writeDataFile writes into; its welcome intent
        // is drained here.
        shadowOf(launchDialer()).getNextStartedActivity();
        ArrayList<Prank> saved = new ArrayList<Prank>();
        saved.add(new Prank("Pizza", "555", "Luigi", new ArrayList<Sentence>()));
        writeDataFile(saved);
        // Nulling the static list makes the next launch read data.ser.
        PolicePrankCallActivity.prankList = null;

        PolicePrankCallActivity dialer = launchDialer();
        assertEquals(1, PolicePrankCallActivity.prankList.size());
        assertEquals("Luigi", PolicePrankCallActivity.prankList.get(0).callName);
        // With saved pranks present, no welcome screen is started.
        assertNull(shadowOf(dialer).getNextStartedActivity());
    }

    @Test
    public void dataFileWithForeignClassIsRefused() throws Exception {
        launchDialer();
        ArrayList<Object> foreign = new ArrayList<Object>();
        // A Date is a class other than Prank, and the load refuses the whole file, leaving
        // prankList null.
        foreign.add(new Date());
        writeDataFile(foreign);
        PolicePrankCallActivity.prankList = null;

        launchDialer();
        assertNull(PolicePrankCallActivity.prankList);
    }

    private static void writeDataFile(Object list) throws Exception {
        // Java serialization into data.ser, the file the dialer loads at launch.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(PolicePrankCallActivity.dir, "data.ser")))) {
            out.writeObject(list);
        }
    }

    @Test
    public void keysAppendWithToneDeleteRemovesLastAndLongPressClears() {
        PolicePrankCallActivity dialer = launchDialer();
        touchKey(dialer, R.id.nine);
        touchKey(dialer, R.id.one);
        touchKey(dialer, R.id.star);
        touchKey(dialer, R.id.pound);
        // * and # append as typed; the first key plays DTMF 9 and the fourth, #, plays DTMF P.
        assertEquals("91*#", digits(dialer));
        assertEquals(ToneGenerator.TONE_DTMF_9, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(3).type());

        // A click deletes the last character, a long press clears the field, and a click on an
        // empty field leaves it empty.
        AppScreens.click(dialer, R.id.deleteButton);
        assertEquals("91*", digits(dialer));
        dialer.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits(dialer));
        AppScreens.click(dialer, R.id.deleteButton);
        assertEquals("", digits(dialer));
    }

    @Test
    public void dialStartsCallWithNumberAndEmptyFieldDialsNothing() {
        PolicePrankCallActivity dialer = launchDialer();
        // Drains the welcome screen so the checks below see only what dialing starts.
        shadowOf(dialer).getNextStartedActivity();
        AppScreens.click(dialer, R.id.dialButton);
        // An empty field starts no call.
        assertNull(shadowOf(dialer).getNextStartedActivity());

        touchKey(dialer, R.id.one);
        touchKey(dialer, R.id.two);
        AppScreens.click(dialer, R.id.dialButton);
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(PolicePrankCall2Activity.class.getName(), call.getComponent().getClassName());
        // The typed digits travel to the call screen as the "number" extra.
        assertEquals("12", call.getStringExtra("number"));
    }
}
