/*
 * Shows a simulated incoming-call screen for the number in the "number" extra. onCreate takes the
 * first prank whose callNumber matches, then fills in the name, number and thumbnail. It sets the
 * music volume to 1 and starts CallTask, which plays a ring, waits the delay chosen by preference,
 * and then plays the prank's sentences. Every sentence after the first waits for onNextSentence.
 * Finishing the sentences, pressing the end button or pressing back each play a tone and return
 * RESULT_CLOSE_ALL, and the finished flag stops this from happening twice.
 */
package net.evvebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

public class PolicePrankCall2Activity extends Activity {
		
		private AudioManager audioManager;
		private ToneGenerator toneGenerator;
		/**
		 * IDLE_MODE stays in force when no prank matches or the match has no sentence list; then
		 * only the ring plays.
		 */
		public static final int IDLE_MODE = 0;
		private static final int NORMAL_MODE = 1;
		private int mode=IDLE_MODE;
		/**
		 * Set by the end button, by back and by onPostExecute, so whichever comes first is the
		 * only one that ends the call.
		 */
		private boolean finished = false;
		private ImageView imageView;
		private Context context;
		/**
		 * The background task replaces and releases this player for each sentence while the UI
		 * thread may stop or release it, hence volatile.
		 */
		private volatile MediaPlayer mp;
		private ArrayList<Sentence> sentenceList;
		private CallTask callTask = new CallTask();
		/**
		 * The task sets locked to false after each sentence ends. onNextSentence then advances
		 * counter and sets it back to true, which frees the task's wait loop.
		 */
		private volatile boolean locked=true;
		/**
		 * Index into sentenceList of the sentence being played or next to play. It starts at 0,
		 * and the first sentence plays without a tap.
		 */
		private int counter;	
		private String imageUri;
		private String name;
		private int rings;
		private static final HashMap<String,Integer> ringDelayMap = new HashMap<String,Integer>();
	        
		// delay in milliseconds before the call is answered, keyed by the "incall_rings" preference
		static {
	        	// Each step adds roughly six seconds; the default "1" waits 9800 ms.
	        	ringDelayMap.put("0",3800);
	        	ringDelayMap.put("1",9800);
	        	ringDelayMap.put("2",15570);
	        	ringDelayMap.put("3",21460);
	        	ringDelayMap.put("4",26530);
	        	ringDelayMap.put("5",31610);
	        	ringDelayMap.put("6",37610);
	        	ringDelayMap.put("7",43380);
	        	ringDelayMap.put("8",48800);
	        	ringDelayMap.put("9",54690);
	        }
	     
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	        String numberOfRings = sharedPref.getString("incall_rings","1");
	        // A preference value outside "0" to "9" makes get return null, and unboxing it into
	        // rings throws.
	        rings =  ringDelayMap.get(numberOfRings);
	        Log.d(PolicePrankCallActivity.TAG,"rings = " + rings);
	        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        context=this;
	        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	        setContentView(R.layout.incall_screen);
	        
	        try {
	 	        Thread.sleep(230);	        	
	        }
	        catch (Exception ex) {}
	        
	        //target call:
	        Intent intent = getIntent();
	        Bundle bundle = intent.getExtras();
	        String number = (String) bundle.get("number");
	        
	        // Only the first matching number counts because of the break. With no match, name and
	        // imageUri stay null and mode stays idle.
	        for (Prank prank : PolicePrankCallActivity.prankList) {
	        	if (prank.callNumber.equals(number)) {
	        		this.name = prank.callName;
	        		this.imageUri = prank.pictureUri;
	    			// A match without sentences still supplies the name and picture but keeps idle
	    			// mode.
	    			if (prank.sentenceList != null) {
	    				mode = NORMAL_MODE;
	    				sentenceList = prank.sentenceList;
	    			}
	        		break;
	        	}
	        }
	        
	    	ToggleButton audioButton = (ToggleButton) findViewById(R.id.audioButton); 
	        audioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
	        	@Override
	        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	        		if (isChecked) {
	        			// Checked raises music to its maximum; unchecked returns it to 1, the same
	        			// level set just before the ring starts.
	        			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	        					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
	        		}
	        		else {
	        			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,1,0);
	        		}
	        	}  
	        }); 
	        
	      ImageButton stopButton = (ImageButton) findViewById (R.id.endButton);
	      stopButton.setOnClickListener (new View.OnClickListener () {
	    	    @Override
	    	    public void onClick (View v) { 
	    	    	// finished is set before anything else, so a second tap or a later back press
	    	    	// does nothing.
	    	    	if (!finished) {
		    	    	finished=true;
		    	    	toneGenerator =new  ToneGenerator(AudioManager.STREAM_DTMF, 80);
		    	        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
		    	        try {
							Thread.sleep(310);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
		    	        
		    	        // Only a running task is cancelled and the screen closed here. After
		    	        // onPostExecute has run, the screen is already finishing.
		    	        if (callTask.getStatus()==AsyncTask.Status.RUNNING) {
		    	 		  // Between sentences the task has already released the player, and a
		    	 		  // released player throws when asked whether it plays.
		    	 		  try {
		    	 		  if (mp.isPlaying()) {
		    					mp.stop();
		    				}
		    	 		  }
		    	 		  catch (IllegalStateException e) {}
		    	 		   // cancel(true) interrupts the task thread, which cuts short the
		    	 		   // ring-delay sleep, and sets isCancelled, which every busy-wait loop
		    	 		   // checks. A cancelled task skips onPostExecute, so this path must close
		    	 		   // the screen itself.
		    	 		   callTask.cancel(true);
		    	 		   mp.release();
		    	 		   // The dialer reads RESULT_CLOSE_ALL and closes too when the
		    	 		   // endcall_exit preference is on.
		    	 		   setResult(PolicePrankCallActivity.RESULT_CLOSE_ALL);
		    	 		   finish();    	    	      
		    	        }
	    	    	}
	    	    	}
	    	    }
	      );
	        
	    TextView nameTextView = (TextView) findViewById(R.id.namesc);
	    TextView numberTextView = (TextView) findViewById(R.id.phoneNumber);
	    imageView=(ImageView) findViewById(R.id.callCard);
	    Chronometer time=(Chronometer)findViewById(R.id.chronometer1); 
	    time.start(); 
	    
	    try {
	 	        Thread.sleep(120);	        	
	        }
	        catch (Exception ex) {}
	        
			if (mode == NORMAL_MODE) {
				
				// An empty caller name, as in the built-in prank, shows the number in the name
				// field and leaves the number field blank.
				if (name.equals("")) {
					nameTextView.setText(number);
				}
				else {
					nameTextView.setText(name);
					numberTextView.setText(number);		
				}
				if (imageUri != null) {
				Uri uri=Uri.parse(imageUri);  
				Bitmap bm=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
				    Long.parseLong(uri.getLastPathSegment()),MediaStore.Images.Thumbnails.MINI_KIND,null);
				if (bm !=null)
					imageView.setImageBitmap(bm);}}
			else {
				nameTextView.setText(number);
			}
	    
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,1,0);
	    // The raw resource R.raw.as is the first sound CallTask plays, before any sentence.
	    mp = MediaPlayer.create(context, R.raw.as);
	    callTask.execute();	
	       
	}
		
	/**
	 * Taps are ignored while locked, so tapping during a sentence does nothing, and two quick taps
	 * after a sentence advance counter only once.
	 */
	public void onNextSentence(View v) {
		if (!locked) {
			counter++;
			locked=true;
		}
	}
	   
	    /**
	     * Runs on a background thread and shares mp, counter and locked with the UI thread. mp and
	     * locked are volatile, so the wait loops see what the UI thread sets.
	     */
	    private class CallTask extends AsyncTask<String, String, String> {
	        
	    			private String name;
	                @Override
	                protected String doInBackground(String... params) {              
	                	// The ring keeps playing during the sleep. Cancelling interrupts the
	                	// sleep, and the exception is swallowed.
	                	mp.start();   
	                	try {
	                		Thread.sleep(rings);
	                	} 
	                	catch (Exception ex) {} 
	                	
	                	// In idle mode the task spins until the ring ends by itself, then returns,
	                	// and onPostExecute closes the call.
	                	if (mode==IDLE_MODE) {
	            				if (!isCancelled()) {
	            					while( mp.isPlaying()) {
	            				    } 
	            				 }
	    					return name; 
	                		}
	                	else if (mode==NORMAL_MODE) {
	    		        	// In normal mode the ring is cut off once the delay ends, and sentence
	    		        	// 0 plays at once.
	    		        	mp.release();
	    								
	    				if (!isCancelled()) {
	    					mp = MediaPlayer.create(context, Uri.parse(sentenceList.get(counter).uri)); 
	    				}
	    				if (!isCancelled()) {
	    					mp.start();
	    				}
	    				if (!isCancelled()) {
	    					while( mp.isPlaying()) {
	    				    }
	    			    }
	    	        	
	    		        mp.release();
	    		        // Unlocking only after release lets onNextSentence advance counter while
	    		        // no sentence is playing.
	    		        locked=false;
    		        	do {
	    		        // With three sentences the last index is 2. After sentence 0 the task
	    		        // waits; a tap gives counter 1 and the second sentence plays. 1 is not 2,
	    		        // so the loop repeats; another tap gives 2, the third plays and the loop
	    		        // ends. With one sentence it breaks at once. With an empty list, get(0)
	    		        // above throws.
	    		        if (counter>=sentenceList.size()-1) {
	    		        	break;
	    		        }
	    		        // wait until onNextSentence advances to the next sentence, or the call is ended
	    		        while (locked==false && !isCancelled()) {
	    		        }
	    				if (!isCancelled()) {
	    					mp = MediaPlayer.create(context, Uri.parse(sentenceList.get(counter).uri)); 
	    				}
	    				if (!isCancelled()) {
	    					mp.start();
	    				}
	    				if (!isCancelled()) {
	    					while( mp.isPlaying()) {
	    				    }
	    			    }
	    	        	
	    		        mp.release();
	    		        locked=false;
    		        	} while (counter!=sentenceList.size()-1 && !isCancelled());
	    							// Returning hands control to onPostExecute on the UI thread.
	    							return name;
	    						}		
	                	else {
	                		return name;
		                } 
	                }
	        
	                @Override
	                protected void onProgressUpdate(String... values) {
	                	
	                    
	                }
	                
	                @Override
	                protected void onPostExecute(String result) { 	         
	                	// This runs only when the task ended without being cancelled, that is,
	                	// after every sentence or the idle ring has played.
	                	finished=true;
	                	mp.release();
	                	// Each end of a call creates a new generator; onDestroy releases whichever
	                	// one was made last.
	                	toneGenerator =new  ToneGenerator(AudioManager.STREAM_DTMF, 80);
		    	        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);	
		    	        try {
							Thread.sleep(310);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    	        setResult(PolicePrankCallActivity.RESULT_CLOSE_ALL);
	                	finish();
	            	}	
	    }        
	    
	    @Override
	    public void onBackPressed() {
	    	// Once the call has ended, back is ignored, so the screen can only be left through
	    	// finish.
	    	if (!finished) {
	    		finished=true;
		    	if (callTask.getStatus()==AsyncTask.Status.RUNNING) {
			    	// The result is set before super.onBackPressed finishes the activity. The tone
			    	// and teardown below still run within this same call.
			    	setResult(PolicePrankCallActivity.RESULT_CLOSE_ALL);
			    	super.onBackPressed();
			    	toneGenerator =new  ToneGenerator(AudioManager.STREAM_DTMF, 80);
			        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);	
			        // The player may already be released between sentences, as for the end button.
			        try {
			        if (mp.isPlaying()) {
						mp.stop();
					}
			        }
			        catch (IllegalStateException e) {}
				    callTask.cancel(true);
			 		mp.release();
		    	}
	    	}  	
	    }

	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	// Each end of a call makes a tone generator; it is released with the screen.
	    	if (toneGenerator != null)
	    		toneGenerator.release();
	    }
	  
		    
}
