/*
 * Base for search engines. The type passed to the constructor and returned by getType is the key
 * PaperSearchFactory files each engine under, so each subclass needs its own. Subclasses implement
 * both search forms.
 */
package jp.quadevex.concierge.plugin.ipapers.search;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.ipapers.PaperList;

import org.eclipse.core.runtime.IProgressMonitor;

/** 
 * 検索エンジンのための抽象クラス.新規の検索エンジンを作る場合はこのクラスをを継承し実装を追加するべし。 
 * 	コンストラクタにtypeを渡すと、子供たちのgetType() で取得できる。 
 */ 

public abstract class PaperSearchMethod{
	private String type;
	
	public PaperSearchMethod(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	
	abstract public ArrayList search(String query) throws NoSearchResultsFoundException, Exception; 
	abstract public void search(PaperList paperList, String query, IProgressMonitor monitor) throws NoSearchResultsFoundException, Exception; 
}
