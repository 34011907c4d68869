/*
 * Reads text aloud in Chinese through one shared TextToSpeech engine. initTTS creates the engine
 * asynchronously and attaches a progress listener once Chinese is available. play(String) speaks a
 * single text, while play(String[]) speaks segments in turn, with each done callback scheduling
 * the next one 300 ms later on the handler. Both play methods do nothing when the "xa-xyj-speak"
 * preference is false, and shutdown cancels pending segments and releases the engine.
 */
package com.xa.xyj.util;

import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.xa.xyj.BleApp;

import java.util.Locale;

public class SpeakUtils {

    private final static String TAG = "SpeakUtils";

    private static SpeakUtils instance;

    // 语音对象
    private TextToSpeech textToSpeech = null;

    // 初始化handler
    private final Handler handler = new Handler();

    // 初始化索引位置
    private int currentIndex = 0;

    // 播放语音内容集
    private String[] textSegments = null;

    /**
     * Creates the single instance lazily under a class lock. Its handler belongs to the Looper of
     * the thread that made the first call.
     */
    public static SpeakUtils build() {
        synchronized (SpeakUtils.class) {
            if (instance == null) {
                instance = new SpeakUtils();
            }
        }
        return instance;
    }

    private SpeakUtils() {
    }

    // 初始化语音对象
    public void initTTS() {
        textToSpeech = new TextToSpeech(BleApp.getInstance(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i(TAG, "onInit(): " + status);
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setPitch(1.0f); // 音调
                    textToSpeech.setSpeechRate(1.0f); // 语速

                    int result = textToSpeech.setLanguage(Locale.CHINESE);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.i(TAG, "Language not supported or missing data.");
                    } else {
                        // The listener is attached only when Chinese is usable. Without it onDone
                        // never fires, and play(String[]) stops after its first segment.
                        textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    }
                } else {
                    Log.i(TAG, "Data loss or unsupported.");
                }
            }
        });
    }

    // 播放数据
    public void play(String text) {
        Boolean isSpeak = SPUtils.get("xa-xyj-speak", true);
        if (!isSpeak) {
            return;
        }
        // Text is dropped, not queued, while anything is speaking. A null engine, before initTTS
        // or after shutdown, also skips speaking.
        if (textToSpeech != null && !textToSpeech.isSpeaking()) {
            Log.i(TAG, "语音报值 play(): " + text);
            // Clearing the segments and pending callbacks ends any multi-part run, so the next
            // onDone for it returns early.
            textSegments = null;
            handler.removeCallbacksAndMessages(null);
            textToSpeech.setLanguage(Locale.CHINESE);
            textToSpeech.setPitch(1.0f); // 音调
            textToSpeech.setSpeechRate(1.0f); // 语速
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "all_0");
        }
    }

    // 播放数据
    public void play(String[] texts) {

        Boolean isSpeak = SPUtils.get("xa-xyj-speak", true);
        if (!isSpeak) {
            return;
        }

        if (texts == null || texts.length == 0) {
            return;
        }
        // Requires initTTS to have run, because speakNextPart uses the engine without a null
        // check.
        currentIndex = 0;
        textSegments = texts;
        speakNextPart();
    }

    /**
     * currentIndex is incremented before the id is built, so for {"a","b"} the ids are part_1 and
     * part_2. After the second done callback the index equals the length, and the run ends.
     */
    private void speakNextPart() {
        if (currentIndex < textSegments.length) {
            String segment = textSegments[currentIndex++];
            String utteranceId = "part_" + currentIndex;
            textToSpeech.speak(segment, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            Log.i(TAG, "TTS 已完成");
            textSegments = null;
        }
    }

    private final UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.i(TAG, "TTS onStart: " + utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            Log.i(TAG, "TTS onDone: " + utteranceId);
            if (textSegments == null) {
                return;
            }
            // onDone arrives on an engine thread. Posting to the handler moves speakNextPart onto
            // the handler's thread, with a 300 ms pause between segments.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    speakNextPart();
                }
            }, 300);
        }

        @Override
        public void onError(String utteranceId) {
            Log.e(TAG, "TTS onError: " + utteranceId);
        }
    };


    /**
     * Clearing the field makes later play(String) calls no-ops until initTTS runs again.
     */
    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }


}
