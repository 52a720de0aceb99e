package org.calteza.checkpoint;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Audio utility functions.
 */
public class Audio {

    public static final String TAG = "Checkpoint";

    public static final float SPEECH_RATE = 1.0f;

    private static final int RC_SPEECH_RECOGNITION = 1001;

    /**
     * One text-to-speech instance is shared by all callers and created lazily by getSpeaker, which
     * is synchronized since SpeechThread calls it from background threads.
     */
    private static volatile TextToSpeech mSpeaker;

    /**
     * Play a sound by resource ID.
     */
    public static void playSound(Context context, int sound) {
        Log.d(TAG, "playSound: id=" + sound);
        // Each call starts its own thread and MediaPlayer.
        new MediaThread(sound, context).start();
    }

    public static void initSpeech(Context context) {
        mSpeaker = getSpeaker(context);
    }

    public static void speakText(Context context, String text) {
        Log.d(TAG, "speakText: " + text);
        new SpeechThread(text, context).start();
    }

    public static synchronized TextToSpeech getSpeaker(Context context) {
        if (mSpeaker == null) {
            Log.d(TAG, "Initializing for TTS");
            mSpeaker = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        mSpeaker.setLanguage(Locale.US);
                    }
                }
            });
            // The rate is set right after construction, without waiting for the init callback.
            mSpeaker.setSpeechRate(SPEECH_RATE);
        }
        return mSpeaker;
    }

    public static synchronized void cleanupSpeech() {
        // The engine is released, and the next getSpeaker builds a new instance.
        if (mSpeaker != null)
            mSpeaker.shutdown();
        mSpeaker = null;
    }

    /**
     * Background thread to play a sound.
     */
    protected static class MediaThread extends Thread {
        protected int mSoundResourceId;
        protected Context mApplicationContext;

        public MediaThread(int soundResourceId, Context applicationContext) {
            mSoundResourceId = soundResourceId;
            mApplicationContext = applicationContext;
        }

        @Override
        public void run() {
            try {
                // MediaPlayer.create returns null when it cannot create the player. The resulting
                // exception is caught and logged below.
                MediaPlayer mp = MediaPlayer.create(mApplicationContext, mSoundResourceId);
                Log.d(TAG, "setting audio stream type");
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // The player is freed once playback ends, since nothing else keeps a
                        // reference to it.
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Returning false makes MediaPlayer call the completion listener after an
                        // error, so the player is released on errors too.
                        return false;
                    }
                });
                mp.start();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    // Background thread for speech synthesis.
    // Keeps retrying until the text has been queued successfully.
    protected static class SpeechThread extends Thread {
        protected String mText;
        protected Context mApplicationContext;

        public SpeechThread(String text, Context applicationContext) {
            mText = text;
            mApplicationContext = applicationContext;
        }

        @Override
        public void run() {
            Log.d(TAG, "Starting speech thread, text = " + mText);
            TextToSpeech speaker = getSpeaker(mApplicationContext);

            int result;
            // QUEUE_FLUSH drops any utterance still queued. The loop retries immediately with no
            // delay until speak returns SUCCESS, or cleanupSpeech has shut this engine down, and
            // only ERROR results are logged.
            while (speaker == mSpeaker && (result = speaker.speak(mText, TextToSpeech.QUEUE_FLUSH, null)) !=
                    TextToSpeech.SUCCESS) {
                if (result == TextToSpeech.ERROR) {
                    Log.d(TAG, "TTS error - repeating");
                }
            }
        }
    }
}
