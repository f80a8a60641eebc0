/*
 * Holds one configuration entry: a filename, an MD5 hash string, a size and a schema version
 * string, all set by the constructor and each replaceable through its setter. Config.getSize adds
 * up the size values of all its entries.
 */
package edu.byu.scriptures.download;

class ConfigEntry
{
	private String mFilename;
	private String mMd5Hash;
	private long mFilesize;
	private String mSchema;

	public ConfigEntry(String filename, String md5Hash, long filesize, String schema)
	{
		mFilename = filename;
		mMd5Hash = md5Hash;
		mFilesize = filesize;
		mSchema = schema;
	}

	// Getters.
	public String getMd5()
	{
		return mMd5Hash;
	}

	public long getSize()
	{
		return mFilesize;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public String getSchemaVersion()
	{
		return mSchema;
	}

	// Setters.
	public void setMd5(String md5)
	{
		mMd5Hash = md5;
	}

	public void setSize(long filesize)
	{
		mFilesize = filesize;
	}

	public void setFilename(String filename)
	{
		mFilename = filename;
	}

	public void setSchemaVersion(String version)
	{
		mSchema = version;
	}
}
