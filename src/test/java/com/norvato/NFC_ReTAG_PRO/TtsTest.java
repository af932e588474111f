/*
 * Tests TTSBackgroundService by driving its lifecycle by hand. Text requests arrive through
 * onStartCommand with a SPEAK extra, and onInit is called directly in place of the engine's
 * callback. The worker looper is read by reflection from mServiceLooper and paused, so queued work
 * runs only when a test idles it. The first test checks that texts queued before init are spoken
 * together at the preference volume, which destroy restores. The second checks that a text
 * arriving after the engine is shut down gets a new engine with the service as its listener.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsTest {

    @Test
    public void gatheredTextsAreSpokenAtTheSetVolumeWhichIsThenRestored() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 3 and the preference asks for 60 percent. The expected level
        // during speech is max times 60 divided by 100 in integer division; for a maximum of 15
        // that is 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("tts_vol_seekBar", 60).commit();

        ServiceController<TTSBackgroundService> controller = Robolectric.buildService(TTSBackgroundService.class).create();
        TTSBackgroundService service = controller.get();
        // the worker waits for the speech on its own thread; it is held until the speech is done
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
        service.onStartCommand(new Intent().putExtra("SPEAK", "Hello"), 0, 1);
        service.onStartCommand(new Intent().putExtra("SPEAK", "World"), 0, 2);
        TextToSpeech tts = service.tts;
        // Init is signalled only after both requests, so both texts were gathered and are spoken
        // as one string, " ; Hello ; World".
        service.onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(" ; Hello ; World", shadowOf(tts).getLastSpokenText());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After speaking, the service is no longer active, and destroy puts the music volume back
        // to its earlier 3.
        assertFalse(service.active);
        controller.destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTextAfterTheEngineIsShutDownGoesToANewEngine() {
        TTSBackgroundService service = Robolectric.buildService(TTSBackgroundService.class).create().get();
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
        // The first engine is kept so it can be compared later; idling the worker after the speech
        // lets it shut that engine down.
        worker.pause();
        TextToSpeech first = service.tts;
        service.onStartCommand(new Intent().putExtra("SPEAK", "Hello"), 0, 1);
        service.onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        worker.idle();
        assertTrue(shadowOf(first).isShutdown());

        // A request after shutdown, once the worker runs, creates a different TextToSpeech whose
        // init listener is the service itself.
        service.onStartCommand(new Intent().putExtra("SPEAK", "World"), 0, 2);
        worker.idle();
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, second);
        assertSame(service, shadowOf(second).getOnInitListener());
    }
}
