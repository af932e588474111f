package com.norvato.NFC_ReTAG_PRO;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * TTS service class
 * deals with background speaking
 * 
 *
 */
public class TTSBackgroundService extends IntentService implements TextToSpeech.OnInitListener {

	String logTag = "ReTag TTS service";
	boolean active;
	TextToSpeech tts;
	private SharedPreferences prefs;
	private AudioManager audioManager;
    private TextToSpeech.OnUtteranceCompletedListener completionListener;
    private UtteranceProgressListener progressListener;
    private int savedVolume;
    private int ttsVolume;
    private boolean linkVolume;
    private String pendingText;

	/** * A constructor is required, and must call the super IntentService(String)
    * constructor with a name for the worker thread.     */    
	public TTSBackgroundService() 
    {        
	    super("TTSBackgroundService");    
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// TTS
		tts = new TextToSpeech(getBaseContext(), this);
		active = true;
		pendingText = "";
		// volume
		audioManager = (AudioManager) getBaseContext().getSystemService(
				Context.AUDIO_SERVICE);
		savedVolume = audioManager
		.getStreamVolume(AudioManager.STREAM_MUSIC);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		linkVolume = prefs.getBoolean("link_tts_vol",false);
		ttsVolume = prefs.getInt("tts_vol_seekBar", 100);
        // Below API 15 only the older completion listener is created and set, and from 15 on only
        // the progress listener, so one of the two fields stays null.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
        {
		    completionListener = new LegacyUtteranceListener(this);
        } 
        else 
        {
		    progressListener = new ProgressUtteranceListener(this);
        }	        

		 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
         {
			 tts.setOnUtteranceCompletedListener(completionListener);
         } 
         else 
         {
		    tts.setOnUtteranceProgressListener(progressListener);
         }
	}		

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded because onHandleIntent may already have shut the engine down and cleared tts.
		if (null != tts) {
			try {
				tts.stop();
				tts.shutdown();
				tts = null;
			} catch (Exception e) {
			}
		}
		if(!linkVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}
		
		 Log.d(logTag, "TTS service closed!");

	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 *         the intent that started the service. When this method returns, IntentService
	 *         stops the service, as appropriate. *      
	 *         */    
	@Override    
	protected void onHandleIntent(Intent intent) 
	{	
		// An earlier intent has shut the engine down: a new one speaks the text gathered since.
		// With nothing gathered there is nothing to wait for.
		if (null == tts) {
			if ("".equals(pendingText)) {
				return;
			}
			tts = new TextToSpeech(getBaseContext(), this);
			if (progressListener != null) {
				tts.setOnUtteranceProgressListener(progressListener);
			} else {
				tts.setOnUtteranceCompletedListener(completionListener);
			}
		}
		active = true;
		int i = 0;
		// Waits up to 150 × 100 ms = 15 s on the worker thread and leaves early once active
		// becomes false. The engine is then shut down whether or not speech has finished.
		while(active && i < 150) {
			SystemClock.sleep(100);
			i++;
		}
			
		if(null != tts) {
			// stop the TTS engine after speaking or timeout
			try{
				tts.stop();
				tts.shutdown();
				tts = null;
			} catch (Exception e) {}
		}
		
	}
	/**
	 * speech.init()
	 */
	public void onInit(int speechStatus) {

		try
		{
			tts.setLanguage(Locale.getDefault());
			
			// check for successful instantiation
			if (speechStatus == TextToSpeech.SUCCESS && tts != null) {
				if(!linkVolume) {
					// Scales the stream maximum by the stored percentage. For example, a maximum
					// of 15 at 60 gives 900 / 100 = 9, and integer division rounds down. The
					// volume saved in onCreate is restored in onDestroy under the same linkVolume
					// condition.
					int speechVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*ttsVolume)/100;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, speechVolume, 0);
				}
				String pref_lang = prefs.getString("language_setting", "auto");
				Locale speak_locale = new Locale(pref_lang);

				// "auto" means the device locale if the engine supports it. Any other value is
				// taken as a language code. Both fall back to US English.
				if(pref_lang.equals("auto"))
				{
					if((tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_AVAILABLE) ||
							(tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_COUNTRY_AVAILABLE) ||
							(tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE))
					{
						tts.setLanguage(Locale.getDefault());
					}
					else
					{
						tts.setLanguage(Locale.US);
					}
				} 
				else 
				{
					if((tts.isLanguageAvailable(speak_locale) == TextToSpeech.LANG_AVAILABLE) ||
							(tts.isLanguageAvailable(speak_locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) ||
							(tts.isLanguageAvailable(speak_locale) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE))
					{
						tts.setLanguage(speak_locale);
					}
					else
					{
						tts.setLanguage(Locale.US);
					}	        	
				}

				// speak the text:
	    		HashMap<String, String> params = new HashMap<String, String>();

	        	params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_" + getPackageName() + "_" + pendingText);
	        	tts.speak(pendingText, TextToSpeech.QUEUE_ADD, params);
	        	pendingText = "";
				// Semicolons are replaced only in the log line, and the spoken text keeps them.
				Log.i(logTag, "Speak: " + pendingText.replace(";", " "));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	  /**
	   * Appends the text of the SPEAK extra to the text to speak
	   * 
	   * @param intent	start intent holding the SPEAK extra
	   * @param flags	start flags
	   * @param startId	start id
	   */
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
			String newText = "";
			
			if(prefs.getBoolean("disable_tts_pause_helper",false))
			{
				newText += intent.getStringExtra("SPEAK");
			} else
			{
				// Unless the pause helper is disabled, each text is prefixed with " ; ". Texts "A"
				// then "B" give " ; A ; B".
				newText += " ; ";
				newText += intent.getStringExtra("SPEAK");
			}
		  // Texts from every start command pile up here. onInit speaks whatever has gathered by
		  // the time the engine is ready, as one utterance; a later text waits for the engine
		  // that its intent starts.
		  pendingText += newText;
	    return super.onStartCommand(intent, flags, startId);
	  }

	/**
	 * Ends onHandleIntent's wait once the utterance is spoken.
	 */
	static class LegacyUtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {
		private final TTSBackgroundService service;

		LegacyUtteranceListener(TTSBackgroundService service) {
			this.service = service;
		}

		public void onUtteranceCompleted(String utteranceId) {
			service.active = false;
		}
	}

	/**
	 * Ends onHandleIntent's wait once the utterance is spoken or has failed.
	 */
	static class ProgressUtteranceListener extends UtteranceProgressListener {
		private final TTSBackgroundService service;

		ProgressUtteranceListener(TTSBackgroundService service) {
			this.service = service;
		}

		@Override
		public void onStart(String utteranceId) {
		}

		@Override
		public void onDone(String utteranceId) {
			service.active = false;
		}

		@Override
		public void onError(String utteranceId) {
			service.active = false;
		}
	}
}
