/*
 * Reads texts aloud with one TextToSpeech engine per service life. Each start command queues its
 * text and speech rate. The first command asks the application for an engine; later commands
 * either wait for init or speak at once. The engine init and each utterance end are posted to the
 * main-thread handler, so the queue and the speaking count are only changed there. When no text is
 * queued and none is speaking, shutdown releases the engine, clears the state and stops the
 * service.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads a text aloud (incoming SMS or MMS announcement). The TextToSpeech engine is made on the
 * first request; texts that come before it is ready wait in a queue. When the last utterance is
 * done the engine is shut down and the service stops.
 */
public class TextToSpeachService extends Service implements TextToSpeech.OnInitListener {

	private static final String TAG = "TextToSpeachService";

	private static final String ACTION_SPEAK = "com.zalneren.callsautoresponder.ACTION_SPEAK";
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_SPEECH_RATE = "speech_rate";
	private static final String UTTERANCE_PREFIX = "sms_";

	private TextToSpeech textToSpeech;
	/**
	 * True only between a successful init and the next shutdown; until then new texts just wait in
	 * the queue.
	 */
	private boolean ttsReady = false;
	/**
	 * Kept parallel to pendingRates: the same index holds a text and its rate, and both are added
	 * and removed together.
	 */
	private ArrayList<String> pendingTexts = new ArrayList<String>();
	private ArrayList<Float> pendingRates = new ArrayList<Float>();
	/**
	 * Gives each utterance a distinct id within this service instance, such as "sms_1" and then
	 * "sms_2".
	 */
	private int utteranceCounter = 0;
	/**
	 * Counts utterances the engine accepted whose done or error callback has not yet run.
	 */
	private int speakingCount = 0;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.IS_LOG) {
			Log.i(TAG, "onCreate");
		}
		// Created in onCreate, which runs on the main thread, so posted runnables run there.
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_SPEAK.equals(intent.getAction())) {
			String text = intent.getStringExtra(EXTRA_TEXT);
			float rate = intent.getFloatExtra(EXTRA_SPEECH_RATE, UiConst.SPEACH_RATE);
			if (text != null) {
				pendingTexts.add(text);
				pendingRates.add(rate);
			}
		}
		// Only the first command creates the engine. Commands that come before init finishes only
		// add to the queue.
		if (textToSpeech == null) {
			CallsAutoresponderApplication application = CallsAutoresponderApplication.getApplication();
			if (application != null) {
				textToSpeech = application.getTextToSpeech(this, this);
			}
			// Without an engine the queued texts are dropped and the service stops.
			if (textToSpeech == null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "No text to speech engine. Stop.");
				}
				pendingTexts.clear();
				pendingRates.clear();
				stopSelf();
			}
		} else if (ttsReady) {
			speakPending();
		}
		// Not restarted after the process is killed, so any queued text is lost then.
		return START_NOT_STICKY;
	}

	/**
	 * Handled on the main thread after the engine is assigned, since an engine may call it from
	 * its constructor.
	 */
	@Override
	public void onInit(final int status) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onTtsInit(status);
			}
		});
	}

	private void onTtsInit(int status) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onInit status=" + status);
		}
		// The engine may already have been shut down before this posted init runs, so a null
		// engine also ends the service.
		if (status != TextToSpeech.SUCCESS || textToSpeech == null) {
			shutdown();
			return;
		}
		Locale locale = CallsAutoresponderApplication.getLocale();
		if (locale != null) {
			// The result is only logged; an unsupported locale does not stop speaking.
			int result = textToSpeech.setLanguage(locale);
			if (Log.IS_LOG) {
				Log.i(TAG, "setLanguage " + locale + " result=" + result);
			}
		}
		textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				onUtteranceFinished(utteranceId);
			}

			@Override
			public void onError(String utteranceId) {
				onUtteranceFinished(utteranceId);
			}
		});
		ttsReady = true;
		speakPending();
	}

	private void speakPending() {
		// Reached with nothing queued and nothing speaking, the service ends at once.
		if (pendingTexts.isEmpty() && speakingCount == 0) {
			shutdown();
			return;
		}
		while (!pendingTexts.isEmpty()) {
			String text = pendingTexts.remove(0);
			float rate = pendingRates.remove(0);
			String utteranceId = UTTERANCE_PREFIX + (++utteranceCounter);
			// The rate is set before each speak call, so every text keeps the rate it was queued
			// with.
			textToSpeech.setSpeechRate(rate);
			int result;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// QUEUE_ADD plays texts one after another without cutting off one that is already
				// speaking.
				result = textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, new Bundle(), utteranceId);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				result = textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "speak " + utteranceId + " rate=" + rate + " result=" + result);
			}
			// A rejected text gets no done or error callback, so it is not counted.
			if (result == TextToSpeech.SUCCESS) {
				speakingCount++;
			}
		}
		// If the engine rejected every text, nothing will call back, so the service ends here.
		if (speakingCount == 0) {
			shutdown();
		}
	}

	/** Called on a TTS thread; the count and the shutdown are handled on the main thread. */
	private void onUtteranceFinished(final String utteranceId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (Log.IS_LOG) {
					Log.i(TAG, "utterance finished " + utteranceId);
				}
				speakingCount--;
				// Tested with at most zero so that a callback arriving after the count was reset
				// does not leave the engine running.
				if (speakingCount <= 0 && pendingTexts.isEmpty()) {
					shutdown();
				}
			}
		});
	}

	private void shutdown() {
		if (Log.IS_LOG) {
			Log.i(TAG, "shutdown");
		}
		if (textToSpeech != null) {
			textToSpeech.shutdown();
			// Cleared so the next start command builds a new engine.
			textToSpeech = null;
		}
		ttsReady = false;
		speakingCount = 0;
		pendingTexts.clear();
		pendingRates.clear();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Releases the engine when the service is destroyed without going through shutdown.
		if (textToSpeech != null) {
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	/**
	 * Entry point: each call delivers one start command carrying the text and its rate.
	 */
	public static void speak(Context context, float speechRate, String text) {
		if (Log.IS_LOG) {
			Log.i(TAG, "speak speechRate=" + speechRate + " text=" + text);
		}
		Intent intent = new Intent(context, TextToSpeachService.class);
		intent.setAction(ACTION_SPEAK);
		intent.putExtra(EXTRA_SPEECH_RATE, speechRate);
		intent.putExtra(EXTRA_TEXT, text);
		context.startService(intent);
	}
}
