/*
 * Holds the source filename, MD5 hash string and size of one file, all set by the constructor and
 * each replaceable through its setter. Config keeps one of these as its download file.
 */
package edu.byu.scriptures.download;

/**
 * Represents a file to be installed as part of the content
 */
public class ConfigFile
{
	private long mFilesize;
	private String mMd5Hash;
	private String mSourceFilename;

	public ConfigFile(String filename, String md5Hash, long filesize)
	{
		mSourceFilename = filename;
		mMd5Hash = md5Hash;
		mFilesize = filesize;
	}

	// Getters.
	public long getFilesize()
	{
		return mFilesize;
	}

	public String getMd5Hash()
	{
		return mMd5Hash;
	}

	public String getSourceFilename()
	{
		return mSourceFilename;
	}

	// Setters.
	public void setFilesize(long filesize)
	{
		mFilesize = filesize;
	}

	public void setMd5Hash(String md5Hash)
	{
		mMd5Hash = md5Hash;
	}

	public void setSourceFilename(String sourceFilename)
	{
		mSourceFilename = sourceFilename;
	}
}
