/*
 * Wraps a source type document and reads its image, ID as text, type name and element names from
 * it on each call.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingDataList {
	protected Document typedoc = null;
		
	public MappingDataList(Document typedoc) {
		this.typedoc = typedoc;
	}

	public Image getSrcImage(Display display){
		return TypeDomImpl.getImage(typedoc, display);
	}
	
	public String getSrcID(){
		return String.valueOf(DomImpl.getID(typedoc));
	}

	public String getSrcTypeName(){
		return TypeDomImpl.getTypeName(typedoc);
	}

	public Document getSrcDoc(){
		return typedoc;
	}
	
	/**
	 * Names follow the order returned by TypeDomImpl.getAllElements.
	 */
	public String[] getSrcElementNames(){
		ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);
		String[] names = new String[typeElems.size()];
		
		for(int j=0;j<typeElems.size();j++){
			Element typeelem = typeElems.get(j);
			names[j] = TypeDomImpl.getElementName(typeelem);
		}
		
		return names;
	}

	//先頭に半角スペースを入れる
	public String[] getSrcElementNamesPlusSpace(){
		// Index 0 holds a blank entry, so element j lands at j+1; three elements give an array of
		// four, and an index into this result must be reduced by one to match getSrcElementNames.
		ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);
		String[] names = new String[typeElems.size() + 1];
		names[0] = "        ";
		
		for(int j=0;j<typeElems.size();j++){
			Element typeelem = typeElems.get(j);
			names[j + 1] = TypeDomImpl.getElementName(typeelem);
		}
		
		return names;
	}
}
