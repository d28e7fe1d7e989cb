/*
 * Implements the update hook by leaving every document unchanged and returning how many were
 * passed.
 */
package jp.quadevex.concierge.dataupdater;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Concierge標準のデータ更新クラス。
 *
 */
public class ConciergeDataUpdater implements IDataUpdater {

	@Override
	public int update(ArrayList<Document> docs) {
		
		return docs.size();
	}

}
