/*
 * Keeps a document's ReferBibIX mappings in a list without duplicates, together with the index of
 * the mapping in use. Adding or removing entries does not change the index, so callers set it
 * again afterwards.
 */
package jp.quadevex.concierge.plugin.ReferBibIX;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.MappingDataList;

import org.w3c.dom.Document;

/**
 * Holds a document's ReferBibIX mappings with the index of the one in use.
 */
public class ReferBibIXMappingDataList extends MappingDataList
{
	private ArrayList<ReferBibIXMappingData> list = null;
	/**
	 * -1 means no mapping is in use.
	 */
	private int currentIndex = -1;
	
	public ReferBibIXMappingDataList(Document doc)
	{
		super(doc);
		list = new ArrayList<ReferBibIXMappingData>();
	}
	public ArrayList<ReferBibIXMappingData> getList()
	{
		return list;
	}
	public void addMappingData(ReferBibIXMappingData mappingData)
	{
		if (mappingData == null) {
			return;
		}
		// contains compares with equals, so a mapping equal to one already listed is not added
		// again.
		if (!list.contains(mappingData)) {
			list.add(mappingData);
		}
	}
	public void removeMappingData(ReferBibIXMappingData mappingData)
	{
		if (mappingData == null) {
			return;
		}
		list.remove(mappingData);
	}
	public void setCurrentIndex(Object obj)
	{
		// indexOf gives -1 when obj is not in the list, the same value as no selection.
		currentIndex = list.indexOf(obj);
	}
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}
}
