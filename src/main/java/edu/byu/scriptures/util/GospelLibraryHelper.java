/*
 * Builds content URIs for scripture chapters and conference talks and hands them to an external
 * app through a view intent. uriForScripture looks the book up in the shared book cache, maps its
 * parent to a volume segment and the book to a path segment, then appends chapter, verse and the
 * locale language code. linkToGospelLibrary launches the URI and reports whether an activity was
 * started.
 */
package edu.byu.scriptures.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import edu.byu.scriptures.R;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.Constants;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.model.request.TalkRequest;

public class GospelLibraryHelper extends ContextWrapper {
	private static GospelLibraryHelper sSharedInstance;

	private GospelLibraryHelper(Context context) {
		super(context.getApplicationContext());
	}

	public static synchronized GospelLibraryHelper getSharedInstance(Context context) {
		if (sSharedInstance == null) {
			sSharedInstance = new GospelLibraryHelper(context);
		}
		return sSharedInstance;
	}

	/**
	 * On API 30 and later it asks for a default non-browser handler and treats
	 * ActivityNotFoundException as failure; earlier versions resolve the intent first and show the
	 * snackbar only when an activity exists. NEW_TASK is needed because this context is not an
	 * activity.
	 */
	public boolean linkToGospelLibrary(String uriString, View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
						| Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT);
				startActivity(intent);
				return true;
			} catch (ActivityNotFoundException ignored) {
			}
		} else {
			ComponentName componentName = intent.resolveActivity(getPackageManager());
			if (componentName != null) {
				Snackbar.make(view, R.string.navigating_away, Snackbar.LENGTH_LONG).show();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		}
		return false;
	}

	public String uriForScripture(int bookId, int chapterId, String verse) {
		ScriptureBookCache cache = ScriptureBookCache.getSingleton(getBaseContext());
		Book book = cache.booksById.get("" + bookId);

		String parentString = book != null ? book.parent : "ot";

		StringBuilder builder = new StringBuilder();
		// Example: a book whose parent is "2" and abbr is "1 cor", with chapter 13 and verse "4",
		// gives .../scriptures/nt/1-cor/13.4?lang= plus the locale code.
		builder.append("gospellibrary://content/scriptures").append("/").append(volumeForParent(parentString)).append("/").append(componentForBook(book));

		if (chapterId > 0) {
			builder.append(chapterId);
		}
		if (verse != null && verse.length() > 0) builder.append(".").append(verse);
		builder.append("?lang=").append(Constants.getLocaleGospelLibraryLanguageCode());

		return builder.toString();
	}

	public String uriForTalk(TalkRequest request) {
		return "gospellibrary://content/general-conference" + request.getUrlComponent(getBaseContext()) + "?lang=" + Constants.getLocaleGospelLibraryLanguageCode();
	}

	private String componentForBook(Book book) {
		if (book == null) return "";

		switch (book.id) {
			case 201:
				return "bofm-title/";
			case 202:
				return "introduction/";
			case 203:
				return "three/";
			case 204:
				return "eight/";
			case 301:
				return "introduction/";
			case 302:
				return "dc/";
			case 403:
				// Chapter numbers are appended directly, so chapter 1 of this book becomes
				// abr/fac-1.
				return "abr/fac-";
			default:
				return book.abbr.replace(" ", "-") + "/";
		}
	}

	private String volumeForParent(String parent) {
		// Parent must be a numeric string from 1 to 5; other numbers throw RuntimeException and
		// non-numeric text throws NumberFormatException.
		switch (Integer.parseInt(parent)) {
			case 1:
				return "ot";
			case 2:
				return "nt";
			case 3:
				return "bofm";
			case 4:
				return "dc-testament";
			case 5:
				return "pgp";
			default:
				throw new RuntimeException("Invalid parent for scripture (" + parent + ")");
		}
	}
}
