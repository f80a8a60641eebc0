/*
 * Groups a download configuration: a version string, one ConfigFile for the download and a list of
 * ConfigEntry items. getSize sums the entry sizes on each call, so the initial empty list gives 0.
 */
package edu.byu.scriptures.download;

import java.util.ArrayList;
import java.util.List;

class Config
{
	private String version;
	private ConfigFile downloadFile;

	private List<ConfigEntry> entries = new ArrayList<ConfigEntry>();

	// Getters.
	public long getSize()
	{
		long size = 0;
		for (ConfigEntry entry : entries)
		{
			size += entry.getSize();
		}

		return size;
	}

	public String getVersion()
	{
		return version;
	}

	public ConfigFile getDownloadFile()
	{
		return downloadFile;
	}

	public List<ConfigEntry> getEntries()
	{
		return entries;
	}

	// Setters.
	public void setVersion(String version)
	{
		this.version = version;
	}

	void setDownloadFile(ConfigFile downloadFile)
	{
		this.downloadFile = downloadFile;
	}

	public void setEntries(List<ConfigEntry> entries)
	{
		this.entries = entries;
	}
}
