/*
 * Exposes the type-document operations of TypeDomImpl_internal as public static methods that each
 * run inside a synchronized block on the owning Document. Methods that take an Element lock its
 * owner document first, so element-level and document-level calls on the same document exclude one
 * another. Each wrapper forwards its arguments unchanged and returns what the internal method
 * returns. isInstance tests the root element name itself, and getID delegates to DomImpl without
 * taking the lock.
 */
package jp.quadevex.concierge.mdocument;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TypeDomImpl extends TypeDomImpl_internal {


	public static Element appendElement(Document doc, String name, String type,
			boolean visible, boolean editable, boolean index) {
			Element newelem = null;
			// The lock is the Document object, so callers that synchronise on the same document
			// elsewhere are also excluded.
			synchronized (doc) {
				newelem = TypeDomImpl_internal.appendElement(doc, name, type, visible, editable, index);
			}

			return newelem;
	}
	
	/**
	 * タイプドキュメントにエレメント要素を追加する関数
	 * 
	 * @param doc タイプドキュメント
	 * @param name エレメント名
	 * @param parser パーサ名
	 * @param parserns パーサの名前空間
	 * @param parsernsprefix パーサの名前空間接頭辞
	 * @param visible 表示するか
	 * @param editable 編集可能か
	 * @param indexable インデックス対象か
	 * @return 生成したエレメント
	 */
	public static Element appendElement(Document doc, String name,
			String parser,String parserns, String parsernsprefix, boolean visible, boolean editable, boolean indexable) {
		Element newelem = null;
		synchronized (doc) {
			newelem = TypeDomImpl_internal.appendElement(doc,name, parser,parserns,parsernsprefix, visible, editable,indexable);
		}
		
		return newelem;
	}
	
	public static void setElement(Element elem, String name, String parser, String parserns, String parsernsprefix, boolean visible, boolean editable, boolean index) {
		
		// Locking on the owner document, not on the element, keeps this edit from overlapping
		// other calls on any part of the same document.
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setElement(elem,name, parser, parserns, parsernsprefix, visible, editable, index);
		}
	}

	public static void setName(Document doc, String name){
		synchronized (doc) {
			TypeDomImpl_internal.setElementName(doc.getDocumentElement(), name);
		}
	}
	public static ArrayList<Element> getAllElements(Document doc) {

		ArrayList<Element> list = null;
		synchronized (doc) {
			list = TypeDomImpl_internal.getAllElements(doc);
		}
		return list;
	}

	/**
	 * エレメントの名前を設定する
	 * 
	 * @param elem
	 *            エレメントを表す
	 * @param value
	 *            設定する名前
	 */
	public static void setElementName(Element elem, String value){
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setElementName(elem,value);
		}

	}
	public static void setPluginID(Document doc, String id) {
		synchronized (doc) {
			TypeDomImpl_internal.setPluginID(doc, id);
		}
	}
	public static void setVersion(Document doc, String version) {
		synchronized (doc) {
			TypeDomImpl_internal.setVersion(doc, version);
		}
	}
	public static void setCopy(Document doc, boolean copy) {
		//type document にタイプ時の copy をセットする
		synchronized (doc) {
			TypeDomImpl_internal.setCopy(doc, copy);
		}
	}
	public static void setRename(Document doc, boolean rename) {
		//type document にタイプ時の rename をセットする
		synchronized (doc) {
			TypeDomImpl_internal.setRename(doc, rename);
		}
	}
	
	public static void setParser(Element elem, String value) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setParser(elem,value);
		}
	}

	public static void setParserNS(Element elem, String value) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setParserNS(elem,value);
		}
	}
	public static void setParserNSPrefix(Element elem, String value) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setParserNSPrefix(elem, value);
		}
	}

	public static void setVisible(Element elem, boolean value) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setVisible(elem, value);
		}
	}

	public static void setIndex(Element elem, boolean value) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setIndex(elem, value);
		}
	}

	public static void setEditable(Element elem, boolean value) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setEditable(elem, value);
		}
	}
	
	//カラムの順番を保持できるようにする
	public static void setColOrder(Element elem, int order) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setColOrder(elem,order);
		}
	}
	//カラムの幅を保持できるようにする
	public static void setColWidth(Element elem, int width) {
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			TypeDomImpl_internal.setColWidth(elem,width);
		}
	}

	public static String getTypeName(Document doc) {
		String str = "";
		synchronized (doc) {
			str = TypeDomImpl_internal.getTypeName(doc);
		}
		return str;
	}
	public static void setTypeName(Document doc, String name) {
		synchronized (doc) {
			TypeDomImpl_internal.setTypeName(doc,name);
		}

	}
	
	/**
	 * エレメントの名前を取得する関数
	 * 
	 * @param elem
	 *            エレメントを表す
	 * @return elem のname属性文字列
	 */
	public static String getElementName(Element elem) {

		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized (doc) {
			str = TypeDomImpl_internal.getElementName(elem);
		}

		return str;
	}

	public static String getPluginID(Document doc) {
		String str = "";
		synchronized (doc) {
			str = TypeDomImpl_internal.getPluginID(doc);
		}

		return str;
	}
	public static String getVersion(Document doc) {
		synchronized (doc) {
			// Returning from inside the synchronized block releases the lock as the method
			// returns.
			return TypeDomImpl_internal.getVersion(doc);
		}
	}
	public static boolean getCopy(Document doc) {
		//type document からタイプ時の copy を取得する
		boolean b = false;
		synchronized (doc) {
			b = TypeDomImpl_internal.getCopy(doc);
		}
		return b;
	}
	public static boolean getRename(Document doc) {
		//type document からタイプ時の rename を取得する
		boolean b = false;
		synchronized (doc) {
			b = TypeDomImpl_internal.getRename(doc);
		}
		return b;
	}

	public static String getParser(Element elem) {

		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized (doc) {
			str = TypeDomImpl_internal.getParser(elem);
		}
		return str;
	}
	public static String getParserNS(Element elem) {

		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized (doc) {
			str = TypeDomImpl_internal.getParserNS(elem);
		}
		return str;
	}
	public static String getParserNSPrefix(Element elem) {

		Document doc = elem.getOwnerDocument();
		String str = "";
		synchronized (doc) {
			str = TypeDomImpl_internal.getParserNSPrefix(elem);
		}
		return str;
	}
	public static boolean getVisible(Element elem) {

		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			return TypeDomImpl_internal.getVisible(elem);
		}
	}

	public static boolean getIndex(Element elem) {

		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			return TypeDomImpl_internal.getIndex(elem);
		}
	}

	public static boolean getEditable(Element elem) {

		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			return TypeDomImpl_internal.getEditable(elem);
		}
	}
	public static int getColOrder(Element elem) {
		
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			return TypeDomImpl_internal.getColOrder(elem);
		}
	}
	public static int getColWidth(Element elem) {
		
		Document doc = elem.getOwnerDocument();
		synchronized (doc) {
			return TypeDomImpl_internal.getColWidth(elem);
		}
	}
	public static boolean isInstance(Document doc) {
		synchronized (doc) {
			// A document is a type document only when its root element is named exactly "type";
			// the comparison is case-sensitive.
			return (doc.getDocumentElement().getNodeName().compareTo(PCCG.TYPEDOCUMENTNAME) == 0);
		}
		
	}

	public static void setImage(Document doc, Image img) {
		//typeにイメージを登録する
		synchronized (doc) {
			TypeDomImpl_internal.setImage(doc, img);
		}
	}
	public static void setImage(Document doc, String filename) {
		//typeにイメージを登録する
		synchronized (doc) {
			TypeDomImpl_internal.setImage(doc, filename);
		}
	}
	public static Image getImage(Document doc, Device display) {
		Image img = null;
		//typeからイメージを取得する
		synchronized (doc) {
			// The image's data is read while the document lock is still held.
			img = TypeDomImpl_internal.getImage(doc, display);
			ImageData imd = img.getImageData();
			imd.toString();
		}
		return img;
	}

	public static boolean getDialogMode(Document doc) {
		boolean dialogmode = false;
		synchronized (doc) {
			dialogmode = TypeDomImpl_internal.getDialogMode(doc);
		}
		return dialogmode;
	}
	//タイプのフォルダ性の取得
	public static boolean getFolderType(Document doc) {
		boolean foldertype = false;
		synchronized (doc) {
			foldertype = TypeDomImpl_internal.getFolderType(doc);
		}
		return foldertype;
	}

	public static void orderNormalize(Document doc) {
		synchronized (doc) {
			TypeDomImpl_internal.orderNormalize(doc);
		}
	}
	public static Element getElement(Document typedoc, String name) {
		Element elem =null;
		synchronized (typedoc) {
			elem = TypeDomImpl_internal.getElement(typedoc, name);
		}
		return elem;
	}
	
	public static long getID(Document doc) {
		// This is the only wrapper here that reads the document without locking it.
		return DomImpl.getID(doc);
	}

}
