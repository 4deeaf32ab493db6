/*
 * Robolectric tests of the prank manager and editor: creating, editing, deleting and reordering
 * pranks and their recorded sentences, choosing a picture and playing a sentence. setUp launches
 * the dialer, which seeds the built-in prank at index 0, drains its welcome screen and then builds
 * the manager. The static helpers walk the editor's child screens as a user does. The sound
 * recorder, the title dialog and the position picker are each opened from the editor's last
 * started intent, and their results are handed back with returnResult. Saved state is checked by
 * reading data.ser directly, and recordings by the file that their MediaStore _data column names.
 * CallTest reuses type and newSentence.
 */
package net.evvebex;

import static net.evvebex.AppScreens.click;
import static net.evvebex.AppScreens.contextItem;
import static net.evvebex.AppScreens.opened;
import static net.evvebex.AppScreens.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrankEditorTest {
    private ConversationManagerActivity manager;

    @Before
    public void setUp() {
        // Every sound lasts one second with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(AppScreens.launchDialer()).getNextStartedActivity();
        manager = Robolectric.buildActivity(ConversationManagerActivity.class).setup().get();
    }

    private PrankEditActivity addPrank() {
        click(manager, R.id.addButton);
        return opened(manager, PrankEditActivity.class);
    }

    private PrankEditActivity editBuiltIn() {
        ListView list = (ListView) manager.findViewById(R.id.listView1);
        // Row 0 is the built-in prank that the dialer seeded.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return opened(manager, PrankEditActivity.class);
    }

    /**
     * Sets the title, number and caller name; an empty string leaves a field blank.
     */
    static void type(PrankEditActivity editor, String title, String number, String name) {
        ((EditText) editor.findViewById(R.id.prankEdit)).setText(title);
        ((EditText) editor.findViewById(R.id.phoneEdit)).setText(number);
        ((EditText) editor.findViewById(R.id.nameEdit)).setText(name);
    }

    /** Records a take in the sound recorder that the editor opened, and accepts it. */
    static Uri recordAndAccept(PrankEditActivity editor) {
        // The recorder must be the screen the editor started last, so call this right after the
        // click that opens it.
        SoundRecorder recorder = opened(editor, SoundRecorder.class);
        click(recorder, R.id.recordButton);
        click(recorder, R.id.stopButton);
        click(recorder, R.id.acceptButton);
        returnResult(recorder, editor);
        // The accepted data is the new MediaStore entry's uri, which the editor stores for the
        // sentence.
        return shadowOf(recorder).getResultIntent().getData();
    }

    /** Names the sentence in the title dialog that the editor opened; null cancels. */
    static void nameSentence(PrankEditActivity editor, String title) {
        SentenceDetailActivity dialog = opened(editor, SentenceDetailActivity.class);
        if (title == null) {
            // button2 cancels the dialog; button1 below confirms the typed title.
            click(dialog, R.id.button2);
        } else {
            ((EditText) dialog.findViewById(R.id.sentenceTitleSetter)).setText(title);
            click(dialog, R.id.button1);
        }
        returnResult(dialog, editor);
    }

    static Uri newSentence(PrankEditActivity editor, String title) {
        // registerButton opens the recorder, and once the take is accepted the editor opens the
        // title dialog, in that order.
        click(editor, R.id.registerButton);
        Uri recording = recordAndAccept(editor);
        nameSentence(editor, title);
        return recording;
    }

    static File recordingFile(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The _data column names the file; the result is null when the uri has no row.
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    private static View row(PrankEditActivity editor, int position) {
        ListView list = (ListView) editor.findViewById(R.id.draggableListView);
        // Idles first so the list lays out rows for its latest data, since getChildAt sees only
        // laid-out rows.
        AppScreens.idle();
        return list.getChildAt(position);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Prank> dataFile() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(new File(PolicePrankCallActivity.dir, "data.ser")))) {
            // data.ser holds the ArrayList of Prank that the app serialized, hence the unchecked
            // cast.
            return (ArrayList<Prank>) in.readObject();
        }
    }

    private static String latestToast() {
        // The toast's view is a TextView that holds the message.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void newPrankWithTwoSentencesIsSavedAndListedAfterRelaunch() throws Exception {
        PrankEditActivity editor = addPrank();
        type(editor, "Pizza", "555", "Luigi");
        Uri hello = newSentence(editor, "Hello");
        // A recording is a MediaStore audio entry, so its uri is the external audio content uri
        // followed by an id.
        assertTrue(hello.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(recordingFile(hello).isFile());
        newSentence(editor, "Bye");
        // Rows number their sentences from 1, so the second row shows "2".
        assertEquals("2", ((TextView) row(editor, 1).findViewById(R.id.sentenceNumber)).getText().toString());
        click(editor, R.id.doneButton);
        assertTrue(editor.isFinishing());
        assertEquals("Prank saved", latestToast());

        // Index 1, because the built-in prank stays at index 0 and new pranks follow it.
        Prank saved = dataFile().get(1);
        assertEquals("Pizza", saved.title);
        assertEquals("Luigi", saved.callName);
        assertEquals("Hello", saved.sentenceList.get(0).name);
        assertEquals(hello.toString(), saved.sentenceList.get(0).uri);
        assertEquals("Bye", saved.sentenceList.get(1).name);

        // Clearing the static list makes the relaunch read data.ser.
        PolicePrankCallActivity.prankList = null;
        AppScreens.launchDialer();
        ConversationManagerActivity relaunched = Robolectric.buildActivity(ConversationManagerActivity.class).setup().get();
        ListView list = (ListView) relaunched.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the new prank, showing its title and number.
        assertEquals("Pizza", ((TextView) list.getChildAt(1).findViewById(R.id.prankTitle)).getText().toString());
        assertEquals("555", ((TextView) list.getChildAt(1).findViewById(R.id.prankNumber)).getText().toString());
    }

    @Test
    public void discardingARecordingGivesNoDataAndAddsNoSentence() {
        PrankEditActivity editor = addPrank();
        click(editor, R.id.registerButton);
        SoundRecorder recorder = opened(editor, SoundRecorder.class);
        click(recorder, R.id.recordButton);
        // Discarding during a take stops it, deletes its entry and cancels with no data.
        click(recorder, R.id.discardButton);
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertNull(shadowOf(recorder).getResultIntent());
        returnResult(recorder, editor);
        // No title dialog follows a cancelled recording.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(0, ((ListView) editor.findViewById(R.id.draggableListView)).getAdapter().getCount());
        // No audio entry is left in MediaStore.
        try (Cursor recordings = editor.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, recordings.getCount());
        }
    }

    @Test
    public void editingTheTitleSavesTheChangedPrank() throws Exception {
        PrankEditActivity editor = editBuiltIn();
        assertEquals("911", ((EditText) editor.findViewById(R.id.phoneEdit)).getText().toString());
        ((EditText) editor.findViewById(R.id.prankEdit)).setText("Sheriff");
        // Back saves an edited prank as Done does, and shows the same toast.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals("Prank saved", latestToast());
        // Once the result is handed back, the manager's row shows the new title.
        returnResult(editor, manager);
        assertEquals("Sheriff", dataFile().get(0).title);
        ListView list = (ListView) manager.findViewById(R.id.listView1);
        AppScreens.idle();
        assertEquals("Sheriff", ((TextView) list.getChildAt(0).findViewById(R.id.prankTitle)).getText().toString());
    }

    @Test
    public void deletingPranksRemovesTheirRecordingsButNotBuiltInSounds() throws Exception {
        PrankEditActivity editor = addPrank();
        // An empty caller name is accepted.
        type(editor, "Pizza", "555", "");
        File recording = recordingFile(newSentence(editor, "Hello"));
        click(editor, R.id.doneButton);
        returnResult(editor, manager);
        ListView list = (ListView) manager.findViewById(R.id.listView1);
        AppScreens.idle();
        assertTrue(recording.exists());

        // Deleting a user prank also deletes its recording's file.
        contextItem(list.getChildAt(1), R.id.menu_delete_prank);
        assertFalse(recording.exists());
        assertEquals(1, list.getAdapter().getCount());
        // Only the built-in 911 prank remains in the saved file.
        assertEquals("911", dataFile().get(0).callNumber);

        // Deleting the built-in prank too leaves an empty saved list; its sounds are raw resources
        // rather than recordings.
        contextItem(list.getChildAt(0), R.id.menu_delete_prank);
        assertEquals(0, dataFile().size());
    }

    @Test
    public void emptyTitleWarnsFirstThenDiscardsTheNewPrankAndItsRecordings() throws Exception {
        PrankEditActivity editor = addPrank();
        ((EditText) editor.findViewById(R.id.phoneEdit)).setText("555");
        File recording = recordingFile(newSentence(editor, "Hello"));
        // With an empty title, the first Done only shows the toast_click_back text and keeps the
        // editor open.
        click(editor, R.id.doneButton);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.toast_click_back), latestToast());

        // The second Done discards the new prank: its recording is deleted, prankList keeps only
        // the built-in prank, and data.ser is never written.
        click(editor, R.id.doneButton);
        assertTrue(editor.isFinishing());
        assertFalse(recording.exists());
        assertEquals(1, PolicePrankCallActivity.prankList.size());
        assertFalse(new File(PolicePrankCallActivity.dir, "data.ser").exists());
    }

    @Test
    public void tabsFollowTheTogglesAndSwipes() {
        PrankEditActivity editor = addPrank();
        ViewPager pager = (ViewPager) editor.findViewById(R.id.viewPager);
        ToggleButton info = (ToggleButton) editor.findViewById(R.id.button1);
        ToggleButton sentences = (ToggleButton) editor.findViewById(R.id.button2);
        // button2 selects the sentences page; the two toggles work as a pair, with one checked per
        // page.
        click(editor, R.id.button2);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(info.isChecked());
        assertTrue(sentences.isChecked());

        // A fake drag to the right by the pager's full width swipes back to page 0, and the
        // toggles follow the page.
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth());
        pager.endFakeDrag();
        AppScreens.idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(info.isChecked());
        assertFalse(sentences.isChecked());
    }

    @Test
    public void galleryPictureShowsAndIsSavedWithThePrank() throws Exception {
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Robolectric's MediaStore returns this bitmap for any thumbnail, so identity shows that
        // the shown image is the thumbnail.
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A real image entry, so its uri ends in a numeric media id.
        Uri picture = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        PrankEditActivity editor = addPrank();
        type(editor, "Pizza", "555", "Luigi");
        ImageView image = (ImageView) editor.findViewById(R.id.prankImage);
        contextItem(image, R.id.menu_imagefromgallery);
        // The gallery pick goes through a chooser that wraps an ACTION_GET_CONTENT intent.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result is delivered for the chooser intent that was actually started.
        shadowOf(editor).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        assertSame(thumbnail, ((BitmapDrawable) image.getDrawable()).getBitmap());

        click(editor, R.id.doneButton);
        // The picture is saved as its content uri string.
        assertEquals(picture.toString(), dataFile().get(1).pictureUri);
    }

    @Test
    public void aPictureWithoutANumericMediaUriIsRefused() throws Exception {
        PrankEditActivity editor = addPrank();
        type(editor, "Pizza", "555", "Luigi");
        ImageView image = (ImageView) editor.findViewById(R.id.prankImage);
        Drawable unknown = image.getDrawable();
        // The camera gives only a thumbnail in its extras, with no picture uri.
        contextItem(image, R.id.menu_imagefromcamera);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(editor).receiveResult(camera, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The camera's result is refused with the toast_click_back text.
        assertEquals(editor.getString(R.string.toast_click_back), latestToast());

        // A document provider's uri ends in no media id.
        contextItem(image, R.id.menu_imagefromgallery);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        // The image view keeps the drawable it had before.
        assertSame(unknown, image.getDrawable());

        click(editor, R.id.doneButton);
        // Neither refused picture is saved with the prank.
        assertNull(dataFile().get(1).pictureUri);
    }

    @Test
    public void editTitleChangesTheNameAndAnEmptyTitleLeavesIt() {
        PrankEditActivity editor = editBuiltIn();
        List<Sentence> sentences = PolicePrankCallActivity.prankList.get(0).sentenceList;
        // Cancelling the title dialog keeps the built-in name.
        contextItem(row(editor, 0), R.id.menu_edit_sentence_title);
        nameSentence(editor, null);
        assertEquals("Whats' your emergency", sentences.get(0).name);

        contextItem(row(editor, 0), R.id.menu_edit_sentence_title);
        nameSentence(editor, "Hi there");
        assertEquals("Hi there", sentences.get(0).name);
        // The row's title is refreshed as well as the model.
        assertEquals("Hi there", ((TextView) row(editor, 0).findViewById(R.id.sentenceTitle)).getText().toString());
    }

    @Test
    public void recordingASentenceAgainReplacesAndDeletesTheOldRecording() {
        PrankEditActivity editor = editBuiltIn();
        Sentence first = PolicePrankCallActivity.prankList.get(0).sentenceList.get(0);
        contextItem(row(editor, 0), R.id.menu_edit_sentence_sound);
        // A new take replaces the sentence's uri, and special turns false once the sound is a
        // recording.
        Uri firstTake = recordAndAccept(editor);
        assertEquals(firstTake.toString(), first.uri);
        assertFalse(first.special);
        File firstFile = recordingFile(firstTake);

        contextItem(row(editor, 0), R.id.menu_edit_sentence_sound);
        Uri secondTake = recordAndAccept(editor);
        assertEquals(secondTake.toString(), first.uri);
        // Recording the same sentence again deletes the previous take's file.
        assertFalse(firstFile.exists());
        assertTrue(recordingFile(secondTake).exists());
    }

    @Test
    public void deletingASentenceDeletesItsRecordingUnlessBuiltIn() {
        PrankEditActivity editor = addPrank();
        File recording = recordingFile(newSentence(editor, "Hello"));
        contextItem(row(editor, 0), R.id.menu_delete_sentence);
        assertFalse(recording.exists());
        assertEquals(0, ((ListView) editor.findViewById(R.id.draggableListView)).getAdapter().getCount());

        editor = editBuiltIn();
        contextItem(row(editor, 0), R.id.menu_delete_sentence);
        // Deleting the built-in prank's first sentence moves the next one, "Where's it", to index
        // 0.
        assertEquals("Where's it", PolicePrankCallActivity.prankList.get(0).sentenceList.get(0).name);
    }

    /** Moves a sentence with the position picker, turning its wheel by a drag of the given items. */
    private static void move(PrankEditActivity editor, int position, int itemsDragged) {
        contextItem(row(editor, position), R.id.menu_edit_sentence_position);
        PickerActivity picker = opened(editor, PickerActivity.class);
        View wheel = picker.findViewById(R.id.wheelView1);
        // A third of the wheel's height is taken as one item's height.
        float itemHeight = wheel.getHeight() / 3f;
        // Presses one pixel above the wheel's bottom and releases itemsDragged items higher; for
        // example, 2 items on a 300-pixel wheel go from y 299 to y 99.
        float y = wheel.getHeight() - 1;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y - itemsDragged * itemHeight, 0));
        click(picker, R.id.button1);
        returnResult(picker, editor);
    }

    private static String names(List<Sentence> sentences) {
        StringBuilder names = new StringBuilder();
        for (Sentence sentence : sentences)
            names.append(sentence.name.charAt(sentence.name.length() - 1));
        return names.toString();
    }

    @Test
    public void movingASentenceUpOrDownReordersTheList() {
        PrankEditActivity editor = editBuiltIn();
        List<Sentence> sentences = PolicePrankCallActivity.prankList.get(0).sentenceList;
        assertEquals("ytr", names(sentences));
        // With no drag the wheel picks position 0, and a drag of n items picks position n. So
        // move(2, 0) puts the third sentence first, and move(0, 2) puts the first one last.
        move(editor, 2, 0);
        assertEquals("ryt", names(sentences));
        assertEquals("Sending car", ((TextView) row(editor, 0).findViewById(R.id.sentenceTitle)).getText().toString());
        move(editor, 0, 2);
        assertEquals("ytr", names(sentences));

        // Cancelling the picker leaves the order.
        contextItem(row(editor, 0), R.id.menu_edit_sentence_position);
        PickerActivity picker = opened(editor, PickerActivity.class);
        // button2 cancels the picker, so no new position is applied.
        click(picker, R.id.button2);
        returnResult(picker, editor);
        assertEquals("ytr", names(sentences));
    }

    @Test
    public void tappingASentencePlaysIt() {
        PrankEditActivity editor = editBuiltIn();
        click(editor, R.id.button2);
        ListView list = (ListView) editor.findViewById(R.id.draggableListView);
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Opens the sentences page first, then taps row 1, the built-in "where" sentence.
        list.performItemClick(row(editor, 1), 1, 1);
        // The last player created is the one the tap started.
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertEquals(DataSource.toDataSource(editor, Uri.parse("android.resource://net.evvebex/raw/where")),
                played.getDataSource());
    }
}
