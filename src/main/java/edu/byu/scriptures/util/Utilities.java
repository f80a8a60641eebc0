/*
 * Static helpers used across the app: joining and splitting strings, building grid button rows and
 * section headers, deleting or measuring directories, reading resource ID arrays, parsing query
 * strings, closing streams quietly, and inflating compressed talk text. The only shared state is
 * one fixed buffer that uncompressTalkContents fills on each call, so every call overwrites the
 * bytes of the one before.
 */
package edu.byu.scriptures.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

public class Utilities {

	/**
	 * Reusable buffer for uncompressing talks.
	 */
	private final static int UNCOMPRESSION_BUFFER_SIZE = 196000;
	/**
	 * Decompressed output longer than 196000 bytes does not fit, because inflate stops once this
	 * buffer is full.
	 */
	private final static byte[] uncompressionBuffer = new byte[UNCOMPRESSION_BUFFER_SIZE];
	
	/**
	 * A separator is added before a term only once the joined text is non-empty, so ["a","b"] with
	 * "," gives "a,b", but ["","b"] gives just "b".
	 */
	public static String componentsJoinedByString(String[] array, String separator) {
		String joinedString = "";
		
		for (String term : array) {
			if (!TextUtils.isEmpty(joinedString)) {
				joinedString += separator;
			}
			joinedString += term;
		}
		
		return joinedString;
	}
	
	/**
	 * Follows the same separator rule as the array version, applied to a List.
	 */
	public static String componentsJoinedByString(List<String> array, String separator) {
		String joinedString = "";
		
		for (String term : array) {
			if (!TextUtils.isEmpty(joinedString)) {
				joinedString += separator;
			}
			joinedString += term;
		}
		
		return joinedString;
	}
	
	/**
	 * The separator is a regular expression for String.split, so "." or "|" must be escaped.
	 * Trailing empty pieces are dropped, and the returned list is fixed-size.
	 */
	public static List<String> componentsSeparatedByString(String joined, String separator) {
		return Arrays.asList(joined.split(separator));
	}
	
	/**
	 * Builds a full-width row of numberOfButtons ripple-wrapped buttons from grid_button, all
	 * sharing one size, text size and click listener; passing zero gives an empty row.
	 */
	public static LinearLayout createButtonBar(Context context, int numberOfButtons, int w, int h, float textsize,
              View.OnClickListener listener) {
		LinearLayout view = new LinearLayout(context);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = LayoutInflater.from(context);

		for (int i = 0; i < numberOfButtons; i++)
		{
			MaterialRippleLayout buttonView = (MaterialRippleLayout) inflater.inflate(R.layout.grid_button, null);

			// set button attributes
			Button button = (Button) buttonView.getChildAt(0);
			// The Button is the ripple layout's first child, so the sizes and the listener go on
			// it, while the ripple wrapper is what gets added to the row.
			button.setWidth(w);
			button.setHeight(h);
			button.setTextSize(textsize);
			button.setOnClickListener(listener);

			// add button to layout
			view.addView(buttonView);
		}

		return view;
	}
	
	/**
	 * Returns a header of section-header height with the title at the start; only when count is
	 * non-null is a second, end-aligned view added that shows the formatted citation count.
	 */
	public static View createHeaderView(String title, Integer count, int width, Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.grid_section_header_height)));
		
		// Volume header
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		textView.setLayoutParams(new LinearLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
		textView.setTextAppearance(context, R.style.volumeHeader);
		textView.setPadding((int) context.getResources().getDimension(R.dimen.margin5), 0, 0, 0);
		textView.setText(title);
		textView.setWidth(width);
		layout.addView(textView);
		
		// Citation count
		if (count != null) {
			TextView countTextView = new TextView(context);
			countTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			countTextView.setLayoutParams(new LinearLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
			countTextView.setTextAppearance(context, R.style.volumeCitationCount);
			countTextView.setPadding(0, 0, (int) context.getResources().getDimension(R.dimen.margin5), 0);
			countTextView.setText(StringFormatter.citationGridVolumeCount(count));
			countTextView.setWidth(width);
			layout.addView(countTextView);
		}
		
		return layout;
	}
	
	/**
	 * Deletes each direct entry of base whose path does not end in .jar, including any .jar files
	 * inside the deleted subdirectories; base itself is kept, and nothing happens if base is not a
	 * directory.
	 */
	public static void deleteNonJarTree(File base) {
    	if (base.isDirectory()) {
    		for (File file : base.listFiles()) {
    			if (!file.getAbsolutePath().endsWith(".jar")) {
    				deleteTree(file, true);
    			}
    		}
    	}
	}
	
	/**
	 * Children are deleted before their directory so that it is empty when removed. Because &=
	 * does not short-circuit, one failure does not stop the other deletions, and the result is
	 * true only if every delete succeeded.
	 */
	private static boolean deleteTree(File base, boolean delete) {
		boolean result = true;

		if (base.isDirectory()) {
			for (File file : base.listFiles()) {
				result &= deleteTree(file, true);
			}
		}
		
		if (delete) {
			result &= base.delete();
		}
		
		return result;
	}
	
	/**
	 * Sums only the plain files directly inside path, without descending into subdirectories; a
	 * missing path gives 0.
	 */
	public static long directoryLength(String path) {
		File dir = new File(path);
		long length = 0;
		
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					length += file.length();
				}
			}
		}
		
		return length;
	}
	
	public static long fileLength(String path) {
		File file = new File(path);
	
		// -1 marks a missing file, which keeps it apart from an existing empty file of length 0.
		return file.exists() ? file.length() : -1;
	}
	
	/**
	 * Each entry is read as a resource ID, or 0 if it has none. An empty array yields null rather
	 * than an empty int[], and recycle runs in both cases.
	 */
	public static int[] integerArray(Resources res, int id) {
		int[] array = null;
		TypedArray typedArray = res.obtainTypedArray(id);
		int len = typedArray.length();

		if (len > 0) {
			array = new int[len];
			for (int i = 0; i < len; i++) 
			{
				array[i] = typedArray.getResourceId(i, 0);
			}
		}
		typedArray.recycle();		
		return array;
	}
	
	/**
	 * Keeps only pairs with a non-empty key, so "book=1&x&=2" gives just book→1. The length test
	 * drops "a=" but keeps "ab=" with an empty value; values are not URL-decoded, and a repeated
	 * key keeps its last value.
	 */
	public static Map<String, String> parseQueryStringToMap(String queryString) {
		Map<String, String> map = new HashMap<String, String>();
		
		String[] parts = queryString.split("&");
		
		for (String part : parts) {
			int equalsLoc = part.indexOf('=');
			if (equalsLoc > 0 && part.length() > 2) {
				map.put(part.substring(0, equalsLoc), part.substring(equalsLoc + 1));
			}
		}
		
		return map;
	}
	
	/**
	 * Null is ignored and an IOException from close is swallowed, so this can be called from a
	 * finally block.
	 */
	public static void quietClose(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// Quiet means quiet
			}
		}
	}
	
	/**
	 * Skips a two-byte header and decodes the rest with the platform default charset. It returns
	 * an empty string if anything is thrown, including for input shorter than two bytes.
	 */
	public static String uncompressTalkContents(byte[] data) {
		String contents = "";
		
		try {	        
	        Inflater inflater = new Inflater();

	        // Skip the 2 leading header bytes
			inflater.setInput(data, 2, data.length - 2);
			// inflate returns the number of bytes written; only that prefix of the shared buffer
			// belongs to this call.
			int uncompressedLength = inflater.inflate(uncompressionBuffer);
			
			// Watch it - the ACTUAL LENGTH changes with each uncompression!
			contents = new String(uncompressionBuffer, 0, uncompressedLength);
		
			// end frees the inflater's native resources after the text has been copied out of the
			// buffer.
			inflater.end();

		} catch (Throwable t) {
	        Log.e("SciApplication", "Exception: " + t);
	    }

		return contents;
	}
	
	
}
