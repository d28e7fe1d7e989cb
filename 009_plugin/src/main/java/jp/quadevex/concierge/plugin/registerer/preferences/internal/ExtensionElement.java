package jp.quadevex.concierge.plugin.registerer.preferences.internal;

/**
 * One file extension of an ExtensionEntry; parent is the owning ExtensionEntry, as DistCondition's
 * is the owning DirEntry.
 */
public class ExtensionElement
{
	private String	extension;
	private Object	parent;

	public ExtensionElement(String ext, ExtensionEntry parent)
	{
		this.extension = ext;
		this.parent = parent;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(String ext)
	{
		this.extension = ext;
	}

	public Object getParent()
	{
		return parent;
	}
}
