package jp.quadevex.concierge.plugin.backupmanager;

import java.util.Comparator;

import org.eclipse.swt.widgets.TableColumn;

/**
 * ファイルテーブルのソートを行うすべてのComparatorの基底クラス
 * 
 *
 */
public abstract class BaseComparator implements Comparator {

	/** 対応するカラム */
	protected TableColumn tablecolumn;
	
	/** ソート順を表す値 */
	protected int sortorder = 1;
	
	/**
	 * ソート順を変更
	 */
	public void changeSortOrder() {
		// sortorder is only ever 1 or -1. Each subclass multiplies its result by it to reverse the
		// order.
		sortorder *= -1;
	}
	
	/**
	 * 比較対象カラムを設定
	 * 
	 * @param tc 比較対象カラム
	 */
	public void setColumn(TableColumn tc) {
		// The column is only stored here. Compare does not read it.
		tablecolumn = tc;
	}
	
	/**
	 * ソート順を取得
	 * 
	 * @return ソート順を表す値
	 */
	public int getOrder() {
		return sortorder;
	}
	
	/**
	 * オブジェクトの比較を行う
	 * 
	 * @param obj1 オブジェクト1
	 * @param obj2 オブジェクト2
	 * @return obj1とobj2の大小関係
	 */
	public abstract int compare(Object obj1, Object obj2);
	
}
