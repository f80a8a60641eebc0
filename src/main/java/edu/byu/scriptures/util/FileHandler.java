package edu.byu.scriptures.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for the extracted content tree; each treats a null listFiles() result as
 * unreadable rather than empty.
 */
public class FileHandler {

	/**
	 * Deletes all files that are not archive files (don't end in .zip), keeping
	 * all zip archive files for re-extraction.
	 * 
	 * @param extractedDirectory
	 *            Directory to recursively delete
	 */
	public static void deleteNonZipTree(File extractedDirectory) {

		// Delete each extracted directory except for .zip
		if (extractedDirectory.isDirectory()) {
			File[] children = extractedDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					// Matching is case-sensitive on the full path, so ".ZIP" files are deleted.
					if (!child.getAbsolutePath().endsWith(".zip")) {
						// The result is ignored, so a partial delete goes unreported to callers.
						deleteTree(child, true);
					}
				}
			}
		}
	}

	/**
	 * Recursively deletes files in the folder and optionally deletes the
	 * top-level folder.
	 * 
	 * @param treeDirectory
	 *            Directory to delete
	 * @param top
	 *            true if the directory itself should be deleted in addition to
	 *            its contents
	 * @return true if the file (and all its contents) was deleted, else false.
	 */
	private static boolean deleteTree(File treeDirectory, boolean top) {
		boolean status = true;

		if (treeDirectory.isDirectory()) {
			File[] children = treeDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					// Keeps going after a failed child so as much as possible is removed, while
					// the returned flag still records the failure.
					status &= deleteTree(child, true);
				}
			} else {
				// listFiles() returned null (I/O error or unreadable), so the contents could not
				// be confirmed deleted.
				status = false;
			}
		}
		if (top) {
			// Runs after the children, because File.delete() fails on a non-empty directory.
			status &= treeDirectory.delete();
		}
		return status;
	}

	/**
	 * Returns the cumulative size of all files in the passed directory.
	 * 
	 * @param filePath
	 *            path to directory
	 * @return total byte count of all files in the passed directory
	 */
	public static long directoryLength(String filePath) {
		long totalLength = 0L;
		File directory = new File(filePath);
		// A missing path or a plain file gives 0, not an error.
		if (directory.exists() && directory.isDirectory()) {
			File[] children = directory.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isFile()) {
						// Counts only regular files; directory entries add nothing themselves.
						totalLength += child.length();
					} else if (child.isDirectory()) {
						totalLength += directoryLength(child.getAbsolutePath());
					}
				}
			}
		}

		return totalLength;
	}

	/**
	 * Returns the size in bytes of the file at the supplied path.
	 * 
	 * @param filePath
	 * @return -1 if the file does not exist; else the file's length in bytes
	 */
	public static long fileLength(String filePath) {
		long fileLength = -1;
		File file = new File(filePath);
		if (file.exists()) {
			fileLength = file.length();
		}
		return fileLength;
	}

	/**
	 * Quietly closes the passed in stream. Supresses any IOExceptions.
	 * 
	 * @param stream
	 */
	public static void quietClose(InputStream stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
		}
	}

}
