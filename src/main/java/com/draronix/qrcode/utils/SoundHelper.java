/*
 * Turns text into speech with one shared TextToSpeech engine and audio focus. speak stores the
 * request in static fields and asks for transient focus. It then either builds an engine whose
 * onInit speaks the stored text, or, when an engine is ready, speaks at once through speak_.
 * speak_ splits the text at line breaks and queues each line with a short pause between lines.
 * When the utterance carrying the request id finishes, a looping request repeats after one second;
 * otherwise the listener runs and releaseTTS shuts the engine down and abandons focus, so the next
 * speak starts over.
 */
package com.draronix.qrcode.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.draronix.qrcode.common.BDLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.libjee.utils.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Speaks text through one shared TextToSpeech engine. The engine is created on demand and shut
 * down after a non-looping utterance ends or speech is stopped. All state is static, so only one
 * request is current at a time.
 */
public class SoundHelper {
    private static final String TAG = "SoundHelper";

    /**
     * Called from onDone once a non-looping request has finished, just before the engine is
     * released.
     */
    public interface OnSpeakListener {
        void onSpeakDone();
    }

    /**
     * Null until speak builds an engine, and null again after releaseTTS or a failed start.
     */
    private static TextToSpeech sTextToSpeech = null;
    /**
     * Set on each requestAudioFocus call and reused by removeAudioFocus to abandon focus.
     */
    private static AudioManager sAudioManager = null;
    /**
     * Lock held while speak changes the request fields and builds the engine, and around stop and
     * shutdown.
     */
    private static final Object sTTSSyncObj = new Object();
    /**
     * Latest text passed to speak; the init callback and each loop repeat read it, so a speak made
     * during start-up replaces the text that will play.
     */
    private static String sCurrTTSText;
    /**
     * True only after onInit reports SUCCESS; speak_, stopSpeak and releaseTTS return early while
     * it is false.
     */
    private static boolean sIsTTSInit = false;
    /**
     * True from engine creation until onInit reports; while set, speak only updates the request
     * fields and returns.
     */
    private static boolean sTTSIniting = false;
    /**
     * Id of the latest request; speak_ plays only when its id argument equals String.valueOf of
     * this, so a delayed repeat or start-up callback for an older request is dropped. After
     * stopSpeak it is null and compares as the text "null".
     */
    private static String sCurrUtteranceId = null;
    /**
     * Read in onDone; calling setLoop(false) during playback ends the repeats after the current
     * pass.
     */
    private static boolean sIsLoop = false;


    /**
     * Passed to speak_ as KEY_PARAM_STREAM, so speech plays on the engine's default stream.
     */
    public static int getAudioStream() {
        return TextToSpeech.Engine.DEFAULT_STREAM;
    }

    public static void setLoop(boolean isLoop) {
        sIsLoop = isLoop;
    }

    public static void speak(Context context, String text, String utteranceId, boolean isLoop,
                             OnSpeakListener listener) {
        BDLog.i(TAG, ("speakTTS, text: " + text + ", utteranceId: " + utteranceId + ", loop: " + isLoop));

        synchronized (sTTSSyncObj) {
            sIsLoop = isLoop;
            // The focus result is not checked, so speech goes ahead even when focus is refused.
            requestAudioFocus(context);
            sCurrUtteranceId = utteranceId;
            sCurrTTSText = text;

            // A start already in progress will speak the text and id just stored once onInit
            // reports SUCCESS.
            if (sTTSIniting) {
                return;
            }

            // Without a ready engine, speech waits for onInit; a ready engine speaks right away in
            // the else branch.
            if (sTextToSpeech == null || !sIsTTSInit) {
                sTTSIniting = true;
                sTextToSpeech = new TextToSpeech(Application.context(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        switch (status) {
                            case TextToSpeech.LANG_MISSING_DATA: // also TextToSpeech.ERROR
                            case TextToSpeech.LANG_NOT_SUPPORTED:
                                // A failed start is shut down and gives up the audio focus, so the
                                // next speak builds a new engine.
                                sTTSIniting = false;
                                if (sTextToSpeech != null) {
                                    sTextToSpeech.shutdown();
                                    sTextToSpeech = null;
                                }
                                removeAudioFocus();
                                break;
                            // Only SUCCESS marks the engine ready and speaks the pending text.
                            case TextToSpeech.SUCCESS:
                                BDLog.i(TAG, "TTS, onInit");
                                sIsTTSInit = true;
                                sTTSIniting = false;
                                speak_(sCurrTTSText, getAudioStream(), String.valueOf(sCurrUtteranceId));
                                break;
                        }
                    }
                });
                sTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {
                    }

                    @Override
                    public void onDone(String id) {
                        BDLog.i(TAG, "TTS, onDone, id: " + id + ", sCurrUtteranceId: " + sCurrUtteranceId + ", sIsLoop: " + sIsLoop);

                        // Repeats are posted to the main thread after 1000 ms with the same id,
                        // and speak_ plays them only while that id is still current and the engine
                        // still ready.
                        Handler handler = new Handler(Looper.getMainLooper());
                        if (sIsLoop) {
                            handler.postDelayed(() -> speak_(sCurrTTSText, getAudioStream(), id), 1000);
                        } else {
                            if (listener != null) {
                                listener.onSpeakDone();
                            }
                            // Releasing clears sTextToSpeech, so the next speak builds a fresh
                            // engine with its own listener.
                            releaseTTS();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        BDLog.i(TAG, "TTS, onError, utteranceId: " + utteranceId);
                    }
                });
            } else {
                speak_(sCurrTTSText, getAudioStream(), String.valueOf(utteranceId));
            }
        }
    }

    /**
     * Splits text at "\n" into pieces with a "\n" marker between lines. For "Hi\nBye" the list is
     * Hi, \n, Bye: Hi is spoken, a pause follows, then Bye.
     */
    private static void speak_(String text, int audioStream, String utteranceId) {
        if (sTextToSpeech == null || !sIsTTSInit) return;
        if (!utteranceId.equals(String.valueOf(sCurrUtteranceId))) return;

        BDLog.i(TAG, "TTS, speak_: " + text + ", audioStream: " + audioStream + ", utteranceId: " + utteranceId + ", sCurrUtteranceId: " + sCurrUtteranceId + ", sTextToSpeech: " + sTextToSpeech);
        BDLog.i(TAG, "--------------------------------");

        // Length in milliseconds of the pause queued for each line break.
        int silentDuration = 200;
        List<String> textList = new ArrayList<>();
        String [] tempTextArr = text.split("\n");
        for (int i = 0; i < tempTextArr.length; i++) {
            if (i != 0) {
                // prevent silent
                if (textList.size() > 0 && textList.get(textList.size() - 1).equals(".")) {
                    textList.remove(textList.size() - 1);
                }
                textList.add("\n");
            }

            String str = tempTextArr[i].trim();
            textList.add(str);
        }

        BDLog.i(TAG, "textList size: " + textList.size());

        // Removes any trailing pause marker so the queue never ends on silence.
        while (textList.size() > 0 && textList.get(textList.size() - 1).equals("\n")) {
            textList.remove(textList.size() - 1);
        }

        // When Device.GTE_LOL is set, the Bundle forms of speak and playSilentUtterance are used;
        // otherwise the HashMap forms and playSilence.
        if (Device.GTE_LOL) {
            if (textList.size() > 0) {
                int last = textList.size() - 1;
                // QUEUE_ADD appends each piece after what is already queued, so lines and pauses
                // play in order.
                for (int i = 0; i < textList.size(); i++) {
                    String str = textList.get(i);
                    Bundle bundle = new Bundle();
                    bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioStream);
                    if (str.equals("\n")) {
                        BDLog.i(TAG, i + " silence 300 ms");
                        sTextToSpeech.playSilentUtterance(silentDuration, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        BDLog.i(TAG, i + " text: " + str);
                        // Only the last piece carries the request id, so that id marks the end of
                        // the whole text.
                        sTextToSpeech.speak(str, TextToSpeech.QUEUE_ADD, bundle, (i == last ? utteranceId : null));
                    }
                }
            } else {
                // With no pieces, as for a text of only "\n" (it splits into an empty array), an
                // empty string is spoken with QUEUE_FLUSH so the request still has an utterance
                // carrying its id.
                Bundle bundle = new Bundle();
                bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioStream);
                // bundle provide KEY_PARAM_VOLUME (0~1) volume, KEY_PARAM_PAN (-1 ~ 1). for panning audio to the left(-1) or right(1)
                sTextToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
            }
        } else {
            if (textList.size() > 0) {
                for (int i = 0; i < textList.size(); i++) {
                    String str = textList.get(i);
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));
                    // Here every piece, silences included, carries the request id.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    if (str.equals("\n")) {
                        BDLog.i(TAG, i + " silence 300 ms");
                        sTextToSpeech.playSilence(silentDuration, TextToSpeech.QUEUE_ADD, params);
                    } else {
                        BDLog.i(TAG, i + " text: " + str);
                        sTextToSpeech.speak(str, TextToSpeech.QUEUE_ADD, params);
                    }
                }
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                // params provide KEY_PARAM_VOLUME (0~1) volume, KEY_PARAM_PAN (-1 ~ 1). for panning audio to the left(-1) or right(1)
                sTextToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, params);
            }
        }
    }

    public static void stopSpeak() {
        BDLog.i(TAG, "TTS, stopSpeak");
        // Returns early when no engine exists or it is still starting, leaving the request fields
        // unchanged.
        if (sTextToSpeech == null || !sIsTTSInit) return;

        synchronized (sTTSSyncObj) {
            if (sTextToSpeech.isSpeaking()) {
                sTextToSpeech.stop();
            }
        }

        // A null id makes any pending loop repeat fail the id check in speak_.
        sCurrUtteranceId = null;
        // A stopped utterance reports no onDone, so the engine is shut down here; the next speak
        // builds a new one with its own listener.
        releaseTTS();
    }

    public static void releaseTTS() {
        BDLog.i(TAG, "TTS, releaseTTS");
        // An engine that is still starting is not shut down here.
        if (sTextToSpeech == null || !sIsTTSInit) return;

        // A shutdown failure is recorded to Crashlytics; the fields are still cleared and focus
        // abandoned.
        try {
            synchronized (sTTSSyncObj) {
                sTextToSpeech.shutdown();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        sTextToSpeech = null;
        sIsTTSInit = false;
        removeAudioFocus();
    }

    /**
     * True whenever an engine exists, including while it starts and during the pause between loop
     * repeats, not only while sound plays.
     */
    public static boolean isPlaying() {
        return sTextToSpeech != null;
    }

    /**
     * Focus changes are only logged; speech is not paused or stopped when focus is lost.
     */
    private static final AudioManager.OnAudioFocusChangeListener sAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            BDLog.writeFileI(TAG, "onAudioFocusChange: " + focusChange);
            // do nothing
        }
    };

    /**
     * Asks for transient focus for media speech and returns true only when it is granted. With
     * Device.GTE_O it builds an AudioFocusRequest that accepts delayed gain; otherwise it uses the
     * stream-based call on STREAM_MUSIC.
     */
    private static boolean requestAudioFocus(Context context) {
        sAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (sAudioManager == null)
            return false;

        int result;    // 1: success, 0 : fail
        if (Device.GTE_O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(sAudioFocusChangeListener)
                            .build();

            result = sAudioManager.requestAudioFocus(focusRequest);
        } else {
            result = sAudioManager.requestAudioFocus(sAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        BDLog.writeFileI(TAG, "requestAudioFocus, result: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "GRANTED" : "FAILED"));
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Returns false when requestAudioFocus never stored a manager, and true only when abandoning
     * reports granted.
     */
    private static boolean removeAudioFocus() {
        return (sAudioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == sAudioManager.abandonAudioFocus(sAudioFocusChangeListener));
    }

}
