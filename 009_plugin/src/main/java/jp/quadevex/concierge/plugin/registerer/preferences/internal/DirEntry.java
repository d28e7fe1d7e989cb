/*
 * Holds one watched directory with its subdirectory and monitoring flags, plus the filing
 * conditions attached to it. Entries sort by directory name. getValidatedList relies on that order
 * together with isBelow to drop entries already covered by an earlier entry that includes
 * subdirectories.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirEntry implements Comparable<DirEntry>
{
	public String					dirname;
	public boolean					subdir;
	public boolean					monitor;
	public ArrayList<DistCondition>	condition;

	public DirEntry(String name, boolean subdir, boolean monitor)
	{
		this.dirname = name;
		this.subdir = subdir;
		this.monitor = monitor;
		condition = new ArrayList<DistCondition>();
	}

	public int compareTo(DirEntry de)
	{
		return dirname.compareTo(de.dirname);
	}

	/**
	 * Looks up an existing condition by comparing regex references with ==, so it replaces a
	 * condition only when given the identical String object; otherwise it appends a new one.
	 */
	public void setCondition(String regex, String type)
	{
		for (int i = 0; i < condition.size(); i++)
		{
			if (condition.get(i).regex == regex)
			{
				condition.set(i, new DistCondition(regex, type, this));
				return;
			}
		}
		condition.add(new DistCondition(regex, type, this));
	}

	public ArrayList<DistCondition> getCondition()
	{
		return condition;
	}

	public void removeCondition(String regex)
	{
		for (int i = 0; i < condition.size(); i++)
		{
			if (condition.get(i).regex == regex)
			{
				condition.remove(i);
				return;
			}
		}
	}

	public void removeCondition(DistCondition dc)
	{
		condition.remove(dc);
	}

	private static boolean contains(DirEntry dent, ArrayList<DirEntry> delist)
	{
		for (int i = 0; i < delist.size(); i++)
		{
			DirEntry de = delist.get(i);
			// Covers both the same name and any name below it as a path, but only when the kept
			// entry includes subdirectories.
			if (isBelow(dent.dirname, de.dirname) && de.subdir)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when name is parent itself or a path below it: "/a/b" is below "/a", "/a-2" is not.
	 */
	public static boolean isBelow(String name, String parent)
	{
		if (!name.startsWith(parent))
		{
			return false;
		}
		// A parent ending in a separator already marks a boundary, e.g. "/a/" covers "/a/b".
		// Otherwise the character right after the prefix must be a separator.
		if (name.length() == parent.length() || parent.endsWith("/") || parent.endsWith(File.separator))
		{
			return true;
		}
		char c = name.charAt(parent.length());
		return c == '/' || c == File.separatorChar;
	}

	public static ArrayList<DirEntry> getValidatedList(ArrayList<DirEntry> dirs)
	{
		// Sorts the caller's list in place. A parent's name is a prefix of its children's names,
		// so the parent sorts first and is kept. For example, ["/a/b", "/a" with subdir true]
		// becomes ["/a", "/a/b"] and "/a/b" is dropped. If "/a" has subdir false, both entries are
		// kept.
		Collections.sort(dirs);
		ArrayList<DirEntry> ndes = new ArrayList<DirEntry>();
		for (int i = 0; i < dirs.size(); i++)
		{
			DirEntry de = dirs.get(i);
			if (!contains(de, ndes))
			{
				ndes.add(de);
			}
		}
		return ndes;
	}
}
