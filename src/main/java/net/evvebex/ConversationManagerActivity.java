/*
 * Lists the prank list held in the static field of PolicePrankCallActivity and lets the user edit
 * or delete its entries. Tapping a row, or choosing the edit context item, starts
 * PrankEditActivity with that row's position. The add button starts it with no position extra.
 * Deleting removes the recorded audio of each non-special sentence from disk and from the content
 * provider, drops the prank from the shared list, and rewrites data.ser with the whole remaining
 * list. Any result from the edit screen simply redraws the rows from the shared list.
 */
package net.evvebex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ConversationManagerActivity extends Activity {
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.prank_manager_layout);

		listView = (ListView) findViewById(R.id.listView1);
		// The adapter wraps the same static list object, so changes made by the edit screen or by
		// a delete appear once the views are invalidated.
		PrankAdapter adapter = new PrankAdapter(this, PolicePrankCallActivity.prankList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent editIntent = new Intent(ConversationManagerActivity.this, PrankEditActivity.class);
				// The position extra tells the edit screen which prank to load. All three starts
				// use request code 0, and onActivityResult does not look at the code.
				editIntent.putExtra("position", position);
				ConversationManagerActivity.this.startActivityForResult(editIntent, 0);
			}
		});
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.prank_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu was registered on a ListView, so its info is an AdapterContextMenuInfo, and its
		// position indexes prankList directly.
		AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_edit_prank:
			Intent editIntent = new Intent(this, PrankEditActivity.class);
			editIntent.putExtra("position", adapterMenuInfo.position);
			this.startActivityForResult(editIntent, 0);
			return true;
		case R.id.menu_delete_prank:
			File dataFile = new File(PolicePrankCallActivity.dir, "data.ser");
			// Special sentences are skipped. The built-in defaults are special and point at
			// packaged android.resource sounds, which cannot be deleted.
			for (Sentence sentence : PolicePrankCallActivity.prankList.get(adapterMenuInfo.position).sentenceList) {
				if (!sentence.special) {
					Uri uri = Uri.parse(sentence.uri);
					// The file path comes from the media row for the URI, so the file is deleted
					// first and the media row is deleted afterwards.
					File fdelete = new File(getRealPathFromURI(uri));
					fdelete.delete();
					getContentResolver().delete(uri, null, null);
				}
			}
			// Append is false, so the whole remaining list replaces the file. The stream is closed
			// even when writing fails.
			try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(dataFile, false))) {
				// The removal sits inside the try, after the stream has opened. If opening the
				// file throws, the prank stays in the list even though its audio is already gone.
				PolicePrankCallActivity.prankList.remove(adapterMenuInfo.position);
				out.writeObject(PolicePrankCallActivity.prankList);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// This redraws the visible rows, so the removed prank disappears without the adapter
			// being replaced.
			listView.invalidateViews();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Reads the DATA column of the first row returned for the content URI to get a file path,
	 * then closes the cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		try (Cursor cursor = getContentResolver().query(contentUri, null, null, null, null)) {
		cursor.moveToFirst();
		// If the query returns no row, moveToFirst fails and the following getString call throws
		// instead of returning a path.
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		return cursor.getString(idx);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(PolicePrankCallActivity.TAG, "On RESULT" + RESULT_CANCELED);
		// The rows are redrawn whatever the result code is, because the edit screen works on the
		// same shared list.
		listView.invalidateViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_police_prank_call2, menu);
		// Items are reached by their index in the inflated menu resource, so that resource must
		// keep this order: store page, settings, about.
		menu.getItem(0).setIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.evvebex.prankcaller")));
		menu.getItem(1).setIntent(new Intent(this, SettingsActivity.class));
		menu.getItem(2).setIntent(new Intent(this, AboutActivity.class));
		return true;
	}

	/**
	 * The add button starts the edit screen without a position extra, unlike the row and
	 * context-menu paths.
	 */
	public void onButtonClick(View v) {
		Intent editIntent = new Intent(this, PrankEditActivity.class);
		this.startActivityForResult(editIntent, 0);
	}
}
