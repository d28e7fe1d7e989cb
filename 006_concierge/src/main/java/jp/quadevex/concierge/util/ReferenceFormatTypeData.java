/*
 * Links a type document to the reference formats defined for it and to the index of the selected
 * format. Element names from the type document are read once and cached. newReferenceFormatData
 * builds a format with one item per element, choosing the item kind by the element's parser, puts
 * ", " strings between the items, and appends the format to the list.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReferenceFormatTypeData {
	private Document typedoc = null;
	private ArrayList<ReferenceFormatData> formatList = null;
	private int formatListIndex = 0;
	String[] typeitems = null;
	
	public ReferenceFormatTypeData(Document typedoc) {
		super();
		this.typedoc = typedoc;
		formatList = new ArrayList<ReferenceFormatData>();
		// Fills the name cache at construction, so elements added to the type document later are
		// not reflected in getTypeItems.
		getTypeItems();
	}
	
	public String [] getTypeItems() {
		if (typeitems == null) {
			ArrayList typeElems = TypeDomImpl.getAllElements(typedoc);
			typeitems = new String[typeElems.size()];
			for (int j = 0; j < typeElems.size(); j++) {
				Element typeelem = (Element)typeElems.get(j);
				typeitems[j] = TypeDomImpl.getElementName(typeelem);
			}
		}
		return typeitems;
	}
	public long getID() {
		return DomImpl.getID(typedoc);
	}
	public String getTypeName() {
		return TypeDomImpl.getTypeName(typedoc);
	}
	public ArrayList getFormatList() {
		return formatList;
	}
	public ReferenceFormatData newReferenceFormatData(String formatname) {
		ReferenceFormatData fodt = new ReferenceFormatData(formatname);
		formatList.add(fodt);
		ArrayList elems = TypeDomImpl.getAllElements(typedoc);
		for (int i=0; i<elems.size(); i++) {
			// For three elements the tag list is item, ", ", item, ", ", item.
			if (i > 0) fodt.addTagList(new String(", "));
			Element elem = (Element)elems.get(i);
			String tag = TypeDomImpl.getElementName(elem);
			String parser = TypeDomImpl.getParser(elem);
			// getParser must return a non-null value; the comparison ignores case.
			if (parser.equalsIgnoreCase("identifiers")) {
				System.out.println("identifiers");
				fodt.addTagList(new ReferenceFormatIdentifiersItemData(tag));
			} else if (parser.equalsIgnoreCase("authors")) {
				System.out.println("authors");
				fodt.addTagList(new ReferenceFormatAuthorsItemData(tag));
			} else {
				fodt.addTagList(new ReferenceFormatItem(tag));
			}
		}
		return fodt;
	}
	public void addFormatData(ReferenceFormatData fodt) {
		if (fodt == null) return;
		// There is no duplicate check, so the same format can be added twice; remove then takes
		// out only the first occurrence.
		formatList.add(fodt);
	}
	public void removeFormatData(ReferenceFormatData fodt) {
		if (fodt == null) return;
		formatList.remove(fodt);
	}

	public int getFormatListIndex() {
		return formatListIndex;
	}

	public void setFormatListIndex(int index) {
		// The index is not checked against the size of the format list.
		formatListIndex = index;
	}
}
