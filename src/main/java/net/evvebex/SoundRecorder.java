/*
 * Records microphone sound as AMR narrowband audio in a 3GPP container. The recorder writes
 * straight into a MediaStore audio entry that it creates, through a write descriptor opened on
 * that entry's content uri. The record, stop, accept and discard buttons drive one shared state,
 * recordingUri, which names the current take. Record sets it, accept returns it, and
 * deleteRecording removes the take and clears it. setButtons keeps record and accept disabled
 * while a take runs and enables stop only then, and discard relies on that to tell whether it must
 * stop first.
 */
package net.evvebex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Records one sentence from the microphone into a new MediaStore audio entry. Accept returns the
 * entry's content uri as the result's data; discard deletes the entry and returns no data.
 */
public class SoundRecorder extends Activity {
	/**
	 * Created anew for each take and released by onStopButton, which assumes a take was started.
	 */
	private MediaRecorder recorder;
	/**
	 * Write descriptor for the entry's file, kept open until the take stops because the recorder
	 * writes through it.
	 */
	private ParcelFileDescriptor output;
	/**
	 * Null when there is no take; otherwise the MediaStore entry of the latest take, which a new
	 * take or a discard deletes.
	 */
	private Uri recordingUri;
	private TextView stateMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		stateMessage = (TextView) findViewById(R.id.stateMessage1);
	}

	public void onRecordButton(View v) {
		// A new take replaces the one recorded before it.
		deleteRecording();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, "sentence");
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
		// The insert creates an entry titled "sentence" and returns its content uri; the file
		// behind it is then opened in mode "w".
		recordingUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		try {
			output = getContentResolver().openFileDescriptor(recordingUri, "w");
			recorder = new MediaRecorder();
			// MediaRecorder needs this order: audio source, then output format, then encoder and
			// output file, then prepare before start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(output.getFileDescriptor());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			// On failure the buttons and message stay as they were, and recordingUri still names
			// the new entry, so the next take or a discard deletes it.
			e.printStackTrace();
			return;
		}
		stateMessage.setText(R.string.recording);
		setButtons(true);
	}

	public void onStopButton(View v) {
		// stop finishes writing the 3GPP file before release frees the recorder; the descriptor is
		// closed only after both.
		recorder.stop();
		recorder.release();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		stateMessage.setText(R.string.recording_stopped);
		setButtons(false);
	}

	public void onAcceptButton(View v) {
		// The take is kept, and the caller gets the entry's content uri as the result's data.
		setResult(RESULT_OK, new Intent().setData(recordingUri));
		finish();
	}

	public void onDiscardButton(View v) {
		// Stop is enabled only while a take runs (see setButtons), so a running take is stopped
		// before its file is deleted.
		if (findViewById(R.id.stopButton).isEnabled())
			onStopButton(v);
		deleteRecording();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Accept follows record's state, so a take can be accepted only once it has stopped.
	 */
	private void setButtons(boolean recording) {
		findViewById(R.id.recordButton).setEnabled(!recording);
		findViewById(R.id.stopButton).setEnabled(recording);
		findViewById(R.id.acceptButton).setEnabled(!recording);
	}

	/**
	 * Deletes the recording's file, named in the _data column, and its MediaStore entry.
	 */
	private void deleteRecording() {
		if (recordingUri == null)
			return;
		Cursor cursor = getContentResolver().query(recordingUri,
				new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
		// A uri with no row leaves no file to remove, but the entry itself is still deleted below.
		if (cursor.moveToFirst())
			new File(cursor.getString(0)).delete();
		cursor.close();
		getContentResolver().delete(recordingUri, null, null);
		// Cleared so that a later call returns at once instead of deleting again.
		recordingUri = null;
	}
}
