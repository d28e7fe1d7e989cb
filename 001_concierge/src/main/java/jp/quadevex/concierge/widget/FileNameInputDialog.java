/*
 * Text input dialog for choosing a file name. setValue splits a full path into a directory part
 * and a name. On every key release and every text change, isInputError checks the trimmed text,
 * then shows an error decoration and disables OK when the name is bad. getValue joins the
 * directory part and text.
 */
package jp.quadevex.concierge.widget;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FileNameInputDialog extends TextInputDialog {

	// NG文字
	private static final Character[] illegalChars =
			{ '\\', '/', '<', '>', '?', '*', ':', '"', '|' };

	private ControlDecoration decoration = null;

	private Image decimage =
			FieldDecorationRegistry.getDefault().getFieldDecoration("DEC_ERROR").getImage();

	private String path = null;

	/**
	 * 入力エラーかどうかをチェック
	 *
	 * @return 入力エラーの場合はtrue
	 */
	private boolean isInputError() {
		// Leading and trailing spaces are ignored, so "  a.txt " is checked as "a.txt".
		String t = textBox.getText().trim(); // 前後の空白を除去

		// 元のファイル名から変更がなければエラーなし
		if (t.equals(text)) {
			return false;
		}
		if (t.length() == 0) {
			decoration.setDescriptionText("Filename is empty.");
			return true;
		}

		// NG文字を含んでいるかどうかをチェック
		for (int i = 0; i < illegalChars.length; i++) {
			if (t.contains(illegalChars[i].toString())) {
				decoration.setDescriptionText("Filename contains illegal characters.");
				return true;
			}
		}

		// path is null until setValue is called, and then the existence check is skipped.
		if (path != null) {
			// getFullPath keeps the trailing separator, so simple concatenation forms the full
			// path.
			String newpath = path + t;
			File f = new File(newpath);
			if (f.exists()) {
				decoration.setDescriptionText("File already exists.");
				return true;
			}
		}
		return false;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param shell
	 *            シェル
	 * @param t
	 *            ダイアログのタイトル
	 * @param m
	 *            ダイアログに表示するメッセージ
	 */
	public FileNameInputDialog(Shell shell, String t, String m) {
		super(shell, t, m);
	}

	/**
	 * ダイアログ表示
	 * 
	 * @param parent
	 *            親コンポジット
	 * @return ダイアログエリア
	 */
	protected Control createDialogArea(Composite parent) {
		Control darea = super.createDialogArea(parent);

		decoration = new ControlDecoration(textBox, SWT.LEFT | SWT.TOP);
		decoration.setMarginWidth(1);
		decoration.setImage(decimage);
		// The decoration stays hidden until an error is found, and isInputError replaces this text
		// with the specific message.
		decoration.setDescriptionText("Filename contains illegal characters or empty.");
		decoration.hide();

		textBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				System.err.println("A");
			}
		});
		textBox.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Runs the same check as the modify listener, so OK is enabled only while the
				// current text passes.
				if (isInputError()) {
					decoration.show();
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					decoration.hide();
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});
		textBox.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (isInputError()) {
					decoration.show();
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					decoration.hide();
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});
		return darea;
	}

	/**
	 * ディレクトリパスとファイル名を連結して返す
	 * 
	 * @return 文字列
	 */
	public String getValue() {
		return path + text;
	}

	/**
	 * 指定されたパスをディレクトリパスとファイル名に分けてセット
	 * 
	 * @param val
	 *            文字列
	 */
	public void setValue(String val) {
		// For "/data/docs/a.txt", path becomes "/data/docs/" and text becomes "a.txt".
		this.path = FilenameUtils.getFullPath(val);
		this.text = FilenameUtils.getName(val);
	}

}
