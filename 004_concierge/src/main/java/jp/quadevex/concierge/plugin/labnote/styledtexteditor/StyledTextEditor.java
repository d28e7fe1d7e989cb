/*
 * An SWT composite that acts as a rich-text note editor: a formatting toolbar sits above a
 * StyledText and a caret-position label. Toolbar actions read the current selection or caret line
 * and hand style, heading, list and indent changes to a StyleManager. Each line's bullet carries
 * the list text, and its glyph width carries the indent. Embedded objects (built from a file or a
 * DOM Document) each occupy one placeholder character whose style range reserves their size. The
 * eobjects list keeps their offsets in step with edits through a verify listener and is drawn by a
 * paint-object listener. HTMLReader and HTMLWriter share textview and eobjects to load and save
 * the content as a Document.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.ImageUpdateListener;
import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.plugin.MemoGraph;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class StyledTextEditor extends Composite {

	/**
	 * Extra bullet width in pixels given to list lines; setBullet subtracts it again from a bullet
	 * that has text to recover the line's plain indent.
	 */
	public static final int LISTINDENTSIZE = 25;
	/**
	 * Embedded images wider than this many pixels are scaled down to it, keeping their aspect
	 * ratio, in addEmbeddedObject.
	 */
	private final static int DEFAULTIMAGEWIDTH = 240;
	/**
	 * The indent buttons divide a bullet's glyph width by this to get the value they add the
	 * "indent" preference to, or subtract it from, before calling getIndentBullet.
	 */
	private final static int DEFAULTINDENTRATIO = 5;
	/**
	 * Created on the default display and released in dispose.
	 */
	private Color linkcolor = new Color(null, 0, 0, 255);
	private StyleManager stylemanager = null;

	/**
	 * Placeholder character inserted once per embedded object; its style range's glyph metrics
	 * reserve the space the object is painted into.
	 */
	public static final String IMAGECHAR = "\ufffc";
	public static final String INDENTCHAR = "・ ";
	public static final String TABCHAR = "\t";

	/**
	 * Passed to StyleManager, HTMLReader, HTMLWriter and SizeDialog, so they all act on this same
	 * widget.
	 */
	StyledText textview;
	private Label infolabel;
	/**
	 * Objects embedded in the text, each holding the offset of its placeholder character. The same
	 * list instance is handed to HTMLReader and HTMLWriter and returned by getEmbeddedObject.
	 */
	private ArrayList<EmbeddedObject> eobjects;
	/**
	 * Last view opened from the Memo menu item; close hides it.
	 */
	private MemoGraph memoview = null;
	private IPropertyChangeListener propertyChangeListener = null;
	private StyleModifyListener styleModifyListener = null;
	/**
	 * Single external listener, fed every textview ModifyEvent and also called with null after a
	 * memo image update.
	 */
	private ModifyListener modlistener = null;
	/**
	 * Colors created from the color dialogs; style ranges keep using them, so they are disposed
	 * only when the editor is.
	 */
	private ArrayList<Color> pickcolors = new ArrayList<Color>();

	/**
	 * Hit test in textview coordinates: returns the first object whose box contains the point, or
	 * null. The box spans the glyph's width from its x position and runs vertically from baseline
	 * minus height to the baseline. An object without a set size uses its image bounds.
	 */
	private EmbeddedObject getEmbeddedObjectAtLocation(Point l) {
		for (int i = 0; i < eobjects.size(); i++) {
			EmbeddedObject o = eobjects.get(i);
			Point sz = o.getSize();
			if (sz == null) {
				Rectangle r = o.getImage().getBounds();
				sz = new Point(r.width, r.height);
			}
			// Example: line top p.y=40, baseline bl=100 and an image 80 high give a vertical hit
			// range of 60 to 140.
			int bl = textview.getBaseline(o.getOffset());
			Point p = textview.getLocationAtOffset(o.getOffset());
			if (p.x <= l.x && l.x < p.x + sz.x
				&& p.y + bl - sz.y <= l.y && l.y <= p.y + bl){
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Adds the popup menu, the forwarding of modify events and the hover feedback for embedded
	 * objects. The menu always has Cut, Copy and Paste. It adds Edit metadata when the object
	 * under the pointer has a Document, and resize and Memo items when that object is resizable.
	 */
	private void hookContextMenu(){
		textview.addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent event){
				switch(event.button){
					case 1:
						// Left button opens the menu only with Ctrl held; every other button skips
						// the switch and opens it directly.
						if((event.stateMask & SWT.CTRL) == 0){
							return;
						}
				}
				final Menu menu = new Menu(textview.getShell(),SWT.POP_UP);
				MenuItem item = new MenuItem(menu,SWT.PUSH);
				item.setText("Cut");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e){
						textview.cut();
					}
				});
				item = new MenuItem(menu,SWT.PUSH);
				item.setText("Copy");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e){
						textview.copy();
					}
				});
				item = new MenuItem(menu,SWT.PUSH);
				item.setText("Paste");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e){
						textview.paste();
					}
				});
				final EmbeddedObject o = getEmbeddedObjectAtLocation(new Point(event.x, event.y));
				if (o!=null && o.getDocument()!=null){
					item = new MenuItem(menu,SWT.SEPARATOR);
					item = new MenuItem(menu,SWT.PUSH);
					item.setText("Edit metadata");
					item.addListener(SWT.Selection, new Listener(){
						public void handleEvent(Event e){
							Document doc = o.getDocument();
							String typename = DataDomImpl.getDefaultType(doc);
							DataDialog dd = new DataDialog(textview.getShell(), SWT.NONE);
							dd.setDocument(doc, typename, "jp.quadevex.concierge.plugin.labnote");
							// Any result other than OK from the dialog leaves the object unchanged.
							if (dd.open()!=Window.OK){
								return;
							}
							Point p = o.getSize();
							if (p==null){
								Rectangle rect = o.getImage().getBounds();
								p = new Point(rect.width, rect.height);
							}
							StyleRange sr = textview.getStyleRangeAtOffset(o.getOffset());
							sr.start = o.getOffset();
							sr.length = 1;
							sr.metrics = new GlyphMetrics(p.y, 0, p.x);
							textview.setStyleRange(sr);
							textview.redraw();
							textview.update();
						}
					});
				}
				if (o!=null && o.resizable()){
					item = new MenuItem(menu,SWT.PUSH);
					// Opens SizeDialog, which receives both the text view and the object.
					item.setText(LabNotePlugin.getString("ConciergeEditor.10"));
					item.addListener(SWT.Selection, new Listener(){
						public void handleEvent(Event e){
							Point sz = o.getSize();
							if (sz == null) {
								Rectangle rect = o.getImage().getBounds();
								sz = new Point(rect.width, rect.height);
							}
							SizeDialog szdlg = new SizeDialog(textview.getShell(), SWT.NONE, textview, o);
							szdlg.open();
						}
					});
					item = new MenuItem(menu,SWT.PUSH);
					item.setText("Memo");
					item.addListener(SWT.Selection, new Listener(){
						public void handleEvent(Event event){
							try {
								// Opens the memo graph view with the object's original and memo
								// images. Its update callback writes edited images back into the
								// object and reports a change through modlistener, with a null
								// event because no ModifyEvent exists.
								IViewPart iv = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("jp.quadevex.concierge.plugin.memograph");
								if (iv == null) {
									return;
								}
								memoview = (MemoGraph)iv;
								memoview.setImage(o.getOriginalImage(), o.getMemoImage());
								memoview.setUpdateListener(new ImageUpdateListener(){
									public void imageUpdated(Image memo, Image original){
										// The view can outlive this editor, so the callback
										// returns once the text view is gone.
										if (textview==null || textview.isDisposed()) return;
										o.setImage(original, memo);
										textview.redraw();
										if (modlistener!=null) modlistener.modifyText(null);
									}
								});
							}
							catch (Exception e){
							}
						}
					});
				}

				Point tp = textview.getLocation();
				Point dp = textview.toDisplay(tp.x, tp.y);
				menu.setLocation(event.x+dp.x, event.y+dp.y);
				// The nested event loop blocks this handler until the menu closes, so the menu can
				// be disposed right after.
				menu.setVisible(true);
				Display display = textview.getDisplay();
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!display.readAndDispatch()) display.sleep();
				}
				menu.dispose();
			}
		});
		textview.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e){
				if (modlistener!=null) modlistener.modifyText(e);
			}
		});
		
		/*
		 * Objectの情報を表示
		 */
		textview.addMouseMoveListener(new MouseMoveListener(){
			// Over an object, shows the arrow cursor and a tooltip of "ID:" plus the Document's
			// ID, followed by its text on a new line when that is not empty. Objects without a
			// Document only change the cursor; elsewhere the I-beam returns and the tooltip is
			// cleared.
			public void mouseMove(MouseEvent e){
				EmbeddedObject o = getEmbeddedObjectAtLocation(new Point(e.x, e.y));
				if (o!=null){
					textview.setCursor(textview.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
					Document doc = o.getDocument();
					if (doc==null) return;
					String str = "ID:" + DomImpl.getID(doc);
					String txt = DomImpl.getAllText(doc);
					if (txt.length()!=0) {
						str += "\n"+txt;
					}
					textview.setToolTipText(str);
				}
				else {
					textview.setCursor(textview.getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
					textview.setToolTipText("");
				}
			}
		});
	}
	
	/**
	 * Line and column are zero-based: the column is the caret offset minus its line's start
	 * offset. Example: for "ab\ncde" with the caret at offset 5, line is 1 and column 5-3=2.
	 * Trailing spaces pad the text before pack resizes the label.
	 */
	private void updateCaretInfo(){
		int coffset = textview.getCaretOffset();
		int line = textview.getLineAtOffset(coffset);
		int col = coffset - textview.getOffsetAtLine(line);
		infolabel.setText("Line:"+String.valueOf(line)+"  Column:"+String.valueOf(col)+"         ");
		infolabel.pack();
	}

	/**
	 * Removes any previous listener first, so at most one is registered on the plugin's preference
	 * store. On "updatepreferencestore" it restyles the whole text and notifies
	 * styleModifyListener.
	 */
	private void setPropertyChangeListener(){
		removePropertyChangeListener();
		propertyChangeListener = new IPropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent event){
				String key = event.getProperty();
				if (key.equals("updatepreferencestore")){
					stylemanager.updateStyle();
					if (styleModifyListener!=null){
						styleModifyListener.modifyStyle();
					}
				}
			}
		};
		LabNotePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(propertyChangeListener);
	}
	/**
	 * The listener stays registered on the plugin's preference store until this is called; dispose
	 * does not call it.
	 */
	public void removePropertyChangeListener(){
		if (propertyChangeListener!=null){
			LabNotePlugin.getDefault().getPreferenceStore().removePropertyChangeListener(propertyChangeListener);
			propertyChangeListener = null;
		}
	}
	public void setStyleModifyListener(StyleModifyListener listener){
		styleModifyListener = listener;
	}

	/**
	 * textview and stylemanager are created before updateCaretInfo, setPropertyChangeListener and
	 * LoadPrefNormalStyle, which use them. The toolbar handlers touch them only when clicked.
	 */
	public StyledTextEditor(Composite parent, int style){
		super(parent, style);
		GridLayout gl;
		
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 1;
		gl.verticalSpacing = 1;
		setLayout(gl);

		Composite headerComp = new Composite(this,SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		headerComp.setLayout(gl);
		headerComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolBar tb = new ToolBar(headerComp, SWT.RIGHT);
		tb.setLayoutData(new GridData());

		ToolItem ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/bold.png").createImage());
		ti.setToolTipText("Bold");
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				// An empty selection leaves the style unchanged; the same check guards the other
				// style buttons.
				if (p.x == p.y) return;
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.BOLD);
				// When bold is already applied over the selection, setNewStyleAtRange receives the
				// complement ~SWT.BOLD instead of SWT.BOLD.
				newstyle.fontStyle = stylemanager.isApplyed(p, newstyle, StyleConstant.STYLE)?~SWT.BOLD:SWT.BOLD;
				stylemanager.setNewStyleAtRange(p, newstyle, StyleConstant.STYLE);
			}
		});

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/italic.png").createImage());
		ti.setToolTipText("Italic");
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				if (p.x == p.y) return;
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.ITALIC);
				newstyle.fontStyle = stylemanager.isApplyed(p, newstyle, StyleConstant.STYLE)?~SWT.ITALIC:SWT.ITALIC;
				stylemanager.setNewStyleAtRange(p, newstyle, StyleConstant.STYLE);
			}
		});

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/underline.png").createImage());
		ti.setToolTipText("Underline");
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				if (p.x == p.y) return;
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.DEFAULT);
				// Set to true first so isApplyed checks for underline; then it is flipped to the
				// opposite of that result.
				newstyle.underline = true;
				newstyle.underline = !stylemanager.isApplyed(p, newstyle, StyleConstant.UNDERLINE);
				stylemanager.setNewStyleAtRange(p, newstyle, StyleConstant.UNDERLINE);
			}
		});

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/strikeout.png").createImage());
		ti.setToolTipText("Strikeout");
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				if (p.x == p.y) return;
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.DEFAULT);
				newstyle.strikeout = true;
				newstyle.strikeout = !stylemanager.isApplyed(p, newstyle, StyleConstant.STRIKEOUT);
				stylemanager.setNewStyleAtRange(p, newstyle, StyleConstant.STRIKEOUT);
			}
		});

		ti = new ToolItem(tb, SWT.SEPARATOR);

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/list.png").createImage());
		ti.setToolTipText("List");
		ti.addSelectionListener(new SelectionAdapter(){
			// type 1 gives an ordered list, 2 an unordered list using the "mark" preference, 3
			// removes the list. For every line the selection touches, the old bullet's width is
			// taken as the indent, minus LISTINDENTSIZE when it has text. Example: an unlisted
			// line with width 20 becomes width 45 with text "1"; removing the list then leaves an
			// empty bullet of width 45-25=20.
			void setBullet(int type){
				Point p = textview.getSelection();
				int sl = textview.getLineAtOffset(p.x);
				int el = textview.getLineAtOffset(p.y);
				for (int i=sl; i<=el; i++){
					Bullet blt = textview.getLineBullet(i);
					int cidt = 0;
					if (blt!=null){
						cidt = blt.style.metrics.width;
						if (blt.text.length()>0) cidt -= LISTINDENTSIZE;
						textview.setLineBullet(i, 1, null);
					}
					if (type!=3){
						StyleRange sr = new StyleRange();
						// Ascent 2 here differs from the ascent 1 that the indent buttons skip.
						sr.metrics = new GlyphMetrics(2, 0, LISTINDENTSIZE + cidt);
						Bullet nblt = new Bullet(ST.BULLET_TEXT, sr);
						if (type==1){
							// Numbering counts from the selection's first line, so it restarts at
							// 1 each time.
							nblt.text = String.valueOf(i-sl+1);
						}
						else if (type==2){
							nblt.text = LabNotePlugin.getDefault().getPreferenceStore().getString("mark");
						}
						textview.setLineBullet(i, 1, nblt);
					}
					else {
						// reset list
						if (cidt>0) {
							StyleRange sr = new StyleRange();
							sr.metrics = new GlyphMetrics(2, 0, cidt);
							Bullet nblt = new Bullet(ST.BULLET_TEXT, sr);
							nblt.text = "";
							textview.setLineBullet(i, 1, nblt);
						}
					}
				}
				textview.redraw();
				textview.layout();
			}
			public void widgetSelected(SelectionEvent e) {
				Menu menu =  new Menu(textview.getShell(),SWT.POP_UP);
				MenuItem item = new MenuItem(menu,SWT.PUSH);
				item.setText("Unordered list");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e) {
						setBullet(2);
					}
				});
				item = new MenuItem(menu,SWT.PUSH);
				item.setText("Ordered list");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e) {
						setBullet(1);
					}
				});
				item = new MenuItem(menu,SWT.PUSH);
				item.setText("No list");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e) {
						setBullet(3);
					}
				});
				ToolItem ti = (ToolItem)e.widget;
				Point cp = ti.getDisplay().getCursorLocation();
				menu.setLocation(cp.x, cp.y);
				menu.setVisible(true);
				Display display = textview.getDisplay();
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!display.readAndDispatch()) display.sleep();
				}
				menu.dispose();
			}
		});

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/heading.png").createImage());
		// The menu has one Heading item and a Normal item. Heading styles the caret's line from
		// preference keys suffixed with the item's menu index and gives it StyleManager's dummy
		// bullet. Normal uses the unsuffixed keys and removes the bullet. Both set the line
		// background to the chosen background color and notify styleModifyListener.
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Menu menu =  new Menu(textview.getShell(),SWT.POP_UP);
				for (int i=0; i<1; i++){
					MenuItem item  = new MenuItem(menu,SWT.PUSH);
					item.setText("Heading");
					item.addSelectionListener(new SelectionListener(){
						public void widgetSelected(SelectionEvent e){
							int x = textview.getCaretOffset();
							int sl = textview.getLineAtOffset(x);
							MenuItem headingItem = (MenuItem)e.getSource();
							Menu parentMenu = headingItem.getParent();
							// The only Heading item has index 0, so it reads keys such as
							// "forecolorred0" and "fontsize0".
							int index = parentMenu.indexOf(headingItem);
							// foreground//
							int red = LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorred"+index);
							int green = LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorgreen"+index);
							int blue = LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorblue"+index);
							Color foreColor = stylemanager.newColor(textview.getDisplay(), red, green, blue);
							// background //
							int red1 = LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorred"+index);
							int green1 = LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorgreen"+index);
							int blue1 = LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorblue"+index);
							Color backColor = stylemanager.newColor(textview.getDisplay(), red1, green1, blue1);
							Color lineColor = backColor;
							stylemanager.setHeadStyle(sl,
									LabNotePlugin.getDefault().getPreferenceStore().getString("fontname"+index),
									LabNotePlugin.getDefault().getPreferenceStore().getInt("fontsize"+index),
									LabNotePlugin.getDefault().getPreferenceStore().getInt("fontstyle"+index),
									LabNotePlugin.getDefault().getPreferenceStore().getBoolean("underline"+index),
									foreColor,
									backColor
									);
							textview.setLineBackground(sl, 1, lineColor);
							textview.setLineBullet(sl, 1, null);
							textview.setLineBullet(sl, 1, stylemanager.getDummyBullet());
							if (styleModifyListener!=null) styleModifyListener.modifyStyle();
						}
						public void widgetDefaultSelected(SelectionEvent e){
						}
					});
				}
				MenuItem item  = new MenuItem(menu,SWT.PUSH);
				item.setText("Normal");
				item.addListener(SWT.Selection, new Listener(){
					public void handleEvent(Event e) {
						int x = textview.getCaretOffset();
						// current paragraph index
						int sl = textview.getLineAtOffset(x);
						// foreground//
						int red = LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorred");
						int green = LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorgreen");
						int blue = LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorblue");
						Color foreColor = stylemanager.newColor(textview.getDisplay(), red, green, blue);
						// background //
						int red1 = LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorred");
						int green1 = LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorgreen");
						int blue1 = LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorblue");
						Color backColor = stylemanager.newColor(textview.getDisplay(), red1, green1, blue1);
						Color lineColor = backColor;
						stylemanager.setHeadStyle(sl,
								LabNotePlugin.getDefault().getPreferenceStore().getString("fontname"),
								LabNotePlugin.getDefault().getPreferenceStore().getInt("fontsize"),
								LabNotePlugin.getDefault().getPreferenceStore().getInt("fontstyle"),
								LabNotePlugin.getDefault().getPreferenceStore().getBoolean("underline"),
								foreColor,
								backColor
								);
						textview.setLineBackground(sl, 1, lineColor);
						textview.setLineBullet(sl, 1, null);
						if (styleModifyListener!=null) styleModifyListener.modifyStyle();
					}
				});
				ToolItem ti = (ToolItem)e.widget;
				Point cp = ti.getDisplay().getCursorLocation();
				menu.setLocation(cp.x, cp.y);
				menu.setVisible(true);
				Display display = textview.getDisplay();
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!display.readAndDispatch()) display.sleep();
				}
				menu.dispose();
			}
		});

		ti = new ToolItem(tb, SWT.SEPARATOR);

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/foreground.png").createImage());
		ti.setToolTipText("Foreground");
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				if (p.x == p.y) return;
				ColorDialog cd = new ColorDialog(textview.getShell());
				// Returns null when the dialog is cancelled, which leaves the text unchanged.
				RGB rgb = cd.open();
				if (rgb == null) return;
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.DEFAULT);
				// Kept in pickcolors so dispose can release it.
				newstyle.foreground = new Color(null, rgb.red, rgb.green, rgb.blue);
				pickcolors.add(newstyle.foreground);
				stylemanager.setNewStyleAtRange(p, newstyle, StyleConstant.FOREGROUND);
			}
		});

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/background.png").createImage());
		ti.setToolTipText("Background");
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				if (p.x == p.y) return;
				ColorDialog cd = new ColorDialog(textview.getShell());
				RGB rgb = cd.open();
				if (rgb == null) return;
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.DEFAULT);
				newstyle.background = new Color(null, rgb.red, rgb.green, rgb.blue);
				pickcolors.add(newstyle.background);
				stylemanager.setNewStyleAtRange(p, newstyle, StyleConstant.BACKGROUND);
			}
		});

		ti = new ToolItem(tb, SWT.SEPARATOR);

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/indent.png").createImage());
		ti.setToolTipText("indent");
		// For each selected line, adds the "indent" preference to the current indent value and
		// keeps the old bullet text, such as a list number or mark. Bullets with a glyph ascent of
		// 1 are left as they are. Example: width 50 gives 50/5=10; with a preference of 10,
		// getIndentBullet(20) is used. Lines without a bullet start from 0.
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				int sl = textview.getLineAtOffset(p.x);
				int el = textview.getLineAtOffset(p.y);
				for (int i=sl; i<=el; i++){
					Bullet blt = textview.getLineBullet(i);
					int cidt = 0;
					String btxt = "";
					if (blt!=null){
						GlyphMetrics gm = blt.style.metrics;
						if (gm.ascent == 1) continue;
						cidt = gm.width / DEFAULTINDENTRATIO;
						btxt = blt.text;
					}
					Bullet nblt = stylemanager.getIndentBullet(cidt + LabNotePlugin.getDefault().getPreferenceStore().getInt("indent"));
					nblt.text = btxt;
					textview.setLineBullet(i, 1, null);
					textview.setLineBullet(i, 1, nblt);
				}
				int px = Math.max(textview.getOffsetAtLine(sl)-1, 0);
				int py = el+1 < textview.getLineCount() ? textview.getOffsetAtLine(el+1) : textview.getCharCount();
				// Redraws from the character before the first line (or the text's start) through the
				// start of the line after the last one (or the text's end), then restores the selection.
				textview.redrawRange(px, py-px, false);
				textview.setSelection(p);
			}
		});

		ti = new ToolItem(tb, SWT.PUSH|SWT.BORDER);
		ti.setImage(LabNotePlugin.getImageDescriptor("icons/noindent.png").createImage());
		ti.setToolTipText("no indent");
		// Subtracts the "indent" preference, clamped at 0. A line with bullet text changes only if
		// the new width is at least LISTINDENTSIZE, which keeps room for the text. A line left
		// with no indent and no text loses its bullet. Example: width 50 without text and a
		// preference of 10 gives 10-10=0, so the bullet is removed.
		ti.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Point p = textview.getSelection();
				int sl = textview.getLineAtOffset(p.x);
				int el = textview.getLineAtOffset(p.y);
				for (int i=sl; i<=el; i++){
					Bullet blt = textview.getLineBullet(i);
					int cidt = 0;
					String btxt = "";
					if (blt!=null){
						GlyphMetrics gm = blt.style.metrics;
						if (gm.ascent == 1) continue;
						cidt = gm.width / DEFAULTINDENTRATIO;
						btxt = blt.text;
					}
	               int istep = LabNotePlugin.getDefault().getPreferenceStore().getInt("indent");;
	                int df = cidt - istep;
	                if ( df < 0 )
	                    df = 0;
					Bullet nblt = stylemanager.getIndentBullet(df);
					if (btxt.length()<=0 || nblt.style.metrics.width >= LISTINDENTSIZE){
	                    nblt.text = btxt;
	                    textview.setLineBullet(i, 1, null);
						if (df>0 || btxt.length()>0){
							textview.setLineBullet(i, 1, nblt);
						}
					}
				}
				int px = Math.max(textview.getOffsetAtLine(sl)-1, 0);
				int py = el+1 < textview.getLineCount() ? textview.getOffsetAtLine(el+1) : textview.getCharCount();
				textview.redrawRange(px, py-px, false);
				textview.setSelection(p);
			}
		});

		// The toolbar icons were created in this constructor, so they are disposed together with
		// the toolbar.
		tb.addListener(SWT.Dispose, new Listener(){
			public void handleEvent(Event e){
				for (ToolItem item : ((ToolBar)e.widget).getItems()){
					Image img = item.getImage();
					if (img!=null) img.dispose();
				}
			}
		});

		Composite bodyComp = new Composite(this,SWT.NONE);
		bodyComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		bodyComp.setLayout(gl);

		textview = new StyledText(bodyComp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		textview.setLayoutData(new GridData(GridData.FILL_BOTH));
		textview.setLineSpacing(5);
		eobjects = new ArrayList<EmbeddedObject>();
		stylemanager = new StyleManager(textview);

		infolabel = new Label(bodyComp, SWT.NONE);
		infolabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		updateCaretInfo();
		setPropertyChangeListener();
		stylemanager.LoadPrefNormalStyle();

		// Runs before every text change. An object whose offset lies inside the replaced range
		// [start, start+replaced) is removed, and the loop index and count are stepped back.
		// Objects at or after start move by the net length change. Example: replacing 2 characters
		// at offset 10 with 5 removes an object at 11 and moves one at 12 to 15. With a pure
		// insertion at an object's own offset, the object moves.
		textview.addVerifyListener(new VerifyListener(){
			public void verifyText(VerifyEvent e){
				int start = e.start;
				int replaceCharCount = e.end - e.start;
				int newCharCount = e.text.length();
				int cnt = eobjects.size();
				for (int i=0; i<cnt; i++){
					EmbeddedObject ei = eobjects.get(i);
					int offset = ei.getOffset();
					if (start <= offset && offset < start + replaceCharCount){
						ei.remove();
						eobjects.remove(ei);
						ei.setOffset(offset - start);
						cnt--;
						i--;
						continue;
					}
					if (offset >= start){
						offset += newCharCount - replaceCharCount;
						ei.setOffset(offset);
					}
				}
			}
		});

		textview.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				updateCaretInfo();
			}
		});
		textview.addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent e){
				updateCaretInfo();
			}
		});
		// After each change, restyles the caret's line through StyleManager.
		textview.addExtendedModifyListener(new ExtendedModifyListener(){
			public void modifyText(ExtendedModifyEvent e){
				updateCaretInfo();

				int lpos = textview.getLineAtOffset(textview.getCaretOffset());
				stylemanager.updateStyle(lpos);
			}
		});
		// Called for each style range that has glyph metrics. Draws the object whose offset equals
		// the range start, with its top at the line ascent minus the glyph ascent, so its bottom
		// sits on the baseline. A sized object is scaled into a temporary image on every paint and
		// disposed straight after. Only the first matching object is drawn.
		textview.addPaintObjectListener(new PaintObjectListener(){
			public void paintObject(PaintObjectEvent event){
				GC gc = event.gc;
				StyleRange style = event.style;
				int start = style.start;
				for (int i = 0; i < eobjects.size(); i++){
					EmbeddedObject ei = eobjects.get(i);
					int offset = ei.getOffset();
					if (start != offset) continue;
					int x = event.x;
					int y = event.y + event.ascent - style.metrics.ascent;
					Image img = ei.getImage();
					Point sz = ei.getSize();
					if (sz != null) {
						img = new Image(textview.getDisplay(), img.getImageData().scaledTo(sz.x, sz.y));
						gc.drawImage(img, x, y);
						img.dispose();
					}
					else {
						gc.drawImage(img, x, y);
					}
					break;
				}
			}
		});
		
		// Accepts DataDomTransfer data and dropped files; StyledTextEditorDropListener handles
		// them.
		DropTarget target = new DropTarget(textview, DND.DROP_DEFAULT | DND.DROP_COPY);
		DataDomTransfer transfer = DataDomTransfer.getInstance();
		Transfer[] types = new Transfer[] { transfer, FileTransfer.getInstance()};
		target.setTransfer(types);
		target.addDropListener(new StyledTextEditorDropListener(this));
		
		hookContextMenu();
		
	}

	private EmbeddedObject createEmbeddedObject(String file, int offset){
		EmbeddedObject e = new EmbeddedObject(file);
		e.setOffset(offset);
		return e;
	}
	private EmbeddedObject createEmbeddedObject(Document doc, int offset){
		EmbeddedObject e = new EmbeddedObject(doc);
		e.setOffset(offset);
		return e;
	}

	/**
	 * The placeholder is inserted before the object joins eobjects, so the verify listener does
	 * not shift the new object's own offset. The character's foreground matches the background,
	 * and glyph metrics (ascent = height, descent 0) reserve the image box. Example: 600x400
	 * becomes ratio 0.4, size 240x160. Narrower images keep a null size and use their own bounds.
	 */
	private void addEmbeddedObject(EmbeddedObject em){
		Image img = em.getImage();
		textview.replaceTextRange(em.getOffset(), 0, IMAGECHAR);
		StyleRange style = new StyleRange();
		style.start = em.getOffset();
		style.length = 1;
		style.foreground = textview.getBackground();
		Rectangle rect = img.getBounds();
		if (rect.width > DEFAULTIMAGEWIDTH) {
			double ratio = (double)DEFAULTIMAGEWIDTH / (double)rect.width;
			rect.width = (int)(rect.width * ratio);
			rect.height = (int)(rect.height * ratio);
			em.setSize(new Point(rect.width, rect.height));
		}
		style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
		textview.setStyleRange(style);
		eobjects.add(em);
	}

	/**
	 * The object is placed at the caret offset; addEmbeddedObject(Document) does the same.
	 */
	public void addEmbeddedFile(String file){
		addEmbeddedObject(createEmbeddedObject(file, textview.getCaretOffset()));
	}

	public void addEmbeddedObject(Document doc){
		addEmbeddedObject(createEmbeddedObject(doc, textview.getCaretOffset()));
	}

	/**
	 * Clears text, styles and objects first; HTMLReader then fills textview and eobjects, and the
	 * whole text is restyled.
	 */
	public void setDocument(Document doc){
		reset();
		HTMLReader htconv = new HTMLReader(textview, eobjects);
		htconv.importFromDocument(doc);
		stylemanager.updateStyle();
	}

	/**
	 * HTMLWriter builds a new Document from the current text, styles and objects.
	 */
	public Document getDocument(){
		HTMLWriter htwriter = new HTMLWriter(textview, eobjects);
		return htwriter.exportToDocument(null, null);
	}

	public void reset(){
		// reset
		int cnt = textview.getCharCount();
		// dropped first, so the verify listener does not remove their stored files
		eobjects.clear();
		// Styles are reset before the text is removed, and the default font and colors come from
		// StyleManager afterwards.
		if (cnt>0){
			textview.replaceStyleRanges(0, cnt, new StyleRange[]{ new StyleRange()});
			textview.replaceTextRange(0, cnt, "");
		}
		textview.setFont(stylemanager.getDefaultFont());
		textview.setForeground(stylemanager.getDefaultForeground());
		textview.setBackground(stylemanager.getDefaultBackground());
	}

	/**
	 * Returns the live list, so changes made by callers affect the editor.
	 */
	public ArrayList<EmbeddedObject> getEmbeddedObject(){
		return eobjects;
	}

	/**
	 * A path ending in "htm" or "html" (matched case-sensitively) is split into directory and file
	 * name. Any other path is used as the directory, and the file is named metadata.html. Example:
	 * "/a/b/note.html" writes note.html into "/a/b/"; "/a/b/out" writes "/a/b/out/metadata.html".
	 */
	public void exportToHtml(String path, ArrayList<DataHeaderValue> bheads, String cssstr){
		if (path==null) return;

		String ext = FilenameUtils.getExtension(path);

		String filename = "metadata.html";
		if (ext.equals("htm") || ext.equals("html")){
			filename = FilenameUtils.getName(path);
			path = FilenameUtils.getFullPath(path);
		}
		HTMLWriter htwriter = new HTMLWriter(textview, eobjects);
		htwriter.exportToFile(path, filename, cssstr, bheads);
	}

	/**
	 * Cancelling the directory dialog ends the export; otherwise subdir is appended before
	 * delegating.
	 */
	public void exportToHtml(ArrayList<DataHeaderValue> bheads, String cssstr, String subdir){
		DirectoryDialog dd = new DirectoryDialog(textview.getShell(), SWT.SAVE);
		dd.setMessage(LabNotePlugin.getString("ConciergeEditor.22"));
		String path = dd.open();
		if (path==null) return;
		path += File.separator + subdir;
		exportToHtml(path, bheads, cssstr);
	}

	/**
	 * Acts only on the first object whose Document ID matches. It leaves the list before its
	 * character is deleted, so the verify listener only shifts the later objects. remove is then
	 * called here directly.
	 */
	public void removeEmbeddedObjectByDocument(Document doc){
		for (int i=0; i<eobjects.size(); i++){
			EmbeddedObject eo = eobjects.get(i);
			if (DomImpl.equalsByID(eo.getDocument(), doc)){
				eobjects.remove(i);
				textview.replaceTextRange(eo.getOffset(), 1, "");
				eo.remove();
				break;
			}
		}
	}

	/**
	 * Replaces the Document of the first object with a matching ID; nothing is redrawn.
	 */
	public void updateEmbeddedObjectByDocument(Document doc){
		for (int i=0; i<eobjects.size(); i++){
			EmbeddedObject eo = eobjects.get(i);
			if (DomImpl.equalsByID(eo.getDocument(), doc)){
				eo.setDocument(doc);
				break;
			}
		}
	}

	/**
	 * Holds one listener; setting another replaces it.
	 */
	public void setModifyListener(ModifyListener listener){
		modlistener = listener;
	}
	/**
	 * Clears whatever listener is set, whatever argument is passed.
	 */
	public void removeModifyListener(ModifyListener listener){
		modlistener = null;
	}

	/**
	 * Hides the memo graph view opened from this editor if it is still open.
	 */
	public void close(){
		if (memoview != null && !memoview.isDisposed()){
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(memoview);
		}
	}
	
	/**
	 * Releases the colors this editor created before disposing the widget tree.
	 */
	@Override
	public void dispose(){
		linkcolor.dispose();
		for (Color c : pickcolors) c.dispose();
		super.dispose();
	}
}
