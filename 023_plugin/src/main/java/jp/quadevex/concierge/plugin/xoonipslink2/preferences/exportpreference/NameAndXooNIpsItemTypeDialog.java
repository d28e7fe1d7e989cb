/*
 * A dialog that asks for a data set name and one XooNIps item type, taken from a fixed array
 * passed in at construction. The inherited two-label createDialogArea builds the layout, and
 * getTypes supplies the combo entries from that array. getType then maps the inherited selection
 * index back into the same array. The labels and the types must therefore stay in the same order.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.NameAndTypeDialog;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 名前と【出力先】タイプを指定するダイアログボックス。
 * 
 */
public class NameAndXooNIpsItemTypeDialog extends NameAndTypeDialog {
	private XooNIpsItemType[] xnpItemTypes = null;

	/**
	 * コンストラクタ
	 * @param parentShell ダイアログボックスの親シェル
	 * @param xnpItemTypes XooNIpsアイテムタイプ
	 */
	protected NameAndXooNIpsItemTypeDialog(final Shell parentShell, final XooNIpsItemType[] xnpItemTypes) {
		super(parentShell);
		this.xnpItemTypes = xnpItemTypes;
	}

	/**
	 * ダイアログボックスのコントロールを生成する。
	 * 
	 * @param parent ダイアログボックスの親コントロール
	 * @return ダイアログボックスのコントロール
	 */
	protected Control createDialogArea(Composite parent) {
		return createDialogArea(parent, "Name and XooNIps Item Type", "XooNIps Item Type:");
	}

	/**
	 * 【出力先】タイプを返す。
	 * 
	 * @return 【出力先】タイプ. 選択インデックスが範囲外の場合はnull.
	 */
	public XooNIpsItemType getType() {
		// typesIndex is inherited from the superclass. A value of -1 or an index past the end of
		// the array returns null instead of throwing.
		if (typesIndex >= 0 && typesIndex < xnpItemTypes.length) {
			return xnpItemTypes[typesIndex];
		} else {
			return null;
		}
	}

	/**
	 * コンボボックスに表示する文字列を登録する。
	 * @return コンボボックスに登録する文字列配列
	 */
	protected String[] getTypes() {
		// Titles are listed in array order, so combo position i corresponds to xnpItemTypes[i] in
		// getType.
		String[] names = new String[xnpItemTypes.length];
		for (int i = 0; i < xnpItemTypes.length; i++) {
			names[i] = xnpItemTypes[i].getTitle();
		}
		return names;
	}
}
