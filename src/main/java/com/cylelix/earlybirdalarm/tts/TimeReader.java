package com.cylelix.earlybirdalarm.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Speaks a date using the time_format string resource, formatted for the given locale.
 */
public class TimeReader implements TextToSpeech.OnInitListener {

	private TextToSpeech tts;
	private String timeFormat;
	private SimpleDateFormat formatter;

	public TimeReader(Context context) {
		this(context, Locale.getDefault());
	}

	public TimeReader(Context context, Locale locale) {
		timeFormat = context.getString(R.string.time_format);
		// This reader is the engine's init listener, so init failures are logged.
		tts = new TextToSpeech(context, this);
		formatter = new SimpleDateFormat(timeFormat, locale);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			Logger.e(TimeReader.class.getName() + ".onInit : " + status);
		}
	}

	public void speak(Date date) {
		// QUEUE_ADD appends, so repeated calls are spoken in order rather than cutting off the
		// current utterance.
		tts.speak(formatter.format(date), TextToSpeech.QUEUE_ADD, null);
	}

	/**
	 * Releases the engine; call it when the reader is no longer needed.
	 */
	public void shutdown() {
		tts.shutdown();
	}
}
