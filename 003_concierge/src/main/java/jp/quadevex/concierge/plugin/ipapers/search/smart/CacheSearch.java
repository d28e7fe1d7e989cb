/*
 * Reads papers back from the shared CacheDB by the search time they were stored under, given as
 * text.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.sql.Timestamp;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.ipapers.PaperList;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchMethod;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 内部DBに保存されたキャッシュを取得します．
 */
public class CacheSearch extends PaperSearchMethod {

	public CacheSearch() {
		super("Cache");
	}

	public ArrayList search(String time) {
		// Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f...] form and throws
		// IllegalArgumentException otherwise; a time with no match yields an empty list.
		return CacheDB.getInstance().getPapers(Timestamp.valueOf(time));
	}
	
	/**
	 * 内部DBから論文の情報を取得します．
	 */
	public void search(PaperList papers, String time, IProgressMonitor monitor) throws Exception {
		// The list is cleared before the time is parsed, so a malformed time leaves it empty.
		papers.clear();
		papers.addPapers(CacheDB.getInstance().getPapers(Timestamp.valueOf(time)));
	}
}
