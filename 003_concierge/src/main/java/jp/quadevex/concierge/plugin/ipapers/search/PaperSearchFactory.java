/*
 * Keeps one eagerly created registry that maps each search method's type string to a shared
 * instance, filled in the constructor with the PubMed and cache searches. A later registration
 * with an existing type replaces the earlier one, and paperSearch throws a plain Exception for a
 * type never registered.
 */
package jp.quadevex.concierge.plugin.ipapers.search;

import java.util.HashMap;

import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedSearch;
import jp.quadevex.concierge.plugin.ipapers.search.smart.CacheSearch;

/** 
 * 検索エンジンの生成ファクトリの実装. 
 * 	paperSearch() でタイプに対応する PaperSearchMethod を取得する。 
 * 	addNewPaperSearch() で PaperSearchMethod Instance を登録する。
 */

public class PaperSearchFactory {
	
private static final PaperSearchFactory singleton = new PaperSearchFactory();
	
	private HashMap paperSearchMap = new HashMap(); 
	
	public static PaperSearchFactory getInstance(){
		return singleton;
	}
		
	PaperSearchFactory() {
		// 新規の検索エンジンを生成したらここに登録すること。
		addNewPaperSearch(new PubMedSearch());
		addNewPaperSearch(new CacheSearch());
	}
	
	private void addNewPaperSearch(PaperSearchMethod searchMethod) {
		paperSearchMap.put(searchMethod.getType(), searchMethod);
	}
	
	public PaperSearchMethod paperSearch(String type) throws Exception {
		if (paperSearchMap.containsKey(type)) {
			return (PaperSearchMethod)paperSearchMap.get(type);
		} else {
			throw new Exception("no paper search method");
		}
	}
}
