/*
 * Caches, per XooNIps item type name, the import mapping currently stored for that type. It reads
 * the item type list from the server session and looks up each type's saved mapping through a
 * framework document query. The table is built lazily on the first getCurrentMappingData call and
 * reused until clearCurrentMappingDataList resets it to null. readCurrentMappingDataList always
 * rebuilds it from scratch. A type with no stored mapping gets a default ImportMappingData built
 * from the item type itself.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.XooNIpsConnection;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 現在XooNIpsに登録されているインポートマッピングデータリスト。
 * 
 */
public class CurrentImportMappingDataList extends ImportMappingDataDomImpl {
	/**
	 * Null means the table is not loaded. Keys are item type names, as returned by getTypeName.
	 */
	private Hashtable<String, ImportMappingData> currentMappingDataList = null;
	private XooNIpsConnection xoonipsConnection = null;

	/**
	 * コンストラクタ
	 */
	public CurrentImportMappingDataList(XooNIpsConnection xoonipsConnection) {
		this.xoonipsConnection = xoonipsConnection;
	}

	/**
	 * 現在XooNIpsに登録されているインポートマッピングデータリストを消去する。
	 */
	public void clearCurrentMappingDataList() {
		if (currentMappingDataList != null) {
			currentMappingDataList.clear();
			currentMappingDataList = null;
		}
	}

	/**
	 * 現在XooNIpsに登録されているインポートマッピングデータリストを取得する。
	 */
	public void readCurrentMappingDataList() {
		clearCurrentMappingDataList();

		// Created before the try. If the session fails the table is cleared back to null, so the
		// next lookup reads it again; a malformed stored mapping leaves the types read before it.
		currentMappingDataList = new Hashtable<String, ImportMappingData>();

		try {
			// XooNIpsアイテムタイプ名を取得する
			XooNIpsItemType[] xnpItemTypes = xoonipsConnection.getXooNIpsSession().getItemTypeList();
			for (int i = 0; i < xnpItemTypes.length; i++) {
				XooNIpsItemType xnpItemType = xnpItemTypes[i];
				// A stored mapping wins. When none is found, a default mapping matched by field
				// names is created, so each listed item type gets an entry.
				ImportMappingData mappingData = readCurrentMappingData(xnpItemType.getTypeName());
				if (mappingData == null) {
					mappingData = new ImportMappingData(xnpItemType);
				}
				currentMappingDataList.put(xnpItemType.getTypeName(), mappingData);
			}

		} catch (XooNIpsException e) {
			e.printStackTrace();
			clearCurrentMappingDataList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ImportMappingData readCurrentMappingData(String xoonipsItemType) {
		// Selects the importmappingdata root whose xoonipsitemtype attribute equals the type name.
		// For a type named abc the expression is /importmappingdata[@xoonipsitemtype='abc'].
		String xpath = "/" + toptagname + "[@" + "xoonipsitemtype" + "=" + "'" + xoonipsItemType + "']";
		Request req = new Request(4, xpath, "xoonipslink");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		// Only the first matching document is used.
		if (docs.size() > 0) {
			Document doc = docs.get(0);
			Element rootElem = doc.getDocumentElement();
			String selectString = rootElem.getAttribute("select");
			if (selectString != null && selectString.length() > 0) {
				// select is the zero-based position of the data set to use, counting element
				// children only. For example, select=1 skips the first element child and reads the
				// second, ignoring whitespace text nodes between them.
				int select = Integer.valueOf(selectString).intValue();

				Node dataNode = rootElem.getFirstChild();
				int count = 0;
				while (dataNode != null) {
					if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
						if (count == select) {
							ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
							Node fieldNode = dataNode.getFirstChild();
							while (fieldNode != null) {
								if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
									// read dst
									String dstValue = "";
									Element fieldElement = (Element) fieldNode;
									// The destination name is the concatenated text of the first
									// dst descendant. If there is no dst, the name is empty.
									NodeList dstNodeList = fieldElement.getElementsByTagName("dst");
									if (dstNodeList.getLength() > 0) {
										Element dstElem = (Element) dstNodeList.item(0);
										NodeList nl = dstElem.getChildNodes();
										for (int k = 0; k < nl.getLength(); k++) {
											Node n = nl.item(k);
											if (n.getNodeType() == Node.TEXT_NODE) {
												dstValue += n.getNodeValue();
											}
										}
									}
									MappingField mappingField = new MappingField(dstValue);

									// read src
									NodeList srcNodeList = fieldElement.getElementsByTagName("src");
									// Each src descendant adds one source field name, in document
									// order.
									for (int i = 0; i < srcNodeList.getLength(); i++) {
										Element srcElem = (Element) srcNodeList.item(i);
										String srcValue = "";
										NodeList nl = srcElem.getChildNodes();
										for (int k = 0; k < nl.getLength(); k++) {
											Node n = nl.item(k);
											if (n.getNodeType() == Node.TEXT_NODE) {
												srcValue += n.getNodeValue();
											}
										}
										mappingField.addSrc(srcValue);
									}
									fieldsAL.add(mappingField);
								}
								fieldNode = fieldNode.getNextSibling();
							}
							String dataName = ((Element) dataNode).getAttribute("dataname");
							String pluginid = ((Element) dataNode).getAttribute("pluginid");
							String typename = ((Element) dataNode).getAttribute("typename");
							// The destination type is resolved from the data set's pluginid and
							// typename attributes.
							return new ImportMappingData(dataName, TypeManager.getTypeDocument(pluginid, typename), fieldsAL);
						}
						count++;
					}
					dataNode = dataNode.getNextSibling();
				}
			}
		}
		// Reached when no document matches, when select is missing or empty, or when select is
		// past the last data set.
		return null;
	}

	/**
	 * 現在XooNIpsに登録されているインポートマッピングデータを取得する。
	 * @param xnpItemTypeName XooNIpsアイテムタイプ名
	 * @return インポートマッピングデータ. 該当するデータがない場合はnull
	 */
	public ImportMappingData getCurrentMappingData(String xnpItemTypeName) {
		// The first call, or a call after a clear, loads the table. If loading failed with
		// XooNIpsException, the table is null again and null is returned.
		if (currentMappingDataList == null) {
			readCurrentMappingDataList();
		}

		if (currentMappingDataList != null) {
			return currentMappingDataList.get(xnpItemTypeName);
		} else {
			return null;
		}
	}

}
