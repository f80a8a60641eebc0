/*
 * Checked exception carrying a message for failed archive verification.
 */
package edu.byu.scriptures.download;

class DownloaderException extends Exception {

	private static final long serialVersionUID = -2071762945893454428L;

	DownloaderException(String message) {
		super(message);
	}

}
