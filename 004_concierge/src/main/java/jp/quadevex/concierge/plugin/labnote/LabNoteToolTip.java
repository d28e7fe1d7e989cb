/*
 * Builds the hover popup for a note. JFace calls createToolTipContentArea each time the tooltip
 * opens, and that method reads the tooltip-content preference to choose a layout. The layout is
 * either a 200x51 title strip or a 306x346 panel with the title above an embedded browser that
 * shows the note's file. The note comes from the Document field, so setDocument must be called
 * before the popup opens for the new note to appear.
 */
package jp.quadevex.concierge.plugin.labnote;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.labnote.preferences.LabNotePreferencePage;
import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.w3c.dom.Document;

public class LabNoteToolTip extends ToolTip{

	Composite      body          = null;
	CLabel         titlelabel    = null;
	Browser        browser       = null;
	
	Document document    = null;

	public LabNoteToolTip(Control control, int style, boolean manualActivation){
		super(control, style, manualActivation);
		setRespectDisplayBounds(false);
		setRespectMonitorBounds(false);
	}
	
	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		
		boolean isVisible = LabNotePreferencePage.isTooltipContentVisible();
		
		int WIDTH_VALUE   = 0;
		int HEIGHT_VALUE  = 0;
		
		if(isVisible){
			WIDTH_VALUE   = 306;
			HEIGHT_VALUE  = 346;		
		}else{
			WIDTH_VALUE  = 200;
			HEIGHT_VALUE = 20 + 30 + 1;
		}
		

		Composite row1 = new Composite(parent, SWT.SINGLE);
		row1.setBounds(0,0,WIDTH_VALUE,HEIGHT_VALUE);
		
		body          = new Composite(row1, SWT.NONE);
		// The body is inset 3 pixels on every side, so in the full layout it measures 300x340.
		body.setBounds(3,3,WIDTH_VALUE-6,HEIGHT_VALUE-6);
		
		titlelabel    = new CLabel(body, SWT.LEFT);
		titlelabel.setBounds(0, 0, WIDTH_VALUE - 6, 20);
		GraphicUtil.setBackground(titlelabel, SWT.COLOR_INFO_BACKGROUND);

		if(isVisible){
			browser       = new Browser(body, SWT.NONE);
			// The browser starts one pixel below the 20-pixel title and fills the rest of the
			// body, which is 340 - 21 = 319 pixels high.
			browser.setBounds(0, 20 + 1, WIDTH_VALUE - 6, (HEIGHT_VALUE-6) - (20+1));
		}
		
		if (document != null) {
			titlelabel.setText("Title:\t" + LabNoteDocumentImpl.getTitle(document));
			if(isVisible){
				browser.setUrl(DataDomImpl.getFilePath(document));
			}
		}
		this.setHideOnMouseDown(false);
		
		return parent;
	}

	public void setDocument(Document doc) {
		document = doc;
	}
		
}
