/*
 * Robolectric tests of the call screen as the dialer starts it, run on the main looper's clock.
 * setUp picks the first incall_rings choice and launches the dialer, and each call is built from
 * the intent the dialer started. Every sound lasts one second and is logged in played, where index
 * 0 is the ring and later entries are sentences, so counts tell ringing from talking. waitUntil
 * advances the looper in 200 ms steps while also letting real time pass, because the ring time is
 * asserted in wall-clock milliseconds.
 */
package net.evvebex;

import static net.evvebex.AppScreens.click;
import static net.evvebex.AppScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Filled by the media info provider as players get their sources, and read from test lambdas
     * while the looper runs.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
    private PolicePrankCallActivity dialer;

    @Before
    public void setUp() {
        // Every sound, the ring included, plays for one second of the main looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // MediaInfo(1000, 0) gives a one-second duration with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // The setting is chosen before the dialer launches, so each call rings by the same choice.
        AppScreens.chooseSetting("incall_rings", 0);
        dialer = AppScreens.launchDialer();
    }

    /**
     * Uses the very intent the dialer started, so extras such as the number reach the call screen
     * as they do in the app.
     */
    private PolicePrankCall2Activity call(String number) {
        return Robolectric.buildActivity(PolicePrankCall2Activity.class, AppScreens.dial(dialer, number))
                .setup().get();
    }

    private static String text(PolicePrankCall2Activity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    /**
     * Built-in sentences are raw resources addressed by an android.resource uri, wrapped as a
     * DataSource so they compare with what a player was given.
     */
    private static DataSource sentence(String name) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://net.evvebex/raw/" + name));
    }

    /** Taps the call screen until the next sentence starts; taps while one plays are ignored. */
    private void tapUntilPlayed(PolicePrankCall2Activity call, int sounds) throws InterruptedException {
        waitUntil(() -> {
            call.findViewById(R.id.callCard).performClick();
            return played.size() == sounds;
        });
    }

    @Test
    public void builtInCallRingsThenPlaysOneSentencePerTapAndCloses() throws Exception {
        // Wall-clock start, since the ring duration below is checked in real milliseconds.
        long dialed = System.currentTimeMillis();
        PolicePrankCall2Activity call = call("911");
        // For the built-in prank the name field shows the dialed number and the number field stays
        // empty.
        assertEquals("911", text(call, R.id.namesc));
        assertEquals("", text(call, R.id.phoneNumber));

        waitUntil(() -> played.size() == 2);
        long ringing = System.currentTimeMillis() - dialed;
        // Between dialing and the first sentence, roughly four to ten seconds of real time may
        // pass.
        assertTrue("rang " + ringing + " ms", ringing >= 3800 && ringing < 9800);
        assertEquals(sentence("whatsemergency"), played.get(1));

        // Once the first sentence ends, the call waits for a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Lets real time pass as well before checking that no third sound began without a tap.
        Thread.sleep(300);
        assertEquals(2, played.size());

        tapUntilPlayed(call, 3);
        assertEquals(sentence("where"), played.get(2));
        tapUntilPlayed(call, 4);
        assertEquals(sentence("sendcar"), played.get(3));
        // After sendcar, the last of the three built-in sentences, the call closes with no further
        // tap.
        waitUntil(call::isFinishing);
        assertEquals(4, played.size());
        // RESULT_CLOSE_ALL is the code the dialer acts on according to endcall_exit (see
        // MenuAndSettingsTest).
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(call).getResultCode());
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // The last tone played is the prompt tone as the call ends.
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, tones.get(tones.size() - 1).type());
    }

    @Test
    public void onePrankSentencePlaysThenTheCallEndsByItself() throws Exception {
        // Adds a prank for number 42 with one recorded sentence, going through the manager and
        // editor as a user would.
        ConversationManagerActivity manager = Robolectric.buildActivity(ConversationManagerActivity.class).setup().get();
        click(manager, R.id.addButton);
        PrankEditActivity editor = AppScreens.opened(manager, PrankEditActivity.class);
        PrankEditorTest.type(editor, "Short", "42", "Bob");
        Uri hi = PrankEditorTest.newSentence(editor, "Hi");
        click(editor, R.id.doneButton);

        PolicePrankCall2Activity call = call("42");
        waitUntil(call::isFinishing);
        // The ring plus the single sentence; with no sentence left, the call ends without waiting
        // for a tap.
        assertEquals(2, played.size());
        // The recorded sentence plays from its MediaStore uri.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), hi), played.get(1));
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(call).getResultCode());
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, tones.get(tones.size() - 1).type());
    }

    @Test
    public void aPrankCallEndedWhileRingingLetsTheNextCallRun() throws Exception {
        // Ending a call while it rings must not block the next call. played then holds the first
        // call's ring and the ring of 31337, which has no prank, so the count is 2.
        click(call("911"), R.id.endButton);
        PolicePrankCall2Activity next = call("31337");
        waitUntil(next::isFinishing);
        assertEquals(2, played.size());
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(next).getResultCode());
    }

    @Test
    public void aCallWaitingForATapEndsByTheButtonOrBack() throws Exception {
        // Shadows in creation order: 0 and 1 are the first call's ring and sentence, and 2 and 3
        // are the second call's.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PolicePrankCall2Activity call = call("911");
        // The first call's sentence player is released, so the call is waiting for a tap.
        waitForTap(players, 1);
        click(call, R.id.endButton);
        assertTrue(call.isFinishing());
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(call).getResultCode());

        PolicePrankCall2Activity second = call("911");
        waitForTap(players, 3);
        // Back arrives as a down event followed by an up event, as a device sends it.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(second).getResultCode());
    }

    /** Waits until the sentence's player is released; like a device's, it then throws when asked whether it plays. */
    private static void waitForTap(List<ShadowMediaPlayer> players, int sentence) throws InterruptedException {
        // The size check keeps get from running before the sentence's player exists.
        waitUntil(() -> players.size() > sentence && players.get(sentence).getState() == ShadowMediaPlayer.State.END);
        players.get(sentence).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    @Test
    public void unknownNumberRingsOnlyAndShowsTheNumber() throws Exception {
        // 555 matches no prank, so the name field shows the number and only the ring plays before
        // the call closes.
        PolicePrankCall2Activity call = call("555");
        assertEquals("555", text(call, R.id.namesc));
        waitUntil(call::isFinishing);
        assertEquals(1, played.size());
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(call).getResultCode());
    }

    @Test
    public void endButtonOrBackStopsTheRunningCall() {
        PolicePrankCall2Activity call = call("555");
        click(call, R.id.endButton);
        assertTrue(call.isFinishing());
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(call).getResultCode());

        call = call("555");
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(call.isFinishing());
        assertEquals(PolicePrankCallActivity.RESULT_CLOSE_ALL, shadowOf(call).getResultCode());
    }

    @Test
    public void speakerToggleSetsMusicVolumeToMaximumOrOne() {
        PolicePrankCall2Activity call = call("555");
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at volume 1, and each speaker tap flips it between the stream's
        // maximum and 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(call, R.id.audioButton);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(call, R.id.audioButton);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Ends the call so that nothing keeps playing after the test.
        click(call, R.id.endButton);
    }
}
