/*
 * Groups file extensions under one type name. Adding and removing ignore case, so "TXT" and "txt"
 * count once. toString serialises the entry as comma-separated type/extension pairs.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

import java.util.ArrayList;

public class ExtensionEntry implements Comparable<ExtensionEntry>
{
	private String						type;
	private ArrayList<ExtensionElement>	extension	= new ArrayList<ExtensionElement>();

	public ExtensionEntry(String type)
	{
		this.type = type;
	}

	public int compareTo(ExtensionEntry de)
	{
		return type.compareTo(de.type);
	}

	public void addExtension(String ext)
	{
		for (int i = 0; i < extension.size(); i++)
		{
			if (extension.get(i).getExtension().compareToIgnoreCase(ext) == 0)
			{
				return;
			}
		}
		ExtensionElement ee = new ExtensionElement(ext, this);
		extension.add(ee);
	}

	public void removeExtension(String ext)
	{
		for (int i = 0; i < extension.size(); i++)
		{
			if (extension.get(i).getExtension().compareToIgnoreCase(ext) == 0)
			{
				extension.remove(i);
				return;
			}
		}
	}

	public ExtensionElement[] getExtensions()
	{
		// Returns a fresh array, so changing it does not alter the internal list.
		return extension.toArray(new ExtensionElement[0]);
	}

	public String getType()
	{
		return type;
	}

	/**
	 * For type "text" with "txt" and "log" this yields "text/txt,text/log". With no extensions it
	 * returns an empty string, not a bare type.
	 */
	public String toString()
	{
		int sz = extension.size();
		if (sz == 0)
			return "";
		String strs = type + "/" + extension.get(0).getExtension();
		for (int i = 1; i < extension.size(); i++)
		{
			strs = strs + "," + type + "/" + extension.get(i).getExtension();
		}
		return strs;
	}
}
