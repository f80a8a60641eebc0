package edu.byu.scriptures.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

public class CompressionHandler {

	private static final int UNCOMPRESSION_BUFFER_SIZE = 196000;

	/**
	 * Uncompress talk text contents, skipping the first two bytes of the input.
	 * 
	 * @param compressedText
	 *            Byte array with the compressed file contents
	 * @return String containing the uncompressed file contents
	 */
	public static String uncompressTalkContents(byte[] compressedText) {
		// Stays empty when inflation fails, so callers get "" rather than null on bad input.
		String decompressed = "";
		// Decompress the bytes
		try {
			Inflater decompresser = new Inflater();
			// Throws for arrays shorter than two bytes; the catch below turns that into an empty
			// result.
			decompresser.setInput(compressedText, 2, compressedText.length - 2);
			byte[] result = new byte[UNCOMPRESSION_BUFFER_SIZE];
			// A single inflate call reads at most UNCOMPRESSION_BUFFER_SIZE bytes, so any output
			// beyond that is dropped.
			int resultLength = decompresser.inflate(result);

			decompressed = new String(result, 0, resultLength, StandardCharsets.UTF_8);
			decompresser.end();
		} catch (Throwable t) {
			Log.e("SciApplication", "Exception: " + t);
		}
		return decompressed;
	}

}
