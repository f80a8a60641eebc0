package edu.byu.scriptures.util;

import android.content.Context;
import android.text.TextUtils;

import edu.byu.scriptures.R;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationRecord;
import edu.byu.scriptures.model.CoreDatabase;
import edu.byu.scriptures.model.VerseRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScriptureRenderer {
	
	public static final String PARAM_BOOK = "book";
	public static final String PARAM_CHAPTER = "chap";
	public static final String PARAM_VERSES = "verses";
	public static final String PARAM_RANGE = "range";
	public static final String PARAM_JST = "jst";
	public static final String PARAM_CITATION_ID = "cid";
	public static final String PARAM_IS_JST = "y";
	
	private static String sNote, sNo, sEndnote, sHeadnote, sSection, sJst, sChapter, sPsalm, sSync, sOD;
	
	public static Bundle renderScripturesForParameters(HashMap<String, String> params, Context context, String scrollTo) {
		Bundle bundle = new Bundle();
		
		Book book;
		String citationId = params.get(PARAM_CITATION_ID);
		int chapter;
		String versesString;
		boolean jst;
		
		// load the localized strings once
		if (sChapter == null) {
			sChapter = context.getString(R.string.scripture_chapter);
			sEndnote = context.getString(R.string.scripture_endnote);
			sHeadnote = context.getString(R.string.scripture_headnote);
			sJst = context.getString(R.string.scripture_jst);
			sNo = context.getString(R.string.scripture_no);
			sNote = context.getString(R.string.scripture_note);
			sOD = context.getString(R.string.scripture_od);
			sPsalm = context.getString(R.string.scripture_psalm);
			sSection = context.getString(R.string.scripture_section);
			sSync = context.getString(R.string.scripture_sync);
		}
		
		// choose parameters if Citation ID is set. Otherwise, use the other passed-in values
		if (citationId != null) {
			// A citation id that does not parse as an integer throws NumberFormatException here.
			CitationRecord citation = CoreDatabase.readCitationForId(Integer.parseInt(citationId), context);
			book = CoreDatabase.bookForId(citation.bookId);			
			chapter = citation.chapter;
			versesString = citation.verses;
			// A citation is JST only when its flag is "J" in either case; a null flag means not
			// JST.
			jst = citation.flag != null && citation.flag.equalsIgnoreCase("J");
		} else {
			String chapterString = params.get(PARAM_CHAPTER);
			
			try {
				// A numeric book parameter is looked up by id; anything else, including a missing
				// value, falls back to lookup by abbreviation.
				book = CoreDatabase.bookForId(Integer.parseInt(params.get(PARAM_BOOK)));
            } catch (NumberFormatException e) {
            	book = CoreDatabase.bookForAbbr(params.get(PARAM_BOOK));
            }
			
			if (chapterString != null) {
				chapter = Integer.parseInt(chapterString);
			} else {
				chapter = 0;
			}
			
			versesString = params.get(PARAM_RANGE);
			
			// The range parameter wins over verses unless it is absent or empty.
			if (versesString == null || versesString.length() <= 0) {
				versesString = params.get(PARAM_VERSES);
			}
			
			String jstYesOrNo = params.get(PARAM_JST);
			jst = jstYesOrNo != null && jstYesOrNo.equalsIgnoreCase("y"); 
		}
		
		// When no book is found, the returned Bundle keeps its empty contents and titles.
		if (book != null) {
			// break out volume title, book title, and chapter title
			bundle.injectTitlesForBook(book, chapter, versesString, jst);
	        
			// scripture headers
	        String heading1 = "";
	        String heading2 = "";
	        // The JST title is used only when it is non-empty; otherwise the normal rule below
	        // applies.
	        if (jst && book.jstTitle != null && book.jstTitle.length() > 0) {
	        	heading1 = book.jstTitle;
	        }
	        else {
	        	// Official Declarations book does not have a regular volume title.
	        	heading1 = (book.id != BookOfficialDeclarations) ? book.title : "";
	        }
	        if (isSupplementaryBook(book)) {
	        	String syncLink = "<a href=\"http://scriptures.byu.edu/sync/" + book.id + "\" title=\"" + sSync + "\"><img src=\"sync2.png\" border=\"0\" height=\"17\" width=\"22\"></a>";
	            if (book.id == BookBMTitlePage) {
	            	// This is the Book of Mormon Title Page - we need the title in heading 2
	            	heading2 = syncLink + " " + heading1;
	            	// heading1 is then cleared, as its title now sits in heading2.
	            	heading1 = "";
	            } else {
	            	// Other supplementary pages have the title in heading 1.
	            	heading1 = syncLink + " " + heading1;
	            }
	        } else {
	            // Unlike supplementary pages, this link includes the chapter, e.g. book 101
	            // chapter 3 gives ".../sync/101/3".
	            String syncLink = "<a href=\"http://scriptures.byu.edu/sync/" + book.id + "/" + chapter + "\" title=\"" + sSync + "\"><img src=\"sync2.png\" border=\"0\" height=\"17\" width=\"22\"></a>";
	            // show chapter title unless it's a no-title book
	            switch (book.id) {
	                // these books don't have chapters
	                case BookArticlesOfFaith:
	                case BookJSHistory:
	                case BookJSMatthew:
	                    heading1 = syncLink + " " + heading1;
	                    break;

	                // show section rather than chapter
	                case BookSections:
	                    heading2 = syncLink + " " + sSection + " " + chapter;
	                    break;

	                // show psalm rather than chapter
	                case BookPsalms:
	                    heading2 = syncLink + " " + sPsalm + " " + chapter;
	                    break;

	                // show facsimile number rather than chapter
	                case BookFacsimiles:
	                    heading2 = syncLink + " " + sNo + " " + chapter;
	                    break;

	                // show official declaration number
	                case BookOfficialDeclarations:
	                    // No space is added between the declaration label and its number, unlike
	                    // the other cases.
	                    heading2 = syncLink + " " + sOD + chapter;
	                    break;

	                // the regular crowd
	   	           	default:
	   	        	   heading2 = syncLink + " " + sChapter + " " + chapter;
	            }

	            if (jst) {
	                heading2 += " " + sJst;
	            }
	        }

	        // start building HTML
	    	StringBuilder html = new StringBuilder();
	        html.append("<!doctype html>\n<html><head><title>");
	        html.append(bundle.getTitle());
	        html.append("</title><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\" initial-scale=1.0 />");
	        html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"scripture.css\" />\n");
	        html.append("</head><body><div class=\"heading1\">");
	        html.append(heading1);
	        html.append("</div><div class=\"heading2\">");
	        html.append(heading2);
	        html.append("</div>");

	        // special note for Song of Solomon
	        if (jst && book.id == BookSongOfSolomon) {
	        	html.append("<div class=\"note\">" + sNote + "</div>");
	        } else {
	        	List<Integer> matchVerses = new ArrayList<Integer>();

	            // parse the verses string and place the verse numbers in an array
	        	if (versesString != null && versesString.length() > 0) {
		            String[] ranges = versesString.split(",");
		
		            if (ranges.length > 0) {

		                for (String range : ranges) {
		                    String[] verse = range.split("-");

		                    // A range like "3-5" adds 3, 4 and 5; a single "7" adds only 7. A
		                    // non-numeric piece throws NumberFormatException, and a reversed range
		                    // such as "5-3" adds nothing.
		                    int startVerse = Integer.parseInt(verse[0]),
		                            endVerse = startVerse;

		                    if (verse.length > 1) {
		                        endVerse = Integer.parseInt(verse[1]);
		                    }

		                    for (int i = startVerse; i <= endVerse; i++) {
		                        matchVerses.add(i);
		                    }
		                }
		            }
	            }

	            // retrieve verses from the core database
				VerseRecord verses[] = CoreDatabase.readVersesForBook(book.id, chapter, jst, context);
	            boolean matchFound = false;
	            
	            // open up the chapter here
	            html.append("<div class=\"chapter\">");

	            // loop through the verses
	            for (VerseRecord verse : verses) {
	                // class name for the verse block
	                String className = "verse";

	                // header or footer verses
	                if (verse.flag.equalsIgnoreCase("F")) {
	                    className = "footVerse";
	                }
	                else if (verse.flag.equalsIgnoreCase("H")) {
	                    className = "headVerse";
	                }

	                // is this is one of the matching verses from the original request?
	                boolean match = false;
	                for (Integer matchVerse : matchVerses) {
	                    // matchVerse is an Integer and verse.verse is compared by value here
	                    // through unboxing; the loop stops at the first hit.
	                    if (matchVerse == verse.verse) {
	                        match = true;
	                        break;
	                    }
	                }

	                // add style for matching verses
	                if (match) {
	                    className += " match";
	                }

	                // add anchor
	                html.append("<a name=\"");
	                html.append(verse.verse);
	                html.append("\"");

	                // set id for the first matching verse
	                if (match && !matchFound) {
	                    matchFound = true;
	                    html.append(" id=\"match\"");
	                }

	                // open up the verse block
	                html.append("><div class=\"");
	                html.append(className);
	                html.append("\">");

	                // include the verse number
	                if (verse.verse > 1 && verse.verse < FOOTNOTE_VERSE) {
	                    html.append("<span class=\"verseNumber\">");
	                    html.append(verse.verse);
	                    html.append("</span>");
	                }

	                // verse html
	                html.append(verse.html);

	                // close this verse block
	                html.append("</div>");
	            }

	            // and close off the chapter block
	            html.append("</div>");
			}

	        html.append("<script type=\"text/javascript\" src=\"sci.js\"></script>\n");
	        
	        if (!TextUtils.isEmpty(scrollTo)) {
	        	html.append("<script type=\"text/javascript\">");
	        	html.append("window.onload = function () {\nscrollToElement('");
	        	// A leading "#" is dropped so both "#12" and "12" name the same element id.
	        	String targetId = scrollTo.startsWith("#") ? scrollTo.substring(1) : scrollTo;
	        	// escape the id so it stays inside the JavaScript string literal
	        	html.append(targetId.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c"));
	        	html.append("');\n}\n");
	        	html.append("</script>");
	        }
	        
	        html.append("</body></html>");
	        String htmlString = html.toString();
	        
	        // replace special characters with HTML entities
	        htmlString = insertHtmlEntities(htmlString);
	        
	        bundle.setContents(htmlString);
		}		
		
		return bundle;	
	}
	
    private static String insertHtmlEntities(String content) {
   		content = content.replace("¶", "&para;");
   		content = content.replace("—", "&mdash;");
   		content = content.replace("–", "&ndash;");
   		content = content.replace("“", "&ldquo;");
   		content = content.replace("”", "&rdquo;");
   		content = content.replace("‘", "&lsquo;");
   		content = content.replace("’", "&rsquo;");
   		content = content.replace("…", "&hellip;");
   		content = content.replace("é", "&eacute;");
   		content = content.replace("á", "&aacute;");
   		content = content.replace("í", "&iacute;");
   		content = content.replace("ó", "&oacute;");
   		content = content.replace("ú", "&uacute;");
   		content = content.replace("ñ", "&ntilde;");
    	
    	return content;
    }
    
	private static boolean isSupplementaryBook(Book book) {
		return book.id == BookBMTitlePage || 
				book.id == BookBMIntroduction || 
				book.id == BookThreeWitnesses || 
				book.id == BookEightWitnesses ||
				book.id == BookDCIntroduction;
	}
    	
    public static class Bundle {
    	private String mContents;
    	private String mAbbreviatedTitle;
    	private String mTitle;
    	
    	public Bundle() {
    		mContents = mAbbreviatedTitle = mTitle = "";
    	}
    	
    	public Bundle(String contents, String abbreviatedTitle, String title) {
    		mContents = contents;
    		mAbbreviatedTitle = abbreviatedTitle;
    		mTitle = title;
    	}

		public String getContents() {
			return mContents;
		}

		public String getAbbreviatedTitle() {
			return mAbbreviatedTitle;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setContents(String contents) {
			mContents = contents;
		}

		private void setAbbreviatedTitle(String abbreviatedTitle) {
			mAbbreviatedTitle = abbreviatedTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}		
		
	    private void injectTitlesForBook(Book book, int chapter, String verses, boolean jst) {
	        // Builds the title suffix twice with the same inputs; e.g. chapter 3, verses "4-6",
	        // not JST gives " 3:4-6".
	        String shortTitle = book.citeAbbr + remainingTitleForBook(book, chapter, verses, jst);
	        String longTitle = book.backName + remainingTitleForBook(book, chapter, verses, jst);

			// Titles are plain text, so an escaped ampersand from the book data is turned back
			// into "&".
			setAbbreviatedTitle(shortTitle.replace("&amp;", "&"));
			setTitle(longTitle.replace("&amp;", "&"));
	    }
	    
	    /**
	     * Determines the remaining title for a given book and chapter.
	     * @param book The current book.
	     * @param chapter The current chapter, if available.
	     * @param verses The requested verses, if any.
	     * @param jst True if this is a JST chapter.
	     * @return The chapter, verse and JST part of the title.
	     */
	    private String remainingTitleForBook(Book book, int chapter, String verses, boolean jst) {
	    	String string = "";
	    	
	        // Chapter 0 (none given) shows neither chapter nor verses, but a JST mark is still
	        // added.
	        if (chapter > 0) {
	            // don't display chapter for Articles of Faith
	            if (book.id != BookArticlesOfFaith) {
	                string += " " + chapter;

	                // show verse or verses if appropriate
	                if(verses != null && verses.length() > 0){
	                	// Verses "1000" show the endnote label and "0" the headnote label instead
	                	// of ":1000" or ":0".
	                	if (verses.equalsIgnoreCase(FOOTNOTE_VERSE_STRING)) {
	                		string += sEndnote;
	                	} else if (verses.equalsIgnoreCase(HEADNOTE_VERSE_STRING)) {
	                		string += sHeadnote;
	                	} else {
	                		string += ":" + verses;
	                	}
	                }
	            }
	        }

	        // if this is a JST chapter, add the JST notation
	        if (jst) {
	        	string += " " + sJst;
	        }
	        
	        return string;
	    }       
    }

    public static final int VolumeOldTestament = 1;
    public static final int VolumeNewTestament = 2;

    ///// Book constants /////
    public static final int BookBMTitlePage = 201;
    private static final int BookBMIntroduction = 202;
    private static final int BookThreeWitnesses = 203;
    private static final int BookEightWitnesses = 204;
    private static final int BookDCIntroduction = 301;
    private static final int BookSections = 302;
    private static final int BookOfficialDeclarations = 303;
    private static final int BookSongOfSolomon = 122;
    private static final int BookPsalms = 119;
    private static final int BookJSHistory = 405;
    private static final int BookJSMatthew = 404;
    private static final int BookArticlesOfFaith = 406;
    private static final int BookFacsimiles = 403;  
    
    ///// Virtual verse numbers /////
    private final static int FOOTNOTE_VERSE = 1000;
	private static final String FOOTNOTE_VERSE_STRING = "1000";
	private static final String HEADNOTE_VERSE_STRING = "0";
    
}
