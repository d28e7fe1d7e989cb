/*
 * Wraps the static DataDomImpl_internal and DomImpl_internal operations on mdata documents so that
 * each one runs while holding the monitor of the Document it touches. For element arguments that
 * monitor is the element's owner document, so element-level and document-level calls on the same
 * document exclude each other. Getters store the delegate's result inside the synchronized block
 * and return it after the lock is released. Three methods instead build XPath queries over the
 * "data" collection and run them through FrameworkPlugin. Those queries run without holding the
 * document lock.
 */
package jp.quadevex.concierge.mdocument;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.util.XPathString;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataDomImpl extends DataDomImpl_internal {

    // DataDomImpl bridges:

    public static String getParserName(Element element) {
        // Reads the "parser" attribute without taking the document lock. Under DOM rules, an
        // element without that attribute yields an empty string rather than null.
        return element.getAttribute("parser");
    }

    public static String getTagName(Element element) {
        // Also unlocked; returns the qualified tag name, including any prefix, as DOM defines it.
        return element.getTagName();
    }

    // //////////////////////////////////////////////////////////
    public static void addNamespace(Document doc, Document typedoc) {
        // The Document object itself is the lock. Every wrapper in this class that is handed this
        // document, or an element owned by it, waits on the same monitor before the internal code
        // reads or edits the tree.
        synchronized (doc) {
            DataDomImpl_internal.addNamespace(doc, typedoc);
        }
    }

    // //////////////////////////////////////////////////////////
    // title, keywords
    public static void setTitle(Document doc, String title) {
        synchronized (doc) {
            DataDomImpl_internal.setTitle(doc, title);
        }
    }

    public static String getTitle(Document doc) {
        // The empty string is only a placeholder: it is overwritten inside the lock, so the caller
        // gets exactly what the internal getter returns.
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getTitle(doc);
        }
        return val;
    }

    public static void setKeywords(Document doc, String keywords) {
        synchronized (doc) {
            DataDomImpl_internal.setKeywords(doc, keywords);
        }
    }

    public static String getKeywords(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getKeywords(doc);
        }
        return val;
    }

    public static ArrayList<String> getKeywordsAsArray(Document doc) {
        // Starts as null and takes the delegate's list, so what comes back for a document without
        // keywords is whatever DataDomImpl_internal produces.
        ArrayList<String> vals = null;
        synchronized (doc) {
            vals = DataDomImpl_internal.getKeywordsAsArray(doc);
        }
        return vals;
    }

    // ///////////////////////////////////////////////////////////
    // comment
    public static void setComment(Document doc, String comment) {
        synchronized (doc) {
            DataDomImpl_internal.setComment(doc, comment);
        }
    }

    // comment
    public static String getComment(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getComment(doc);
        }
        return val;
    }

    // //////////////////////////////////////////////////////////
    // author, creator, cdate, mdate
    public static void setAuthor(Document doc, String author) {
        synchronized (doc) {
            DataDomImpl_internal.setAuthor(doc, author);
        }
    }

    // author
    public static String getAuthor(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getAuthor(doc);
        }
        return val;
    }

    // creator
    public static void setCreator(Document doc, String creator) {
        synchronized (doc) {
            DataDomImpl_internal.setCreator(doc, creator);
        }
    }

    // creator
    public static String getCreator(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getCreator(doc);
        }
        return val;
    }

    // createdate
    public static void setCreateDate(Document doc, String cdate) {
        synchronized (doc) {
            DataDomImpl_internal.setCreateDate(doc, cdate);
        }
    }

    // createdate
    public static String getCreateDate(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getCreateDate(doc);
        }
        return val;
    }

    // last modified date
    public static void setLastModDate(Document doc, String mdate) {
        synchronized (doc) {
            DataDomImpl_internal.setLastModDate(doc, mdate);
        }
    }

    // last modified date
    public static String getLastModDate(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DataDomImpl_internal.getLastModDate(doc);
        }
        return val;
    }

    // ///////////////////////////////////////////////////////////
    // RelatedID
    public static void setRelatedIDs(Document doc, ArrayList<String> ids) {
        // The ID list is handed to the internal setter while the document is locked;
        // getRelatedAsDocument reads the IDs back through getRelatedIDs.
        synchronized (doc) {
            DataDomImpl_internal.setRelatedIDs(doc, ids);
        }
    }

    public static ArrayList<String> getRelatedIDs(Document doc) {
        ArrayList<String> ids = null;
        synchronized (doc) {
            ids = DataDomImpl_internal.getRelatedIDs(doc);
        }
        return ids;
    }

    public static ArrayList<Document> getRelatedAsDocument(Document doc) {
        // The IDs are read under the document lock, but that lock is released before the query
        // below runs. size() is called on the result directly, so it must be a list and not null.
        // An empty list returns a fresh empty result without any query.
        ArrayList<String> ids = getRelatedIDs(doc);
        if (ids.size() == 0)
            return new ArrayList<Document>();

        // One predicate ORs every ID together: for IDs "12" and "30" the loop yields
        // /mdata[@id='12' or @id='30'], which is matched against the "data" collection.
        String xpath = "/mdata[@id='" + ids.get(0) + "'";
        for (int i = 1; i < ids.size(); i++) {
            xpath += " or @id='" + ids.get(i) + "'";
        }
        xpath += "]";
        return FrameworkPlugin.getDocumentsOfQuery(new Request(Request.CMD_XPATHQUERY, xpath,
                "data"));
    }

    public static ArrayList<Document> getReferenceDocuments(Document doc) {
        // String concatenation turns whatever getID returns into text, so an ID of 42 becomes
        // "42".
        String idstr = "" + DomImpl.getID(doc);
        // Finds mdata documents whose fileinfo element satisfies the predicate XPathString builds
        // from this document's ID. Unlike most wrappers here, neither the ID read nor the query
        // holds the document lock.
        String xpath = "/mdata/fileinfo["
                + XPathString.getElementContainsPredicate(idstr,true) + "]";
        return FrameworkPlugin.getDocumentsOfQuery(new Request(Request.CMD_XPATHQUERY, xpath, "data"));
    }
    
    public static void setDefaultType(Document doc, String type) {
        synchronized (doc) {
            // The type is stored in the root element's "deftype" attribute, which getDefaultType
            // reads back. The write happens under the document lock.
            DomImpl_internal.setAttribute(DomImpl_internal.getRootElement(doc), "deftype", type);
            
        }
    }

    public static String getDefaultType(Document doc) {
        String val = "";
        synchronized (doc) {
            val = DomImpl_internal.getAttribute(DomImpl_internal.getRootElement(doc), "deftype");
        }
        return val;
    }
    
    // //////////////////////////////////////////////////////////
    // 型に関する操作をする
    // typeを付け加える
    // return : 追加されたタイプルートエレメント
    public static Element addDataOfType(Document doc, Document typedoc) {
        Element elem = null;
        synchronized (doc) {
            // The element returned is the root of the newly added type as produced by the internal
            // code, captured while the lock is held.
            elem = DataDomImpl_internal.addDataOfType(doc, typedoc);
        }
        return elem;
    }

    // タイプ型の削除。
    public static void removeDataOfType(Document doc, String type) {
        synchronized (doc) {
            DataDomImpl_internal.removeDataOfType(doc, type);
        }
    }

    // 与えられたTypeのルートエレメントを返す
    public static Element getDataOfType(Document doc, String type) {
        Element elem = null;
        synchronized (doc) {
            elem = DataDomImpl_internal.getDataOfType(doc, type);
        }
        return elem;
    }

    // //////////////////////////////////////////////////////////
    // 各タイプ内の情報操作
    // ファイルパスのセットと取得
    public static void setFilePath(Document doc, String path) {
        synchronized (doc) {
            DataDomImpl_internal.setFilePath(doc, path);
        }
    }

    // ファイルパスの取得
    public static String getFilePath(Document doc) {
        String str = "";
        synchronized (doc) {
            str = DataDomImpl_internal.getFilePath(doc);
        }
        return str;
    }

    // ファイル名の取得
    public static String getFileName(Document doc) {
        String str = "";
        synchronized (doc) {
            str = DataDomImpl_internal.getFileName(doc);
        }
        return str;
    }

    // 指定タイプのパーサエレメントをすべて取得する
    public static ArrayList<Element> getAllParsersElements(Document doc, String type) {
        ArrayList<Element> list = null;
        synchronized (doc) {
            list = DataDomImpl_internal.getAllParsersElements(doc, type);
        }
        return list;
    }

    // data エレメント配下のパーサエレメントをすべて取得する
    public static ArrayList<Element> getAllParsersElements(Element data) {
        // Locks on the element's owner document rather than on the element. This call is therefore
        // serialized with the Document-based overload and with every other wrapper working on that
        // document.
        Document doc = data.getOwnerDocument();
        ArrayList<Element> list = null;
        synchronized (doc) {
            list = DataDomImpl_internal.getAllParsersElements(data);
        }
        return list;
    }

    // 指定されているエレメント名に対応するタグエレメントを取得する
    public static Element getElement(Document doc, String name, String type) {
        Element elem = null;
        synchronized (doc) {
            elem = DataDomImpl_internal.getElement(doc, name, type);
        }
        return elem;
    }

    // data エレメントから指定名のエレメントを取得する
    public static Element getElement(Element data, String name) {

        Document doc = data.getOwnerDocument();
        Element elem = null;
        synchronized (doc) {
            elem = DataDomImpl_internal.getElement(data, name);
        }
        return elem;
    }

    // delem の中身を設定する
    public static void setElementContent(Element delem, String content) {
        Document doc = delem.getOwnerDocument();
        synchronized (doc) {
            // Content writes take the same owner-document lock as getElementContent. A reader
            // going through these wrappers therefore cannot run while the write is in progress.
            DataDomImpl_internal.setElementContent(delem, content);
        }
    }

    // delem の中身を取り出す
    public static String getElementContent(Element delem) {
        Document doc = delem.getOwnerDocument();
        String str = "";
        synchronized (doc) {
            str = DataDomImpl_internal.getElementContent(delem);
        }
        return str;
    }

    // delem の中身をすべて取り出す
    protected static ArrayList<String> getElementContents(Element delem) {
        // Unlike its siblings this wrapper is protected, so only code in this package and
        // subclasses can fetch all contents of an element at once.
        Document doc = delem.getOwnerDocument();
        ArrayList<String> strs = null;
        synchronized (doc) {
            strs = DataDomImpl_internal.getElementContents(delem);
        }
        return strs;
    }

    // 必要があれば、タイプエレメントも追加される
    public static Element replaceElement(Element elem, String name, String pref, String type) {
        Document doc = elem.getOwnerDocument();
        Element newelem = null;
        synchronized (doc) {
            newelem = DataDomImpl_internal.replaceElement(elem, name, pref, type);
        }
        return newelem;
    }

    // type を指定しない形。すなわち、カレントドキュメントのデフォルトタイプにする
    public static Element appendElement(Element delem, String name, String pref, String parser) {
        Document doc = delem.getOwnerDocument();
        Element newelem = null;
        synchronized (doc) {
            newelem = DataDomImpl_internal.appendElement(delem, name, pref, parser);
        }
        return newelem;
    }

    // 名前とプレフィックスに一致するエレメントを取得する
    public static ArrayList<Element> getElements(Element elem, String name, String pref) {
        Document doc = elem.getOwnerDocument();
        ArrayList<Element> list = null;
        synchronized (doc) {
            list = DataDomImpl_internal.getElements(elem, name, pref);
        }
        return list;
    }

    // すべてのタイプからのテキスト抽出、および指定されているタイプのすべてのテキスト情報を取得。
    public static String getAllText(Document doc, String type) {
        String str = "";
        synchronized (doc) {
            // Both Document-based getAllText overloads hold the document lock for the whole
            // extraction. The text comes from one unchanging state of the tree, as far as wrapper
            // callers are concerned.
            str = DataDomImpl_internal.getAllText(doc, type);
        }
        return str;
    }

    public static String getAllText(Document doc) {
        String str = "";
        synchronized (doc) {
            str = DataDomImpl_internal.getAllText(doc);
        }
        return str;
    }

    public static String getFileInformationText(Document doc) {
        String str = "";
        synchronized (doc) {
            str = DataDomImpl_internal.getFileInformationText(doc);
        }
        return str;
    }

    // data エレメントのテキストをすべて取得する
    public static String getAllText(Element data) {
        Document doc = data.getOwnerDocument();
        String str = "";
        synchronized (doc) {
            // In this variant the text is collected from the given data element, with its owner
            // document locked.
            str = DataDomImpl_internal.getAllText(data);
        }
        return str;
    }

    // タイプキーを取得する
    public static String getAllTypes(Document doc) {
        String str = "";
        synchronized (doc) {
            str = DataDomImpl_internal.getAllTypes(doc);
        }
        return str;
    }

    // 個々のタイプキーワードを取得する。
    public static ArrayList<String> getAllTypesAsArray(Document doc) {
        ArrayList<String> types = null;
        synchronized (doc) {
            types = DataDomImpl_internal.getAllTypesAsArray(doc);
        }
        return types;
    }

    // //////////////////////////////////////////////////////////
    // インスタンスドキュメントか？
    public static boolean isInstance(Document doc) {
        // Declared without a value. Java's definite-assignment rule is met because the block
        // assigns it before the return is reached.
        boolean b;
        synchronized (doc) {
            b = DataDomImpl_internal.isInstance(doc);
        }
        return b;
    }

    // 指定されているタイプがあるかないか
    // あるなら true
    public static boolean hasTypeOf(Document doc, String type) {
        boolean b;
        synchronized (doc) {
            b = DataDomImpl_internal.hasTypeOf(doc, type);
        }
        return b;
    }

    // //////////////////////////////////////////////////////////
    // ＯＳなどによって変化する基本情報。それらを一斉に設定する。
    public static void filloutFileInformation(Document doc) {
        synchronized (doc) {
            // All the file-information fields are filled in within one locked call, so readers
            // going through these wrappers cannot see them half-filled.
            DataDomImpl_internal.filloutFileInformation(doc);
        }
    }
}
