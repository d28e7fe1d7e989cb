/*
 * Keeps an ordered list of ArticleInfo objects and tells each registered ArticleListener about
 * every add, remove and clear made through its methods. Each notification walks the array returned
 * by ListenerList.getListeners, so listeners added or removed during a callback do not change that
 * round.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.plugin.ipapers.view.ArticleListener;

import org.eclipse.core.runtime.ListenerList;

/**
 * ArticleInfoをリストに入れて保持する。
 * ArticleListenerの登録、解除のメソッドもつ。
 * 内部でArticleListenerに対し操作の通知も行う。
 */
public class ArticleList {
	private final List articleList = new ArrayList();
	private final ListenerList listenerList = new ListenerList();


	/**
	 * @return articleList このクラスで保持しているArticleInfoのリスト
	 */
	public List getArticleList(){
		// Returns the live list, so changes made through it send no listener notifications.
		return articleList;
	}

	/**
	 * ArticleInfoをリストに追加する。
	 * @param article
	 */
	public void addArticle(ArticleInfo article){
		// The article is appended before listeners are notified, so they already find it in the
		// list.
		articleList.add(article);
		Object[] listeners = listenerList.getListeners();
		for(int i=0;i<listeners.length;i++){
			ArticleListener listener = (ArticleListener) listeners[i];
			listener.articleAdded(article);
		}
	}

	/**
	 * ArticleList内の記事の情報が変更された時に通知するArticleListenerを登録する。
	 * @param listener
	 */
	public void addArticleListener(ArticleListener listener){
		listenerList.add(listener);
	}

	/**
	 * ArticleListenerの登録を解除する
	 * @param listener
	 */
	public void removeArticleListener(ArticleListener listener){
		listenerList.remove(listener);
	}

	public int size(){
		return articleList.size();
	}

	/**
	 * 保持しているリストをクリアする
	 * クリアまえに各ArticleInfoに対してremoveArticleが通知される。
	 */
	public void clear0(){
		// iterate over a copy since removeArticle shrinks the list
		Object[] articles = articleList.toArray();
		for(int i=0;i<articles.length;i++){
			removeArticle( (ArticleInfo) articles[i] );
		}
	}

	/**
	 * 保持しているリストをクリアする
	 * クリアまえにarticleCleared()が通知される。
	 */
	public void clear(){
		// Listeners get one articleCleared call while the old contents are still in place, rather
		// than one articleRemoved per article as clear0 gives.
		Object[] listeners = listenerList.getListeners();
		for(int i=0;i<listeners.length;i++){
			ArticleListener listener = (ArticleListener) listeners[i];
			listener.articleCleared();
		}
		articleList.clear();
	}

	/**
	 * ArticleInfoをリストから取り除く
	 * @param article
	 */
	public void removeArticle(ArticleInfo article){
		// Listeners are told before removal, even when the article is not in the list; List.remove
		// then drops only the first equal element.
		Object[] listeners = listenerList.getListeners();
		for(int i=0;i<listeners.length;i++){
			ArticleListener listener = (ArticleListener) listeners[i];
			listener.articleRemoved(article);
		}
		articleList.remove(article);
	}
}
