/*
 * Edits one prank across two pager pages: one page holds the title, number, name and picture, and
 * the other holds the prank's sentence list. With a "position" extra it edits that entry of
 * PolicePrankCallActivity.prankList; without extras it builds a new prank. Sound, title, order and
 * picture changes come back through startActivityForResult, and onActivityResult applies each
 * reply to sentenceList or imageUri and redraws the list. onDone, which Back also runs, either
 * stores the prank and rewrites the data file or, when the title or number is empty, asks for a
 * second press before leaving. The modified and pressAgain flags link these paths.
 */
package net.evvebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.WelvoVik.HoloEverywhere.HoloToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class PrankEditActivity extends Activity {
	public static final int RESULT_NEW_RECORDED_SOUND = 0;
	public static final int RESULT_SENTENCE_TITLE_TEXT = 1;
	public static final int RESULT_EDITED_RECORDED_SOUND = 2;
	public static final int RESULT_EDIT_SENTENCE_TITLE_TEXT = 3;
	public static final int RESULT_EDITED_POSITION = 4;
	public final static int SELECT_PICTURE_FROM_CAMERA = 5;
	public final static int SELECT_PICTURE_FROM_GALLERY = 6;
	private static final String TAG = "my_activity";
	private ArrayList<Sentence> sentenceList;
	private String audioFileUri;
	private ViewPager viewPager;
	public static final int NUM_AWESOME_VIEWS = 2;
	private EditText titleView;
	private EditText phoneView;
	private EditText nameView;
	private ToggleButton tb1;
	private ToggleButton tb2;
	private ImageView prankImage;
	/**
	 * NEW_PRANK (-1) marks a new prank; any other value is the index in
	 * PolicePrankCallActivity.prankList being edited.
	 */
	private int prankPosition = NEW_PRANK;
	private Prank currentPrank = null;
	/**
	 * The sentence a context-menu edit applies to; it is held until the recorder or title reply
	 * arrives, and the reply changes this object in place.
	 */
	private Sentence editedSentence;
	private ListView draggableListView;
	/**
	 * Set by every edit; onDone only shows "Prank saved" when it is true, and for an existing
	 * prank onDone also sets it when the title, number or name differ.
	 */
	private boolean modified = false;
	/**
	 * A single player shared by the sentence list's clicks; onDone releases it before finishing.
	 */
	private MediaPlayer mp;
	private Context context;
	private Uri imageUri;
	public static final int NEW_PRANK = -1;
	/**
	 * Set by the first Back or Done with an empty title or number, so that the next such press
	 * leaves without saving; each edit clears it, so the warning shows again.
	 */
	private boolean pressAgain = false;
	
    @Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_fdn_contact_screen);
        context = this;
        Intent intent=getIntent();
 		Bundle bundle = intent.getExtras();

		 	
		if(intent.getExtras() != null){
			Log.d(TAG,"GETTING BUNDLE!");
			// sentenceList is the same object as currentPrank.sentenceList, so sentence edits
			// change the stored prank even before onDone runs.
			prankPosition = bundle.getInt("position");
			currentPrank = PolicePrankCallActivity.prankList.get(prankPosition);
			sentenceList = currentPrank.sentenceList;
			if(currentPrank.pictureUri != null)
				imageUri = Uri.parse(currentPrank.pictureUri);
		}
		else
			sentenceList = new ArrayList<Sentence>();
		tb1 = (ToggleButton) findViewById(R.id.button1);
		tb2 = (ToggleButton) findViewById(R.id.button2);
		mp = new MediaPlayer();
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The page views (titleView, prankImage, draggableListView) are only assigned when the
		// adapter instantiates each page, and the handlers below read them.
		viewPager.setAdapter(new AwesomePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) {

				}
		
				@Override
				public void onPageSelected(int i) {
					// Keeps the two toggle buttons in step with a swipe: page 0 checks tb1 and
					// page 1 checks tb2.
					if (i == 0) {
						tb2.setChecked(false);
						tb1.setChecked(true);
					} else {
						tb1.setChecked(false);
						tb2.setChecked(true);
					}
				}
		
				@Override
				public void onPageScrollStateChanged(int i) {
				}
			});
		tb1.setChecked(true); 	
    }
	
	/**
	 * Back takes the same path as Done, so leaving either saves the prank or arms the second-press
	 * exit.
	 */
	public void onBackPressed(){
	    		onDone(null);
	}
	    public void onCheckTab(View v) {
	        // Makes the two toggles act like tabs. A tap on the other tab unchecks the current one
	        // and moves the pager, e.g. a tap on tab "2" while tb1 is checked unchecks tb1 and
	        // shows page 1. A tap on the tab already shown re-checks it after the toggle unchecked
	        // itself.
	        String tag = (String) v.getTag();
	    	if (tag.equals("1")) {
	            if (tb2.isChecked()) {
	                tb2.setChecked(false);
	                viewPager.setCurrentItem(0);
	            }
	            else {
	            	tb1.setChecked(true);
	            }
	        }
	        else if (tag.equals("2")) {
	            if (tb1.isChecked()) {
	                tb1.setChecked(false);
	                viewPager.setCurrentItem(1);
	            }
	            else {
	            	tb2.setChecked(true);
	            }
	        }
	    }
    
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        MenuInflater inflater = getMenuInflater();
	        // The sentence list gets the sentence menu and the picture gets the picture menu;
	        // these are the two views registered in instantiateItem.
	        if((v instanceof	ListView)){
		        inflater.inflate(R.menu.sentence_context_menu, menu);
	        }
	        else if(v instanceof ImageView){
		        inflater.inflate(R.menu.image_context_menu, menu);
	        }
	    }
	    
	    public void openMenu(View v){
	    	openContextMenu(v);
	    }
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        switch (item.getItemId()) {
	            case R.id.menu_imagefromcamera:
	            	Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	            	startActivityForResult(cameraIntent, SELECT_PICTURE_FROM_CAMERA);
	                return true;
	            case R.id.menu_imagefromgallery:
	            	Intent intent = new Intent();
	                intent.setType("image/*");
	                intent.setAction(Intent.ACTION_GET_CONTENT);
	                startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE_FROM_GALLERY);
	                return true;
	            case R.id.menu_edit_sentence_title:
	            	// The title dialog's reply is handled under RESULT_EDIT_SENTENCE_TITLE_TEXT,
	            	// which renames this editedSentence.
	            	editedSentence = sentenceList.get(info.position);
	            	Intent detail = new Intent(this, SentenceDetailActivity.class);
	            	startActivityForResult(detail,RESULT_EDIT_SENTENCE_TITLE_TEXT);
	                return true;
	            case R.id.menu_edit_sentence_sound:
	            	editedSentence = sentenceList.get(info.position);
	            	Intent record = new Intent(this, SoundRecorder.class);
	            	startActivityForResult(record,RESULT_EDITED_RECORDED_SOUND);
	                return true;
	            case R.id.menu_delete_sentence:
	            	modified = true;
	            	pressAgain = false;
	            	Sentence sentence = sentenceList.get(info.position);
	            	// A special sentence keeps its sound. For any other sentence, the sound file
	            	// is deleted from storage and its media-store row removed before the sentence
	            	// leaves the list.
	            	if(!sentence.special){
	            		Uri uri = Uri.parse(sentence.uri);
	            		File file = new File(getRealPathFromURI(uri));
	            	    file.delete();
	            	    getContentResolver().delete(uri,null,null);
	            	}
	            	sentenceList.remove(info.position);
    				draggableListView.invalidateViews();
	                return true;
	            case R.id.menu_edit_sentence_position:
	            	Intent picker = new Intent(this, PickerActivity.class);
	            	// Sends the list size and the sentence's current index; the reply returns them
	            	// as oldPosition and newPosition.
	            	picker.putExtra("number", sentenceList.size());
	            	picker.putExtra("selected_number", info.position);
	            	startActivityForResult(picker,RESULT_EDITED_POSITION);
	                return true;
	            default:
	                return super.onContextItemSelected(item);
	        }
	    }

	    /**
	     * Gets a media URI's file path from its DATA column. The query must return at least one
	     * row. The cursor is closed once the path is read.
	     */
	    public String getRealPathFromURI(Uri contentUri) {
	        try (Cursor cursor = getContentResolver().query(contentUri, null, null, null, null)) {
	        cursor.moveToFirst();
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	        return cursor.getString(idx);
	        }
	    }
	    
		@Override 
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);
		    switch (requestCode) {
		    // A new sentence takes two steps: the recording's URI is kept in audioFileUri, then
		    // the title dialog opens, and only that dialog's reply creates the sentence.
		    case RESULT_NEW_RECORDED_SOUND:
		    	if (data != null){
		    		modified = true;
		    		pressAgain = false;
		        	audioFileUri = data.getData().toString();
		        	Intent intent = new Intent(this, SentenceDetailActivity.class);
		        	startActivityForResult(intent,RESULT_SENTENCE_TITLE_TEXT);
		    	}
		            break;
		    case RESULT_SENTENCE_TITLE_TEXT:
		    	if (data != null){
		    		String title = data.getExtras().getString("title");
		    		// Sentences made here are not special, so deleting or re-recording them later
		    		// also deletes their sound.
		    		Sentence sentence = new Sentence(title,audioFileUri);
		    		sentenceList.add(sentence);
    				draggableListView.invalidateViews();
		    	}
	            break;
		    case RESULT_EDITED_RECORDED_SOUND:
		    	if (data != null){
		    		pressAgain = false;
		    		modified = true;
		    		// The old sound is removed as in the delete case. The new recording then
		    		// replaces the URI, and the sentence stops being special, so its sound can be
		    		// deleted later.
		    		if(!editedSentence.special){
			        		Uri uri = Uri.parse(editedSentence.uri);
		            		File file = new File(getRealPathFromURI(uri));
		            	    file.delete();
		            	    getContentResolver().delete(uri,null,null);
		    		}		    		
			    	editedSentence.uri = data.getData().toString();
			    	editedSentence.special = false;
	    			draggableListView.invalidateViews();
		    	}
		    	break;
		    case RESULT_EDIT_SENTENCE_TITLE_TEXT:
		    	if (data == null)
		    		break;
	    		String newTitle = data.getExtras().getString("title");
		    	// An empty title, which the dialog returns when nothing was entered, leaves the
		    	// name unchanged.
		    	if (!newTitle.equals("")){
		    		modified = true;
		    		pressAgain = false;
		    		editedSentence.name = newTitle;
	    			draggableListView.invalidateViews();
		    	}
	            break;
		    case RESULT_EDITED_POSITION:
		    	if(resultCode != RESULT_CANCELED){
			    	if(resultCode == PickerActivity.RESULT_OK){
			    		int oldPosition = data.getExtras().getInt("oldPosition");
			    		int newPosition = data.getExtras().getInt("newPosition");
			    		if(oldPosition != newPosition){
			    			// Moving down: a copy is inserted after newPosition, then the old
			    			// index, which has not shifted, is removed. E.g. [A,B,C,D] with old 1
			    			// and new 2 gives [A,B,C,B,D] and then [A,C,B,D].
			    			if(oldPosition < newPosition){
				    			Log.d(TAG, "oldPosition: "+oldPosition+" newPosition: "+newPosition);
			    				sentenceList.add(newPosition+1, sentenceList.get(oldPosition));
					    		sentenceList.remove(oldPosition);
					    	}
						    else if(oldPosition > newPosition){
				    			Log.d(TAG, "oldPosition: "+oldPosition+" newPosition: "+newPosition);
					    		// Moving up: inserting at newPosition shifts the old item one
					    		// place right, so it is removed at oldPosition+1. E.g. [A,B,C,D]
					    		// with old 2 and new 0 gives [C,A,B,C,D] and then [C,A,B,D].
					    		sentenceList.add(newPosition, sentenceList.get(oldPosition));
					    		sentenceList.remove(oldPosition+1);
						    }
			    			draggableListView.invalidateViews();
			    		}
			    	}
		    	}
			    break;
		    case SELECT_PICTURE_FROM_CAMERA:
		    	if(resultCode == RESULT_CANCELED){
		    		Log.d(TAG,"canceled");
		    	}
		    	else{
			    	// An OK result without data, or with only a thumbnail in its extras and no
			    	// picture URI, only shows the toast, and imageUri keeps its earlier value.
			    	if(data == null || data.getData() == null){
			            HoloToast toast = HoloToast.makeText(this,
     					    getResources().getString(R.string.toast_click_back), HoloToast.LENGTH_SHORT);
			            toast.show();
			    	}
		    		else{	           
				    	imageUri = data.getData();
				        // As in the gallery case, the returned URI must end in a numeric media id
				        // for Long.parseLong; a null thumbnail leaves the earlier image shown.
				        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(imageUri.getLastPathSegment()),MediaStore.Images.Thumbnails.MICRO_KIND,null);
				        if(bm != null)
				        	prankImage.setImageBitmap(bm);
				        Log.d(TAG, "Image uri: "+imageUri.toString());
		    		}
		    	}
		    	break;
		    case SELECT_PICTURE_FROM_GALLERY:
		    	if(resultCode == RESULT_CANCELED)
		    		Log.d(TAG,"canceled");
		    	// Same rule as the camera case: the URI must end in a numeric media id. Any other
		    	// picture, such as a document provider's, is refused and imageUri keeps its earlier
		    	// value.
		    	else if(!data.getData().getLastPathSegment().matches("[0-9]+"))
		    		Log.d(TAG,"not a media picture: "+data.getData());
		    	else{
			    	imageUri = data.getData();
			        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(imageUri.getLastPathSegment()),MediaStore.Images.Thumbnails.MICRO_KIND,null);
			        if(bm != null)
			        	prankImage.setImageBitmap(bm);
			        Log.d(TAG, "Image uri: "+imageUri.toString());
		    	}
		        break;
		    }
			
		}   
	    
    	/**
    	 * Starts recording a new sentence; the reply arrives as RESULT_NEW_RECORDED_SOUND.
    	 */
    	public void onRecord(View v){
        	Intent intent = new Intent(this, SoundRecorder.class);
        	startActivityForResult(intent,RESULT_NEW_RECORDED_SOUND);
    	}
    	
    	private class AwesomePagerAdapter extends PagerAdapter {
    		/**
    		 * The page index selects the layout: 0 is the info form and 1 is the sentence list;
    		 * getCount returns 2, so the index stays in range.
    		 */
    		public int[] layouts = new int[]{R.layout.edit_info, R.layout.edit_sounds};

    		@Override
    		public int getCount() {
    			return NUM_AWESOME_VIEWS;
    		}
    		
    		@Override
    		public Object instantiateItem(View container, int position) {
    			LayoutInflater li = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    			RelativeLayout v = (RelativeLayout) li.inflate(layouts[position], null);
    			switch (position){

    			case 0:
    				titleView = (EditText) v.findViewById(R.id.prankEdit);
    				phoneView = (EditText) v.findViewById(R.id.phoneEdit);
    				nameView = (EditText) v.findViewById(R.id.nameEdit);
    				prankImage = (ImageView) v.findViewById(R.id.prankImage);
    				registerForContextMenu(prankImage);
    				// Only an existing prank fills the form; a new prank starts with empty fields
    				// and no picture.
    				if(prankPosition != NEW_PRANK){
	    				titleView.setText(currentPrank.title);
	    				phoneView.setText(currentPrank.callNumber);
	    				nameView.setText(currentPrank.callName);
	    				if(currentPrank.pictureUri != null){
	    					Uri uri = Uri.parse(currentPrank.pictureUri);
		    		        // The stored picture URI must end in a numeric media id, or
		    		        // Long.parseLong throws.
		    		        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(uri.getLastPathSegment()),MediaStore.Images.Thumbnails.MICRO_KIND,null); 
		    		        prankImage.setImageBitmap(bm);	
	    				}
    				}
    				break;
    			case 1:
    				draggableListView = (ListView) v.findViewById(R.id.draggableListView);
    				
    				// The adapter shares sentenceList, so each reply handler's change shows after
    				// invalidateViews.
    				SentenceAdapter sentenceAdapter = new SentenceAdapter(context, sentenceList);
    				        
    				draggableListView.setAdapter(sentenceAdapter);
    				
    				registerForContextMenu(draggableListView);
					draggableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					    	// Stops and releases the current clip before starting the next, so only
					    	// one plays at a time.
					    	if(mp.isPlaying())
					    		mp.stop();
					    	mp.release();
							Sentence item = (Sentence) parent.getAdapter().getItem(position);	
							Uri uri = Uri.parse(item.uri);
							// MediaPlayer.create returns a prepared player; it is kept in mp so
							// the next click or onDone can release it.
							mp = MediaPlayer.create(context, uri);
							mp.start();
				}
    		});
    		}
    			((ViewPager) container).addView(v, 0);
    			return v;
    		}
    		
    		@Override
    		public int getItemPosition(Object object) {
    			// POSITION_NONE tells the pager that every page has changed whenever
    			// notifyDataSetChanged is called, so the pages are rebuilt.
    			return POSITION_NONE;
    		}

    		@Override
    		public void destroyItem(View container, int position, Object view) {
    			((ViewPager) container).removeView((RelativeLayout) view);
    		}

    		@Override
    		public boolean isViewFromObject(View view, Object object) {
    			// The page's root view is itself the key object returned by instantiateItem.
    			return view == object;
    		}

    		@Override
    		public void finishUpdate(View container) {
    		}

    		@Override
    		public void restoreState(Parcelable state, ClassLoader loader) {
    		}

    		@Override
    		public Parcelable saveState() {
    			return null;
    		}
    		@Override
    		public void startUpdate(View container) {
    		}

    	}
    	public void onDone(View v){
    		// An empty title or phone number blocks saving. The first press shows the toast and
    		// sets pressAgain, and a second press with no edit in between leaves.
    		if(phoneView.getText().toString().equals("") || titleView.getText().toString().equals("")){
    			if(pressAgain){
    		    	// When a new prank is abandoned, the sound file and media-store row of every
    		    	// sentence in it are deleted, with no check of special.
    		    	if(prankPosition == NEW_PRANK)
		            	for(Sentence sentence:sentenceList){
		            		Uri uri = Uri.parse(sentence.uri);
		            		File file = new File(getRealPathFromURI(uri));
		            	    file.delete();
		            	    getContentResolver().delete(uri,null,null);
    		           }		
		            else{
		            	// When an existing prank is abandoned, its sentence list is stored in
		            	// prankList with the edits already made, but the text fields are dropped
		            	// and the data file is not rewritten.
		            	currentPrank.sentenceList = sentenceList;
		            	PolicePrankCallActivity.prankList.set(prankPosition, currentPrank);
		            }
    		    	mp.release();
    		    	finish();
    			}
    			else{
		            HoloToast toast = HoloToast.makeText(this,
					        getResources().getString(R.string.toast_click_back), HoloToast.LENGTH_SHORT);
    			    pressAgain = true;
		            toast.show();
    			}
    		}
    		else{		
        	mp.release();
    		String title = titleView.getText().toString();
    		String callNumber = phoneView.getText().toString();
    		String callName = nameView.getText().toString();
		    	if(prankPosition != NEW_PRANK){
		    		// Compares the edited text with the stored values, so text-only edits also
		    		// produce the "Prank saved" toast.
		    		if(!title.equals(currentPrank.title) || !callNumber.equals(currentPrank.callNumber))
		    			modified = true;
		    		if(!callName.equals(currentPrank.callName))
		    			modified = true;
		    	    } 		
		    	// A fresh Prank replaces the stored one at prankPosition. Its picture comes from
		    	// imageUri, which for an existing prank starts as the old pictureUri.
		    	Prank prank = new Prank(title, callNumber, callName, sentenceList);
		    	if(imageUri != null)
		        	prank.pictureUri = imageUri.toString();
		        	if(prankPosition == NEW_PRANK)
		            	PolicePrankCallActivity.prankList.add(prank);		
		            else
		            	PolicePrankCallActivity.prankList.set(prankPosition, prank);

		            // The whole list is rewritten, replacing the file. A write failure shows
		            // "Prank not saved", and the activity still finishes, with RESULT_CANCELED.
		            File dataFile = new File(PolicePrankCallActivity.dir, "data.ser");
		            try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(dataFile, false))) {
		                out.writeObject(PolicePrankCallActivity.prankList);
		            }
		            catch (IOException e) {
		                e.printStackTrace();
		                HoloToast toast = HoloToast.makeText(this, "Prank not saved", HoloToast.LENGTH_SHORT);
		                toast.show();
		                finish();
		                return;
		            }
		            // RESULT_OK is only set after the data file was written without an
		            // IOException.
		            setResult(Activity.RESULT_OK);
		            if(modified){
			            HoloToast toast = HoloToast.makeText(this,
			            "Prank saved", HoloToast.LENGTH_SHORT);
			            toast.show();
		            }

		    		finish();
		    }
    }
    
}
