package jp.quadevex.concierge.plugin.customize;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The reference formats of one type, with the index of the one in use.
 */
public class ReferenceDataFormatList {
	private Document typedoc = null;
	private ArrayList<ReferenceDataFormat> formatList = new ArrayList<ReferenceDataFormat>();
	private int formatListIndex = 0;

	public ReferenceDataFormatList(Document typedoc) {
		this.typedoc = typedoc;
	}

	/**
	 * A new format of the given name that lists every element of the type in order, separated by
	 * ", ", each of the kind its parser calls for.
	 */
	public static ReferenceDataFormat newReferenceDataFormat(String name, Document typedoc) {
		ReferenceDataFormat format = new ReferenceDataFormat(name);
		ArrayList<Element> elems = TypeDomImpl.getAllElements(typedoc);
		for (int i = 0; i < elems.size(); i++) {
			if (i > 0) {
				format.addElement(", ");
			}
			String elemname = TypeDomImpl.getElementName(elems.get(i));
			String parser = TypeDomImpl.getParser(elems.get(i));
			if ("identifiers".equalsIgnoreCase(parser)) {
				format.addElement(new ReferenceDataFormatIdentifiersElement(elemname));
			} else if ("authors".equalsIgnoreCase(parser)) {
				format.addElement(new ReferenceDataFormatAuthorsElement(elemname));
			} else {
				format.addElement(new ReferenceDataFormatElement(elemname));
			}
		}
		return format;
	}

	public Document getTypeDoc() {
		return typedoc;
	}

	public String getTypeName() {
		return TypeDomImpl.getTypeName(typedoc);
	}

	public ArrayList<Element> getTypeElements() {
		return TypeDomImpl.getAllElements(typedoc);
	}

	public ArrayList<ReferenceDataFormat> getFormatList() {
		return formatList;
	}

	public void addFormatData(ReferenceDataFormat format) {
		formatList.add(format);
	}

	public int getFormatListIndex() {
		return formatListIndex;
	}

	public void setFormatListIndex(int index) {
		formatListIndex = index;
	}

	/** Sets -1 when the format is not in the list. */
	public void setFormatListIndex(ReferenceDataFormat format) {
		formatListIndex = formatList.indexOf(format);
	}
}
