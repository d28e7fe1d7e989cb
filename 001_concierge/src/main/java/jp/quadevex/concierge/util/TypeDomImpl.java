/*
 * Exposes the type document operations of TypeDomImpl_internal as static calls that each hold the
 * monitor of the Document being read or changed. Methods given an Element lock that element's
 * owner document, so element-level and document-level calls on one document run one at a time
 * across threads. The lock covers a single call only. A caller that reads the element list and
 * then each element's name, as ReferenceFormatTypeData does, can see changes made between those
 * calls. Java monitors are reentrant, so a thread already holding the document's lock can call
 * these methods without blocking itself.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl_internal;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// 論理的に問題が起きるここのメソッドは多重に呼び出されるとマズイ
public class TypeDomImpl extends TypeDomImpl_internal {
	/**
	 * The new element is captured inside the lock and returned after it is released. The overload
	 * below does the same, with parser and namespace values in place of a type.
	 */
	static public Element appendElement(Document doc, String name, String type, boolean visible, boolean editable, boolean index){
		Element newelem = null;
		synchronized(doc){
			newelem = TypeDomImpl_internal.appendElement(doc, name, type, visible, editable, index);
		}
		return newelem;
	}
	static public Element appendElement(Document doc, String name, String parser, String parserns, String parsernsprefix, boolean visible, boolean editable, boolean indexable){
		Element newelem = null;
		synchronized(doc){
			newelem = TypeDomImpl_internal.appendElement(doc, name, parser, parserns, parsernsprefix, visible, editable, indexable);
		}
		return newelem;
	}
	// 属性をセットする
	static public void setElement(Element elem, String name, String parser, String parserns, String parsernsprefix, boolean visible, boolean editable, boolean index){
		// The owner document, not the element, is the lock object, so this call waits on any other
		// call touching the same document.
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setElement(elem, name, parser, parserns, parsernsprefix, visible, editable, index);
		}
	}
	// typeの名前をセットする
	static public void setName(Document doc, String name){
		synchronized(doc){
			// The name is set on the root element, unlike setTypeName below, which passes the
			// document itself to the inner call.
			TypeDomImpl_internal.setElementName(doc.getDocumentElement(), name);
		}
	}
	/**
	 * The lock is released on return, so nothing stops the document from changing while a caller
	 * walks the returned list.
	 */
	static public ArrayList getAllElements(Document doc){
		ArrayList list = null;
		synchronized(doc){
			list = TypeDomImpl_internal.getAllElements(doc);
		}
		return list;
	}
	// nameをセットする
	static public void setElementName(Element elem, String value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setElementName(elem, value);
		}
	}
	static public void setPluginID(Document doc, String id){
		synchronized(doc){
			TypeDomImpl_internal.setPluginID(doc, id);
		}
	}
	static public void setCopy(Document doc, boolean copy){
		synchronized(doc){
			TypeDomImpl_internal.setCopy(doc, copy);
		}
	}
	static public void setRename(Document doc, boolean rename){
		synchronized(doc){
			TypeDomImpl_internal.setRename(doc, rename);
		}
	}
	// parserをセットする
	static public void setParser(Element elem, String value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setParser(elem, value);
		}
	}	
	// parserの名前空間をセットする
	static public void setParserNS(Element elem, String value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setParserNS(elem, value);
		}
	}	
	// parserの名前空間の接頭辞をセットする
	static public void setParserNSPrefix(Element elem, String value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setParserNSPrefix(elem, value);
		}
	}	
	static public void setVisible(Element elem, boolean value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setVisible(elem, value);
		}
	}
	static public void setIndex(Element elem, boolean value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setIndex(elem, value);
		}
	}
	static public void setEditable(Element elem, boolean value){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setEditable(elem, value);
		}
	}
	static public void setColOrder(Element elem, int order){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setColOrder(elem, order);
		}
	}
	static public void setColWidth(Element elem, int width){
		Document doc = elem.getOwnerDocument();
		synchronized(doc){
			TypeDomImpl_internal.setColWidth(elem, width);
		}
	}
	static public String getTypeName(Document doc){
		// The empty string is overwritten by the inner call's result before return, so it only
		// matters if that call throws.
		String str = "";
		synchronized(doc){
			str = TypeDomImpl_internal.getTypeName(doc);
		}
		return str;
	}
	static public void setTypeName(Document doc, String name){
		synchronized(doc){
			TypeDomImpl_internal.setTypeName(doc, name);
		}
	}
	static public String getElementName(Element elem){
		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized(doc){
			str = TypeDomImpl_internal.getElementName(elem);
		}
		return str;
	}
	static public String getPluginID(Document doc){
		String str = "";
		synchronized(doc){
			str = TypeDomImpl_internal.getPluginID(doc);
		}
		return str;
	}
	static public boolean getCopy(Document doc){
		boolean b = false;
		synchronized(doc){
			b = TypeDomImpl_internal.getCopy(doc);
		}
		return b;
	}
	static public boolean getRename(Document doc){
		boolean b = false;
		synchronized(doc){
			b = TypeDomImpl_internal.getRename(doc);
		}
		return b;
	}
	static public String getParser(Element elem){
		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized(doc){
			str = TypeDomImpl_internal.getParser(elem);
		}
		return str;
	}
	static public String getParserNS(Element elem){
		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized(doc){
			str = TypeDomImpl_internal.getParserNS(elem);
		}
		return str;
	}
	static public String getParserNSPrefix(Element elem){
		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized(doc){
			str = TypeDomImpl_internal.getParserNSPrefix(elem);
		}
		return str;
	}
	static public boolean getVisible(Element elem){
		Document doc = elem.getOwnerDocument();
		// Left unassigned because the locked call assigns it on every path that reaches the
		// return.
		boolean b;
		synchronized(doc){
			b = TypeDomImpl_internal.getVisible(elem);
		}
		return b;
	}
	static public boolean getIndex(Element elem){
		Document doc = elem.getOwnerDocument();
		boolean b;
		synchronized(doc){
			b = TypeDomImpl_internal.getIndex(elem);
		}
		return b;
	}
	static public boolean getEditable(Element elem){
		Document doc = elem.getOwnerDocument();
		boolean b;
		synchronized(doc){
			b = TypeDomImpl_internal.getEditable(elem);
		}
		return b;
	}
	static public int getColOrder(Element elem){
		Document doc = elem.getOwnerDocument();
		int o;
		synchronized(doc){
			o = TypeDomImpl_internal.getColOrder(elem);
		}
		return o;
	}
	static public int getColWidth(Element elem){
		Document doc = elem.getOwnerDocument();
		int w;
		synchronized(doc){
			w = TypeDomImpl_internal.getColWidth(elem);
		}
		return w;
	}
	static public boolean isInstance(Document doc){
		boolean b;
		synchronized(doc){
			// A document counts as a type document when its root element's name is exactly "type",
			// compared case-sensitively.
			b = doc.getDocumentElement().getNodeName().compareTo("type") == 0;
		}
		return b;
	}
	static public void setImage(Document doc, Image img){
		synchronized(doc){
			TypeDomImpl_internal.setImage(doc, img);
		}
	}
	static public void setImage(Document doc, String filename){
		synchronized(doc){
			TypeDomImpl_internal.setImage(doc, filename);
		}
	}
	// ドキュメント内の画像データをImageとして得る
	static public Image getImage(Document doc, Device display){
		Image img = null;
		synchronized(doc){
			// Both fetching the image and reading its image data happen while the document's lock
			// is held.
			img = TypeDomImpl_internal.getImage(doc, display);
			ImageData imd = img.getImageData();
			imd.toString();
		}
		return img;
	}
	static public void orderNormalize(Document doc){
		synchronized(doc){
			TypeDomImpl_internal.orderNormalize(doc);
		}
	}
	static public Element getElement(Document typedoc, String name){
		Element elem = null;
		// The lock is on the document passed in, so the returned element can be changed by other
		// callers as soon as this returns.
		synchronized(typedoc){
			elem = TypeDomImpl_internal.getElement(typedoc, name);
		}
		return elem;
	}
	static public long getID(Document doc){
		// Unlike every other method here, this takes no lock and goes straight to DomImpl.getID.
		return DomImpl.getID(doc);
	}
}
