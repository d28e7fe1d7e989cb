/*
 * Holds the import mapping data sets for one XooNIps item type, together with a current-selection
 * index. The item type supplies the source ID, title and field display names. The list ignores
 * null entries and entries equal to one already present. currentIndex is not adjusted when entries
 * are added or removed, so after a change it can point at a different entry or past the end.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingDataList;
import jp.quadevex.xoonips.XooNIpsItemType;

/**
 * インポートマッピングデータリスト
 * 
 */
public class ImportMappingDataList extends MappingDataList {
	protected XooNIpsItemType xnpItemType = null;
	protected ArrayList<ImportMappingData> list = null;
	protected int currentIndex = -1;

	public ImportMappingDataList(XooNIpsItemType xnpItemType) {
		this.xnpItemType = xnpItemType;
		list = new ArrayList<ImportMappingData>();
	}

	public XooNIpsItemType getSrc() {
		return xnpItemType;
	}

	/**
	 * 【入力元】タイプIDを返す。
	 * @return 【入力元】タイプID
	 */
	public String getSrcID() {
		return xnpItemType.getTypeName();
	}

	/**
	 * 【入力元】タイプ名を返す。
	 * @return 【入力元】タイプ名
	 */
	public String getSrcTypeName() {
		return xnpItemType.getTitle();
	}

	/**
	 * 【入力元】フィールド名のディスプレイ名を返す。
	 * @param field フィールド名
	 * @return ディスプレイ名
	 */
	public String getSrcDisplayName(String field) {
		// A failed display-name lookup yields an empty string instead of an exception.
		try {
			return xnpItemType.getDisplayName(field);
		} catch (Exception e) {
			return "";
		}
	}

	public ArrayList<ImportMappingData> getList() {
		return list;
	}

	public void addMappingData(ImportMappingData mappingData) {
		if (mappingData == null) {
			return;
		}
		// Duplicates are detected with equals, so adding an equal entry twice keeps a single copy.
		if (!list.contains(mappingData)) {
			list.add(mappingData);
		}
	}

	public void removeMappingData(ImportMappingData mappingData) {
		if (mappingData == null) {
			return;
		}
		list.remove(mappingData);
	}

	/**
	 * リストのカレントインデックスをセットする。
	 * @param obj カレントにしたいインポートマッピングデータ
	 */
	public void setCurrentIndex(Object obj) {
		// indexOf gives -1 when the object is not in the list, which means no selection.
		currentIndex = list.indexOf(obj);
	}

	/**
	 * リストのカレントインデックスを返す。
	 * @return 選択されているマッピングデータのインデックス. 選択されていない場合は-1.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * リストのカレントインデックスを設定する。
	 * @param index リストインデックス
	 */
	public void setCurrentIndex(int index) {
		// Stored as given, with no range check against the list size.
		currentIndex = index;
	}

}
