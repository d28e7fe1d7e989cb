package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

/**
 * Stylerのスタイル変更時の
 * スタイル変更後をリスナーするクラス
 */
public abstract class StyleModifyListener {

	/**
	 * スタイル変更後に起動
	 *
	 */
	public void modifyStyle(){};

}
