/*
 * Callback that ItemList runs with the chosen key and its documents.
 */
package jp.quadevex.concierge.plugin.indexer;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 *  リスト選択時に実行するアクション抽象クラス
 */
public abstract class SelectionAction {
	public abstract void run(String sel, ArrayList<Document> metas);
}
