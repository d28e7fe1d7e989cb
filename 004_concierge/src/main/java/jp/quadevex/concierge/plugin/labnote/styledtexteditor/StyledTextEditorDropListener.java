/*
 * Accepts drops onto a StyledTextEditor, switching each drag into copy mode and choosing a handler
 * by the dropped data's array type. Document arrays go to the editor's addEmbeddedObject, and path
 * arrays, after SystemUtil.convert, go to addEmbeddedFile; other data is ignored.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.w3c.dom.Document;

/**
 * StyledTextEditorDropListener
 */
public class StyledTextEditorDropListener extends DropTargetAdapter {
	/**
	 * editor for StyledTextEditorDropListener
	 */
	private StyledTextEditor editor;

	/**
	 * コンストラクタ
	 * 
	 * @param editor StyledTextEditor
	 */
	public StyledTextEditorDropListener(StyledTextEditor editor) {
		this.editor = editor;
	}

	/**
	 * Documentのドロップ処理
	 */
	private void dropDocument(DropTargetEvent e) {
		// The cast holds because drop() checks the data type before calling.
		Document[] docs = (Document[]) e.data;

		for(int i = 1; i < docs.length; i++) {
			editor.addEmbeddedObject(docs[i]);
		}
	}

	/**
	 * ファイルのドロップ処理
	 * 
	 * @param e ドロップイベント
	 */
	private void dropFile(DropTargetEvent e) {

		String[] files = (String[]) e.data;

		for(int i = 0; i < files.length; i++) {
			// Each path is converted before insertion, and files are added in array order.
			String news = SystemUtil.convert(files[i]);

			editor.addEmbeddedFile(news);
		}
	}

	/**
	 * ドロップの開始を示す
	 * 
	 * @param e ドロップイベント
	 * @see org.eclipse.swt.dnd.DropTargetAdapter#dragEnter(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragEnter(DropTargetEvent e) {
		// Every drag entering the editor is set to a copy operation, whatever operation the user's
		// modifier keys ask for.
		e.detail = DND.DROP_COPY;
	}

	/**
	 * ドロップ処理 ドキュメントオブジェクトまたはファイルを挿入する
	 * 
	 * @param e ドロップイベント
	 * 
	 * @see org.eclipse.swt.dnd.DropTargetAdapter#drop(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void drop(DropTargetEvent e) {
		// The array type alone decides the handler; data of any other type, including null, is
		// ignored without error.
		if(e.data instanceof Document[]) {
			dropDocument(e);
		}else if(e.data instanceof String[]) {
			dropFile(e);
		}
	}
}
