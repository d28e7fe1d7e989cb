/*
 * Tooltip that shows an embedded browser opened on a document's file path. setDocument must be
 * called before the tooltip content is built, since createToolTipContentArea reads the document
 * each time; with no document the browser stays blank.
 */
package jp.quadevex.concierge.widget;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.w3c.dom.Document;

/**
 * ブラウザを表示するツールチップ 使い方：setDocumentで表示するDocumentをセット
 */
public class BrowserToolTip extends CCGToolTip {

	private Document document = null;

	public BrowserToolTip(Control control, int style, boolean manualActivation) {
		super(control, style, manualActivation);
		setRespectDisplayBounds(false);
		setRespectMonitorBounds(false);
	}

	protected Composite createToolTipContentArea(Event event, Composite parent) {
		// Fixed popup size in pixels.
		int width = 306;
		int height = 346;

		Composite base = new Composite(parent, 4);
		base.setBounds(0, 0, width, height);

		Composite body = new Composite(base, SWT.NONE);
		// Inset by 3 pixels on every side, leaving a 3-pixel frame of base around the browser.
		body.setBounds(3, 3, width - 6, height - 6);

		Browser browser = new Browser(body, SWT.NONE);
		browser.setBounds(0, 0, width - 6, height - 6);

		if (document != null)
			browser.setUrl(DataDomImpl.getFilePath(document));

		// コントロールのマウスクリックでクローズさせない
		setHideOnMouseDown(false);

		// Returns parent, not base.
		return parent;
	}

	public void setDocument(Document doc) {
		this.document = doc;
	}

}
