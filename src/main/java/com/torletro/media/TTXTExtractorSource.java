/*
 * Reads every sample of a 3GPP timed-text track from the extractor and stores each one as a cue in
 * the inherited mSubtitles map. A sample holds a two-byte big-endian length followed by the text,
 * which is decoded as UTF-8. Each cue runs from this sample's time to the next sample's time, both
 * converted from microseconds to milliseconds.
 */
package com.torletro.media;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

class TTXTExtractorSource extends CLTimedTextSource {
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_METHOD_PROFILING = false;
	private static final String TAG = "TTXTExtractorSource";
	private static final int BYTE_COUNT_OF_LENGTH = 2;

	public TTXTExtractorSource(CLMediaExtractor extractor, Charset defaultCharset) {
		Log.d(TAG, "Parse start!");

		parseContent(extractor, defaultCharset);

		Log.d(TAG, "Parse complete!");
	}

	@Override
	public String getContentType() {
		return "text/3gpp-tt";
	}

	private void parseContent(CLMediaExtractor ext, Charset charset) {
		final ByteBuffer buffer = ByteBuffer.allocateDirect(2048);
		for (;;) {
			buffer.clear();
			boolean advanced = false;
			int sampleSize = ext.readSampleData(buffer, 0);
			if (sampleSize > BYTE_COUNT_OF_LENGTH) {
				// The length prefix is read unsigned and capped at the bytes present; e.g. a
				// 10-byte sample whose prefix says 20 yields 8 text bytes.
				sampleSize = Math.min(buffer.getShort(0) & 0xFFFF, sampleSize - BYTE_COUNT_OF_LENGTH);
				try {
					final byte[] textBytes = new byte[sampleSize];
					buffer.position(BYTE_COUNT_OF_LENGTH);
					buffer.get(textBytes, 0, sampleSize);
					String text = new String(textBytes, "UTF-8");
					int startTime = (int)(ext.getSampleTime() / 1000L);
					// A cue lasts until the next sample starts; the last one runs to
					// Integer.MAX_VALUE. This advance replaces the one at the loop end.
					advanced = true;
					int endTime = ext.advance()? (int)(ext.getSampleTime() / 1000L): Integer.MAX_VALUE;
					if (startTime <= endTime) {
						int i = startTime;
						// Cues with the same start time keep distinct keys, so a second cue at
						// 5000 ms is stored under 5001.
						while (mSubtitles.containsKey(i))
							++ i;
						mSubtitles.put(i, new Subtitle(text.toString(), startTime, endTime));
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// After an advance inside the try, a negative sample time marks the end of the track.
			// Otherwise the advance happens here, and samples of two bytes or fewer are skipped
			// this way.
			if (advanced ? ext.getSampleTime() < 0 : !ext.advance())
				break;
		}
	}
}
