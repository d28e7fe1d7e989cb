/*
 * Keeps an ordered list of BibTeX mappings without duplicates, plus an index marking the current
 * one, -1 when none is chosen.
 */
package jp.quadevex.concierge.plugin.BibTeX;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.MappingDataList;

import org.w3c.dom.Document;

public class BibTeXMappingDataList extends MappingDataList
{
	private ArrayList<BibTeXMappingData> list = null;
	private int currentIndex = -1;
	
	public BibTeXMappingDataList(Document doc)
	{
		super(doc);
		list = new ArrayList<BibTeXMappingData>();
	}
	public ArrayList<BibTeXMappingData> getList()
	{
		return list;
	}
	/**
	 * Null and entries equal to one already in the list are ignored.
	 */
	public void addMappingData(BibTeXMappingData mappingData)
	{
		if (mappingData == null) {
			return;
		}
		if (!list.contains(mappingData)) {
			list.add(mappingData);
		}
	}
	public void removeMappingData(BibTeXMappingData mappingData)
	{
		if (mappingData == null) {
			return;
		}
		// Removing does not change currentIndex.
		list.remove(mappingData);
	}
	/**
	 * Sets -1 when the object is not in the list.
	 */
	public void setCurrentIndex(Object obj)
	{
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
