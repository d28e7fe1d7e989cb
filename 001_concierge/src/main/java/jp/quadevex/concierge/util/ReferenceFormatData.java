/*
 * Wraps a type-definition XML document and keeps an ordered list of format entries built from it.
 * newFormatName appends a new entry, gives it one sample and one type item for each element the
 * document lists, then sets up its format string.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReferenceFormatData {
	
	// XML文章
	private Document typedoc = null;
	// 書式リスト
	private ArrayList formatNameList = null;
	// 書式リストインデックス
	private int formatNameListIndex = 0;

	// * public methods
	// ** constructor
	public ReferenceFormatData(Document typedoc) {
		this.typedoc = typedoc;
		formatNameList = new ArrayList();
	}

	// ** accessor
	public long getID() {
		return DomImpl.getID(typedoc);
	}
	public String getTypeName() {
		return TypeDomImpl.getTypeName(typedoc);
	}
	public ArrayList getFormatNameList() {
		return formatNameList;
	}

	// ** process
	public ReferenceFormatNameData newFormatName(String formatname) {
		ReferenceFormatNameData rfnd = new ReferenceFormatNameData(formatname);
		
		// 書式リストへ追加
		formatNameList.add(rfnd);
		
		// 項目リスト
		ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
		// Element order from TypeDomImpl.getAllElements sets the order of the entry's items and
		// samples.
		for (int i = 0; i < typeelems.size(); i++) {
			Element typeelem = (Element)typeelems.get(i);
			String itemname = TypeDomImpl.getElementName(typeelem);
			rfnd.addItemList(new ReferenceFormatSampleData(itemname));
			rfnd.addTypeItem(itemname);
		}
		// Runs only after every item is added, so the format string is built over the full item
		// set.
		rfnd.initializeFormatString();
		
		return rfnd;
	}
	public boolean removeFormatName(ReferenceFormatNameData rfnd) {
		// A null entry returns false and leaves the list unchanged.
		if(rfnd == null) {
			return false;
		}
		// Removes only the first equal entry; returns false if none is present.
		return formatNameList.remove(rfnd);
	}
	public int getFormatNameListIndex() {
		return formatNameListIndex;
	}
	public void setFormatNameListIndex(int formatNameListIndex) {
		// Stored as given; adding or removing entries never adjusts it.
		this.formatNameListIndex = formatNameListIndex;
	}
}
