/*
 * Groups metadata documents under string keys; ItemList shows each key as one row.
 */
package jp.quadevex.concierge.plugin.indexer;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 *  アイテムをリストに分類するメソッド抽象クラス
 *
 */
public abstract class ClassifyMethod {
	public abstract Hashtable<String,ArrayList<Document>> classify (ArrayList<Document> docs);
}
