/*
 * Pairs a filename regex with a type name and its owning entry. equals compares only regex
 * references, which DirEntry.removeCondition(DistCondition) relies on through ArrayList.remove.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

public class DistCondition
{
	public String	regex;
	public String	type;
	public Object	parent;

	public DistCondition(String reg, String type, Object parent)
	{
		this.regex = reg;
		this.type = type;
		this.parent = parent;
	}

	public boolean equals(Object dc)
	{
		if (this.regex == ((DistCondition) dc).regex)
			return true;
		return false;
	}
}
