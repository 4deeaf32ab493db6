/*
 * Dialer screen that prepares the app's shared data. It creates the "Call Pranker" folder on
 * external storage, which marks a first run. It then loads the static prankList from data.ser, or
 * builds one locale-based default prank when that file is missing. Keypad buttons append their
 * content description to the number field and play the matching DTMF tone while held. Dialling
 * starts PolicePrankCall2Activity with the typed number, and a RESULT_CLOSE_ALL result closes this
 * screen as well when the endcall_exit preference is on.
 */
package net.evvebex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

public class PolicePrankCallActivity extends Activity {

/**
 * Value 1 equals Activity.RESULT_FIRST_USER, so it never collides with RESULT_OK (-1) or
 * RESULT_CANCELED (0).
 */
public final static int RESULT_CLOSE_ALL = 1;
public final static String TAG = "my_activity";
public final static String FOLDER_PATH="Call Pranker/";
EditText numberField;
private ToneGenerator mToneGenerator;
/**
 * Static and assigned only in onCreate. The manager screen builds its data.ser path from it, so it
 * is null until this screen has been created.
 */
public static File dir;
/**
 * Shared by the manager and call screens. Loading replaces the whole list object rather than
 * filling the old one.
 */
public static ArrayList<Prank> prankList;
/**
 * Stays true only when the folder did not exist, which triggers FirstScreenActivity at the end of
 * onCreate.
 */
public boolean isNew = true;


	/**
	 * Keys must match the keypad buttons' content descriptions. A missing key makes get return
	 * null, and startTone throws when unboxing it.
	 */
	private static final HashMap<String,Integer> mToneMap = new HashMap<String,Integer>();
        
	static {
        	mToneMap.put("1",ToneGenerator.TONE_DTMF_1);
        	mToneMap.put("2",ToneGenerator.TONE_DTMF_2);
        	mToneMap.put("3",ToneGenerator.TONE_DTMF_3);
        	mToneMap.put("4",ToneGenerator.TONE_DTMF_4);
        	mToneMap.put("5",ToneGenerator.TONE_DTMF_5);
        	mToneMap.put("6",ToneGenerator.TONE_DTMF_6);
        	mToneMap.put("7",ToneGenerator.TONE_DTMF_7);
        	mToneMap.put("8",ToneGenerator.TONE_DTMF_8);
        	mToneMap.put("9",ToneGenerator.TONE_DTMF_9);
        	mToneMap.put("0",ToneGenerator.TONE_DTMF_0);
        	mToneMap.put("#",ToneGenerator.TONE_DTMF_P);
        	mToneMap.put("*",ToneGenerator.TONE_DTMF_S);
        }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
 
        File sdcard = Environment.getExternalStorageDirectory();
		dir = new File(sdcard,FOLDER_PATH);
		 if (!dir.exists()) {
			 dir.mkdirs();
			 }
		 else {
			 isNew = false;
		 }
 	    
	   setVolumeControlStream(AudioManager.STREAM_DTMF); 

	    // An existing folder without data.ser still gets the defaults, but isNew is already false,
	    // so the first screen is not shown.
	    File f = new File(dir,"data.ser");
        if (f.exists()) {
            	Log.d(PolicePrankCallActivity.TAG, "Directory exists");
        		try {
					// Only ArrayList, Prank, Sentence and String resolve. Any other class in the
					// stream throws InvalidClassException, an IOException caught below, and
					// prankList keeps its previous value.
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							String name = desc.getName();
							if (!name.equals(ArrayList.class.getName())
									&& !name.equals(Prank.class.getName())
									&& !name.equals(Sentence.class.getName())
									&& !name.equals(String.class.getName())) {
								throw new InvalidClassException(name, "Unexpected class in data file");
							}
							return super.resolveClass(desc);
						}
					};
					//Method for deserialization of object
				
						try {
							PolicePrankCallActivity.prankList  = (ArrayList<Prank>)in.readObject();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} finally {
							// Closed on a refused class or another read failure too.
							in.close();
						}
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
        }
        
        else {
	       // The defaults live only in memory; nothing here writes data.ser.
	       PolicePrankCallActivity.prankList  = new ArrayList<Prank>();
		   ArrayList<Sentence> sentenceList;
	       Prank prank;
	       sentenceList = new ArrayList<Sentence>();
       
	// Country GB is tested before language, so an it_GB locale gets the English 999 prank. Other
	// Italian locales get 112, and every other locale gets 911.
	if ((getResources().getConfiguration().locale.getCountry().equals("GB"))) {
		   sentenceList.add(new Sentence("Whats' your emergency","android.resource://net.evvebex/raw/whatsemergency",true));
		   sentenceList.add(new Sentence("Where's it","android.resource://net.evvebex/raw/where",true));
	       sentenceList.add(new Sentence("Sending car","android.resource://net.evvebex/raw/sendcar",true));
	       prank = new Prank("Police Emergcency Call","999","",sentenceList); 
	}
    	else if ((getResources().getConfiguration().locale.getLanguage().equals("it"))) {
    			sentenceList.add(new Sentence("Pronto carabinieri","android.resource://net.evvebex/raw/pronto",true)); 
    			sentenceList.add(new Sentence("A carico di chi","android.resource://net.evvebex/raw/carico",true));
    			sentenceList.add(new Sentence("In che via","android.resource://net.evvebex/raw/via",true));
    			sentenceList.add(new Sentence("Mandiamo una pattuglia","android.resource://net.evvebex/raw/pattuglia",true));
    			prank = new Prank("Chiamata Carabinieri","112","",sentenceList);
    		}
    	else {
		   sentenceList.add(new Sentence("Whats' your emergency","android.resource://net.evvebex/raw/whatsemergency",true));
		   sentenceList.add(new Sentence("Where's it","android.resource://net.evvebex/raw/where",true));
	       sentenceList.add(new Sentence("Sending car","android.resource://net.evvebex/raw/sendcar",true));
	       prank = new Prank("Police Emergcency Call","911","",sentenceList);
	}
	       // Marks the built-in prank; its sentences are also special, so the manager's delete
	       // never tries to remove their packaged sounds.
	       prank.isSpecial=true;
	       prankList.add(prank);
       }
       
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        setContentView(R.layout.emergency_dialer);

        // One generator on the DTMF stream at volume 80 serves every key, and onDestroy releases
        // it.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
 
        ImageButton one_Button = (ImageButton) findViewById(R.id.one);
        one_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton two_Button = (ImageButton) findViewById(R.id.two);
        two_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton three_Button = (ImageButton) findViewById(R.id.three);
        three_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton four_Button = (ImageButton) findViewById(R.id.four);
        four_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton five_Button = (ImageButton) findViewById(R.id.five);
        five_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton six_Button = (ImageButton) findViewById(R.id.six);
        six_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton seven_Button = (ImageButton) findViewById(R.id.seven);
        seven_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton eight_Button = (ImageButton) findViewById(R.id.eight);
        eight_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton nine_Button = (ImageButton) findViewById(R.id.nine);
        nine_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton zero_Button = (ImageButton) findViewById(R.id.zero);
        zero_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton star_Button = (ImageButton) findViewById(R.id.star);
        star_Button.setOnTouchListener(new myOnTouchListener());
        ImageButton diez_Button = (ImageButton) findViewById(R.id.pound);
        diez_Button.setOnTouchListener(new myOnTouchListener()); 
     
        numberField = (EditText) findViewById(R.id.digits);
        
    	ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteButton);
  	    deleteButton.setOnLongClickListener(new OnLongClickListener() {
  	    	@Override
  	    	public boolean onLongClick(View v) {
  	    		numberField.setText("");
  	    		 return true;
  	    	 }
  	    	
  	    });
  	    
  	    // Opens on top of the dialer, so the dialer sits below it once that screen closes.
  	    if (isNew) {
  	        
  	        Log.d(PolicePrankCallActivity.TAG, "Startiiiiing!");
  	        Intent intent = new Intent( PolicePrankCallActivity.this, FirstScreenActivity.class);
  			startActivity(intent);
  	    }
  	     
    }
    
      
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean checkedValue = sharedPref.getBoolean("endcall_exit", false);
        Log.d(PolicePrankCallActivity.TAG,"checkedValue = " + checkedValue);
        // Only RESULT_CLOSE_ALL is acted on. With endcall_exit on, the same result is passed up to
        // whatever started this screen; otherwise nothing happens.
        switch (resultCode) {
    	case RESULT_CLOSE_ALL:
    		if (checkedValue) {
    		 	setResult(PolicePrankCallActivity.RESULT_CLOSE_ALL);
        		finish();}
    		else {
    			break;
    		}
    		break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
	//Load the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	       // Items are set by index, so the menu resource must keep the order: manager, store
	       // page, settings, about.
	       getMenuInflater().inflate(R.menu.activity_police_prank_call, menu);
	       menu.getItem(0).setIntent(new Intent( PolicePrankCallActivity.this,
	    			    ConversationManagerActivity.class));
	       menu.getItem(1).setIntent(new Intent(
				       Intent.ACTION_VIEW, 
				       Uri.parse("market://details?id=net.evvebex.prankcaller")
					   ));
	       menu.getItem(2).setIntent(new Intent( PolicePrankCallActivity.this,
	    		   SettingsActivity.class));
	       menu.getItem(3).setIntent(new Intent( PolicePrankCallActivity.this,
	    		   AboutActivity.class));
	  	   return true;
	}

	public void onDial(View v) {
	   String number = numberField.getText().toString();
	   // An empty field starts nothing; request code 1 is not checked when the result comes back.
	   if (!(number.equals(""))) {
		   Intent intent = new Intent( PolicePrankCallActivity.this, PolicePrankCall2Activity.class);
		   intent.putExtra("number", number);
		   startActivityForResult(intent, 1);
	   }
   }

    public void onClickCancel(View v) {
    	// Removes one trailing character, so "9119" becomes "911". An empty field is left alone.
    	if (numberField.getText().length() != 0) 
    		numberField.setText(numberField.getText().subSequence(0, numberField.getText().length()-1));
    }
    
	/**
	 * The tone keeps sounding until stopTone is called on touch up or cancel.
	 */
	public void startTone(String tone) {
        mToneGenerator.startTone(mToneMap.get(tone));
    }
    
	public void stopTone() {
        mToneGenerator.stopTone();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each onCreate makes a new tone generator, so this screen's one is released here.
		mToneGenerator.release();
	}
    
	/**
	 * Appends the key's content description on ACTION_DOWN and plays its tone until ACTION_UP or
	 * ACTION_CANCEL. It returns false so the button's own touch handling still runs afterwards.
	 */
	private class myOnTouchListener implements View.OnTouchListener { 
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		switch(event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			String number = v.getContentDescription().toString();
    			numberField.append(number);
    			startTone(number);
    			break;
    		case MotionEvent.ACTION_UP:
    			stopTone();
    			break;
    		case MotionEvent.ACTION_CANCEL:
    			stopTone();
    			break;
    		}    
    		return false;
    	}
    	}
    
    }
