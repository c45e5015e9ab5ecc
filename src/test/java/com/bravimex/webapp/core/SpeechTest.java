/*
 * Checks text-to-speech through the page interface: the shadow engine is made ready by hand, doTTS
 * speaks the text, the page is told when speaking is done, and stopTTS stops the engine.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SpeechTest extends AppHarness {

    @Test
    public void speaksAndTellsThePageWhenDone() {
        start(launcherIntent());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        android.doTTS("hello there");
        assertEquals("hello there", tts.getLastSpokenText());
        idle(10);
        assertTrue(called("javascript:wacOnTtsDone('hello there');"));
        android.stopTTS();
        assertTrue(tts.isStopped());
    }
}
