/*
 * An import mapping for one data set, made of a name, a Concierge destination type document and a
 * list of mapping fields. Each mapping field names a destination element and the XooNIps source
 * fields that feed it. A mapping either takes stored fields as given or is generated from an item
 * type by matching its field names against the destination type's element names. The constructor
 * without a name picks a default destination type.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingData;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * インポートマッピングデータ。
 * 
 */
public class ImportMappingData extends MappingData {
	protected Document dstTypeDoc = null;

	/**
	 * コンストラクタ
	 * @param xnpItemType XooNIpsアイテムタイプ
	 */
	public ImportMappingData(XooNIpsItemType xnpItemType) {
		dataName = "untitled";
		// Prefers the first type of the miscfile plugin and falls back to the first of all type
		// documents. If there are no types at all, dstTypeDoc stays null and no fields are built.
		ArrayList<Document> typedocs = TypeManager.getTypeDocumentsByPluginID("jp.quadevex.concierge.plugin.miscfile");
		if (typedocs != null && typedocs.size() > 0) {
			setDstType(typedocs.get(0), xnpItemType);
		} else {
			ArrayList<Document> docs = TypeManager.getAllTypeDocuments(true, true, true);
			if (docs.size() > 0) {
				setDstType(docs.get(0), xnpItemType);
			}
		}
	}

	/**
	 * コンストラクタ
	 * @param dataName インポートマッピングデータの名前
	 * @param dstTypeDoc 【出力先】タイプ
	 * @param xnpItemType XooNIpsアイテムタイプ
	 */
	public ImportMappingData(String dataName, Document dstTypeDoc, XooNIpsItemType xnpItemType) {
		this.dataName = dataName;
		setDstType(dstTypeDoc, xnpItemType);
	}

	/**
	 * コンストラクタ
	 * @param dataName インポートマッピングデータの名前
	 * @param dstTypeDoc 【出力先】タイプ
	 * @param fieldsAL マッピングフィールドを格納したArrayList
	 */
	public ImportMappingData(String dataName, Document dstTypeDoc, ArrayList<MappingField> fieldsAL) {
		this.dataName = dataName;
		setDstType(dstTypeDoc, fieldsAL);
	}

	/**
	 * 出力先タイプドキュメントを返す。
	 * @return 出力先タイプドキュメント
	 */
	public Document getDstTypeDoc() {
		return dstTypeDoc;
	}

	/**
	 * 出力先タイプ名を返す。
	 * @return 出力先タイプ名
	 */
	public String getDstTypeName() {
		return TypeDomImpl.getTypeName(dstTypeDoc);
	}

	private void setDstType(Document dstTypeDoc, ArrayList<MappingField> fieldsAL) {
		this.dstTypeDoc = dstTypeDoc;

		if (this.fieldsAL != null) {
			this.fieldsAL.clear();
			this.fieldsAL = null;
		}
		if (fieldsAL != null) {
			// Keeps the given list itself rather than a copy. A null argument leaves fieldsAL
			// null.
			this.fieldsAL = fieldsAL;
		}
	}

	private void setDstType(Document dstTypeDoc, XooNIpsItemType xnpItemType) {
		this.dstTypeDoc = dstTypeDoc;

		if (fieldsAL != null) {
			fieldsAL.clear();
			fieldsAL = null;
		}
		fieldsAL = new ArrayList<MappingField>();

		// XooNIpsアイテムフィールドを取得する
		String[] srcNames = xnpItemType.getFieldNames();
		for (int j = 0; j < srcNames.length; j++) {
			try {
				if (ImportPreferenceDialog.canUseXooNIpsTypeField(srcNames[j], xnpItemType.getFieldType(srcNames[j])) == false) {
					// Unusable fields are blanked rather than removed, and blank names are skipped
					// below. A field whose type lookup throws is kept.
					srcNames[j] = "";
				}
			} catch (Exception e) {
			}
		}

		// Conciergeタイプ要素を取得する
		String[] dstNames = getDstElementNames(dstTypeDoc);
		if (dstNames != null) {
			for (int i = 0; i < dstNames.length; i++) {
				MappingField mappingField = new MappingField(dstNames[i]);
				// A source matches when, after a leading detail_field. prefix is dropped, one name
				// is a case-insensitive prefix of the other. For example, destination title
				// matches title_en and detail_field.Title, and destination abstract_text matches
				// abstract.
				for (int j = 0; j < srcNames.length; j++) {
					if (srcNames[j].length() > 0) {
						String value = null;
						if (srcNames[j].startsWith("detail_field.")) {
							value = srcNames[j].substring("detail_field.".length(), srcNames[j].length());
						} else {
							value = srcNames[j];
						}
						if (dstNames[i].length() <= value.length()) {
							if (value.toLowerCase().startsWith(dstNames[i].toLowerCase())) {
								mappingField.addSrc(srcNames[j]);
							}
						} else {
							if (dstNames[i].toLowerCase().startsWith(value.toLowerCase())) {
								mappingField.addSrc(srcNames[j]);
							}
						}
					}
				}
				// Each destination element gets a field, even when no source matched it.
				fieldsAL.add(mappingField);
			}
		}
	}

	/**
	 * Conciergeエレメント名の配列を返す。
	 * 
	 * @return Conciergeエレメント名の配列
	 */
	public String[] getDstElementNames(Document dstTypeDoc) {
		// One name per element, in the order getAllElements returns them.
		ArrayList<Element> typeElems = TypeDomImpl.getAllElements(dstTypeDoc);

		String[] names = new String[typeElems.size()];
		for (int j = 0; j < typeElems.size(); j++) {
			Element typeelem = typeElems.get(j);
			names[j] = TypeDomImpl.getElementName(typeelem);
		}
		return names;
	}

}
