/*
 * Implements a rich-text comment editor on an SWT StyledText, with a label and toolbar above it
 * whose buttons style the selection by rebuilding its style ranges through setNewStyleAtRange and
 * applyStyle. Images and documents are embedded as one object-replacement character whose style
 * range carries GlyphMetrics sized to the picture. The EmbeddedObject list lives in the
 * StyledText's data, and a paint-object listener draws each image at its offset. A verify listener
 * keeps those offsets in step with edits and stashes objects caught in a removed range in
 * emclipboard; the extended-modify listener re-attaches them when their marker reappears in
 * inserted text. Heading and indent settings are read from ConciergeEditorPreference in the
 * constructor and written back after the format dialog, and HTMLConverter handles loading, saving
 * and HTML export.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.PluginKeeper;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Document;

public class ConciergeEditor extends Composite {
	/**
	 * Widest an embedded image is shown; addEmbeddedObject scales wider images down keeping the
	 * aspect ratio, so 480x300 becomes 240x150.
	 */
	private final static int DEFAULTIMAGEWIDTH = 240;
	/**
	 * When false, the verify listener skips indent-marker protection for one edit and then sets
	 * the flag back to true; the indent button clears it just before inserting or removing
	 * INDENTCHAR itself.
	 */
	boolean              verifyindent = true;
	private Color                linkcolor = new Color(null, 0, 0, 255);
	/**
	 * Caches fonts keyed by FontData.toString(), so applyStyle and setHeading reuse one Font per
	 * distinct description instead of building a new one on each call.
	 */
	FontRegistry                 fregistry = new FontRegistry();
	/**
	 * Object replacement character put in the text once for each embedded object; its
	 * one-character style range carries that object's GlyphMetrics.
	 */
	public final static String   IMAGECHAR = "\uFFFC";
	/**
	 * Text inserted at the start of an indented line; the verify listener stops edits that would
	 * break these two characters apart.
	 */
	public final static String INDENTCHAR = "・ ";
	/**
	 * Three heading formats, index 0 to 2 for Heading 1 to 3, filled from preferences in the
	 * constructor and handed to FormatDialog.
	 */
	FormatParameter[]            fontparams;
	/**
	 * Indent passed to setLineIndent for lines the indent button marks; it defaults to 4 when no
	 * preference is stored.
	 */
	IndentParameter      indparam;
	StyledText                   textview;
	ConciergeEditorPreference preference;
	private Font                 defaultFont;
	private Color                defaultBackground;
	private Color                defaultForeground;
	
	/**
	 * Embedded objects removed by an edit, each holding its offset relative to the start of the
	 * removed range, kept until the same character shows up in inserted text or reset clears them.
	 */
	private ArrayList            emclipboard = new ArrayList();
	
	/**
	 * Hit-tests point l in widget coordinates against each object's drawn box: from the offset's x
	 * for the object's width, and from the baseline minus its height down to the baseline. An
	 * object at location (10,20) with baseline 30 and size 40x25 matches x in [10,50) and y in
	 * [25,50]. Returns the first match, or null.
	 */
	private EmbeddedObject getEmbeddedObjectAtLocation(Point l) {
		ArrayList al = (ArrayList)textview.getData();
		for (int i=0; i<al.size();i++) {
			EmbeddedObject o = (EmbeddedObject)al.get(i);
			// A scaled object has a size; otherwise the image's own bounds give the box.
			Point sz = o.getSize();
			if (sz == null) {
				Rectangle r = o.getObjectImage().getBounds();
				sz = new Point(r.width, r.height);
			}
			int bl = textview.getBaseline(o.getOffset());
			Point p = textview.getLocationAtOffset(o.getOffset());
			if (p.x <= l.x && l.x < p.x + sz.x &&
				p.y + bl - sz.y <= l.y && l.y <= p.y + bl) {
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Reports whether any styled char in range already has the attribute for update, which lets
	 * the toolbar buttons toggle. Unstyled chars never count, and for FOREGROUND, BACKGROUND and RIZE the first styled
	 * char ends the check with false.
	 */
	boolean isApplyed(Point range, StyleRange style, int update) {
		// Scans each offset in [range.x, range.y) through the widget's style lookup; an empty
		// range skips the loop and yields false.
		for (int i=range.x; i<range.y; i++) {
			StyleRange sr = textview.getStyleRangeAtOffset(i);
			if (sr != null) {
				switch (update) {
				case StyleConstant.FOREGROUND:
				case StyleConstant.BACKGROUND:
				case StyleConstant.RIZE:
					return false;
				case StyleConstant.STYLE:
					if (sr.font == null) {
						// A range without a font is judged by its fontStyle bits; one with a font
						// is judged by the style of its first FontData.
						if (((sr.fontStyle & style.fontStyle) != 0) == true) {
							return true;
						}
					} else {
						if (((sr.font.getFontData()[0].getStyle() & style.fontStyle) != 0) == true) {
							return true;
						}
					}
					break;
				case StyleConstant.FONT:
					if (sr.font != null && sr.font.equals(style.font)) {
						return true;
					}
					// fall through to the strikeout check
				case StyleConstant.STRIKEOUT:
					if (sr.strikeout) {
						return true;
					}
					break;
				case StyleConstant.UNDERLINE:
					if (sr.underline) {
						return true;
					}
					break;
				}
			}
		}
		// Nothing matched, so the caller's toggle will switch the attribute on.
		return false;
	}
	
	/**
	 * Copies into newsr only the fields whose bit is set in update and leaves the rest as they
	 * were, so one call can change, for example, underline without touching colours or font.
	 */
	private void applyStyle(StyleRange newsr, StyleRange style, int update) {
		// update bits: 1 foreground, 2 background, 4 font style, 8 font,
		// 0x10 rise, 0x20 underline, 0x40 strikeout, 0x80 metrics
		if ((update & StyleConstant.BACKGROUND) != 0) {
			newsr.background = style.background;
		}
		if ((update & StyleConstant.FOREGROUND) != 0) {
			newsr.foreground = style.foreground;
		}
		if ((update & StyleConstant.FONT) != 0) {
			newsr.font = style.font;
		}
		if ((update & StyleConstant.RIZE) != 0) {
			newsr.rise = style.rise;
		}
		if ((update & StyleConstant.UNDERLINE) != 0) {
			newsr.underline = style.underline;
		}
		if ((update & StyleConstant.STRIKEOUT) != 0) {
			newsr.strikeout = style.strikeout;
		}
		if ((update & StyleConstant.METRICS) != 0) {
			newsr.metrics = style.metrics;
		}
		// style.fontStyle is either one bit (BOLD or ITALIC) to add or its complement to clear;
		// any other value leaves the style alone. With newsr.fontStyle BOLD|ITALIC and ~BOLD, the
		// result is ITALIC.
		if ((update & StyleConstant.STYLE) != 0) {
			if (newsr.font == null) {
				switch (style.fontStyle) {
				case ~SWT.ITALIC:
				case ~SWT.BOLD:
					newsr.fontStyle &= style.fontStyle;
					break;
				case SWT.ITALIC:
				case SWT.BOLD:
					if (newsr.fontStyle == SWT.NORMAL) {
						newsr.fontStyle = style.fontStyle;
					} else {
						newsr.fontStyle |= style.fontStyle;
					}
					break;
				default:
					break;
				}
			} else {
				FontData fd = newsr.font.getFontData()[0];
				int fdstyle = fd.getStyle();
				switch (style.fontStyle) {
				case ~SWT.ITALIC:
				case ~SWT.BOLD:
					fdstyle &= style.fontStyle;
					break;
				case SWT.ITALIC:
				case SWT.BOLD:
					if (fdstyle == SWT.NORMAL) {
						fdstyle = style.fontStyle;
					} else {
						fdstyle |= style.fontStyle;
					}
					break;
				default:
					break;
				}
				fd.setStyle(fdstyle);
				// The font is registered once under its description string and always read back
				// from fregistry, so equal styles share one Font object.
				if (fregistry.hasValueFor(fd.toString())) {
					newsr.font = fregistry.get(fd.toString());
				} else {
					fregistry.put(fd.toString(), new FontData[] {fd});
					newsr.font = fregistry.get(fd.toString());
				}
			}
		}
	}
	
	/**
	 * Linear search in a snapshot array for the range that covers offset; returns null in a gap
	 * between ranges.
	 */
	private StyleRange getStyleRangeAtOffset(StyleRange[] srs, int offset) {
		for (int i=0; i<srs.length; i++) {
			if (srs[i].start <= offset && offset < srs[i].start + srs[i].length) {
				return srs[i];
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the styles of [range.x, range.y): runs of unstyled characters become fresh NORMAL
	 * ranges, each existing range met is cloned, and every piece gets the update applied. For
	 * range (0,10) with one existing range at 3 of length 4, the output is (0,3) new, (3,4) cloned
	 * and (7,3) new.
	 */
	final void setNewStyleAtRange(Point range, StyleRange style, int update) {
		int start, length;
		
		start = range.x;
		length = 0;
		// The snapshot is taken before any change so the lookups below see the original layout.
		StyleRange[] srs = textview.getStyleRanges(range.x, range.y - range.x, true);
		ArrayList newsrs = new ArrayList();
		for (int i=range.x; i<range.y; i++) {
			StyleRange sr = getStyleRangeAtOffset(srs, i);
			if (sr != null) {
				// An unstyled run has just ended at this styled range, so it is closed into its
				// own range first.
				if (length > 0) {
					StyleRange nsr = new StyleRange(start, length, null, null, SWT.NORMAL);
					applyStyle(nsr, style, update);
					newsrs.add(nsr);
					start += length;
				}
				// One character is read to tell whether this range belongs to an embedded-object
				// marker.
				String s = textview.getText(i, i);
				length = sr.start + sr.length - start;
				if (s.compareTo(IMAGECHAR) == 0) {
					// embedded objects keep their own style
					textview.setStyleRange((StyleRange)sr.clone());
				}else {
					StyleRange nsr = (StyleRange)sr.clone();
					nsr.start = start;
					nsr.length = length;
					applyStyle(nsr, style, update);
					newsrs.add(nsr);
				}
				// Jumps past the consumed range; the loop's increment then lands on the first
				// offset after it.
				start = i + length;
				i = start - 1;
				length = 0;
			} else {
				length++;
			}
		}
		if (length > 0) {
			StyleRange nsr = new StyleRange(start, length, null, null, SWT.NORMAL);
			applyStyle(nsr, style, update);
			newsrs.add(nsr);
		}
		StyleRange[] srsarr = new StyleRange[newsrs.size()];
		for (int i=0; i<srsarr.length; i++) {
			srsarr[i] = (StyleRange)newsrs.get(i);
		}
		// clear the range before setting the rebuilt styles
		textview.replaceStyleRanges(range.x, range.y - range.x, new StyleRange[] {new StyleRange()});
		// The rebuilt ranges, in text order, are written over the range that was just cleared.
		textview.replaceStyleRanges(range.x, range.y - range.x, srsarr);
	}
	
	/**
	 * Wraps a file in an EmbeddedFile at offset; marker true inserts IMAGECHAR there first.
	 */
	public void addEmbeddedObject(String file, int offset, boolean marker) {
		addEmbeddedObject(createEmbededObject(file, offset), marker);
	}
	
	/**
	 * Embeds the file at the caret and always inserts the marker character.
	 */
	public void addEmbeddedObject(String file) {
		addEmbeddedObject(file, textview.getCaretOffset(), true);
	}
	
	/**
	 * Embeds a document at the caret; createEmbeddedObject picks the object type from the
	 * document's default type.
	 */
	public void addEmbeddedObject(Document doc) {
		addEmbeddedObject(createEmbeddedObject(doc, textview.getCaretOffset()), true);
	}
	/**
	 * Opens a pop-up menu on mouse down for any button except a plain left click (left needs
	 * Ctrl). It offers cut, copy and paste, plus metadata editing and resizing when the click hits
	 * an editable or resizable embedded object. The mouse-move listener switches cursor and
	 * tooltip over objects.
	 */
	private void hookContextMenu() {
		
		this.textview.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				switch (event.button) {
				case 1: // left button
					if ((event.stateMask & SWT.CTRL) == 0) {
						return;
					}
					break;
				case 2: // middle button
					break;
				case 3: // right button
					break;
				}
				Menu menu = new Menu(textview.getShell(), SWT.POP_UP);
				MenuItem item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Cut");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						textview.cut();
					}
				});
				item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Copy");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						textview.copy();
					}
				});
				item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Paste");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						textview.paste();
					}
				});	

				// The object under the click is found once here so the item listeners below act on
				// it.
				final EmbeddedObject o = getEmbeddedObjectAtLocation(new Point(event.x, event.y));
				if (o != null && o.editable() == true) {
					item = new MenuItem(menu, SWT.SEPARATOR);
					item = new MenuItem(menu, SWT.POP_UP);
					item.setText("Edit Metadata");
					item.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							// Finds the type document named after the object's default type, takes
							// the plugin id from the first result, and needs that plugin to be an
							// IConciergeDialog; any missing step returns silently.
							String typename = DataDomImpl.getDefaultType(o.getDocument());
							Request req = new Request(Request.CMD_XPATHQUERY, "/type[@name='" + typename + "']","type");
							ArrayList list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
							if (list == null || list.size() == 0) return;
							Document tdoc = (Document)list.get(0);
							String pluginid = TypeDomImpl.getPluginID(tdoc);
							if (pluginid == null || pluginid.length() <= 0) return;
							Object pl = PluginKeeper.getPlugin(pluginid);
							IConciergeDialog plugin = (pl instanceof IConciergeDialog) ? (IConciergeDialog) pl : null;
							if (plugin == null) return;
							ConciergeDialog dlg = plugin.getDialog(textview.getShell(), SWT.NONE);
							dlg.setDocument(o.getDocument(), FootprintPlugin.getDefault().getBundle().getSymbolicName());
							dlg.open();
							// After the dialog closes the object is refreshed and its marker's
							// GlyphMetrics reset to the new size, so the line layout follows a
							// changed image.
							o.refresh();
							Point p = o.getSize();
							if (p == null) {
								Rectangle rect = o.getObjectImage().getBounds();
								p = new Point(rect.width, rect.height);
							}
							// The widget's style at the marker is reused, narrowed to that one
							// character.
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
				if (o != null && o.resizable() == true) {
					item = new MenuItem(menu, SWT.POP_UP);
					item.setText("Resize image");
					item.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							Point sz = o.getSize();
							if (sz == null) {
								Rectangle rect = o.getObjectImage().getBounds();
								sz = new Point(rect.width, rect.height);
							}
							SizeDialog szdlg = new SizeDialog(textview.getShell(), SWT.NULL, textview, o);
							szdlg.open();
						}
					});
				}
				// The click point is offset by a display position worked out from the widget's
				// location before the menu is placed.
				Point tp = textview.getLocation();
				Point dp = textview.toDisplay(tp.x, tp.y);
				menu.setLocation(event.x + dp.x, event.y + dp.y);
				menu.setVisible(true);
				Display display = textview.getDisplay();
				// Nested event loop keeps this listener running until the menu is hidden; the menu
				// is then disposed, as a new one is built on every click.
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
				menu.dispose();
			}
		});
		this.textview.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// Over an object the cursor becomes an arrow and the tooltip shows "ID:" with its
				// id plus the document's text on a new line when there is any; elsewhere an I-beam
				// and an empty tooltip.
				EmbeddedObject o = getEmbeddedObjectAtLocation(new Point(e.x, e.y));
				if (o != null) {
					textview.setCursor(textview.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
					Document doc = o.getDocument();
					String str = "ID:" + String.valueOf(DomImpl.getID(doc));
					String txt = DomImpl.getAllText(doc);
					if (txt.length() != 0) {
						str += "\n" + txt;
					}
					textview.setToolTipText(str);
				}else {
					textview.setCursor(textview.getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
					textview.setToolTipText("");
				}
			}
		});
	}
	/**
	 * Lays out a two-column grid: the label and toolbar on the first row, and a bordered composite
	 * spanning both columns that holds the StyledText. It then hooks the edit and paint listeners,
	 * loads preferences, and sets up drag and drop and the context menu.
	 */
	public ConciergeEditor(Composite parent) {
		super(parent, SWT.NONE);
		this.preference = new ConciergeEditorPreference();
		GridLayout gl = new GridLayout(2, true);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		gl.horizontalSpacing = 1;
		gl.verticalSpacing = 1;
		setLayout(gl);
		GraphicUtil.setBackground(this, SWT.COLOR_WHITE);
		Label label = new Label(this, SWT.NONE);
		label.setText("Comment");
		label.setLayoutData(new GridData(SWT.NONE));
		GraphicUtil.setBackground(label, SWT.COLOR_WHITE);
		ToolBar tb = new ToolBar(this, SWT.RIGHT);
		tb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(tb, SWT.COLOR_WHITE);

		ToolItem ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/bold.bmp").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Point p = textview.getSelection();
				if (p.x == p.y) {
					return;
				}
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.BOLD);
				// Toggles bold: ~BOLD clears it when any styled character in the selection is
				// already bold, otherwise BOLD sets it. An empty selection does nothing.
				newstyle.fontStyle = isApplyed(p, newstyle, StyleConstant.STYLE)?~SWT.BOLD:SWT.BOLD;
				setNewStyleAtRange(p, newstyle, StyleConstant.STYLE);
			}
		});
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/italic.bmp").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Point p = textview.getSelection();
				if (p.x == p.y) {
					return;
				}
				StyleRange newstyle = new StyleRange(0, 0, null, null, SWT.ITALIC);
				newstyle.fontStyle = isApplyed(p, newstyle, StyleConstant.STYLE)?~SWT.ITALIC:SWT.ITALIC;
				setNewStyleAtRange(p, newstyle, StyleConstant.STYLE);
			}
		});
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/underline.bmp").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Point p = textview.getSelection();
				if (p.x == p.y) {
					return;
				}
				StyleRange newstyle = new StyleRange(0, 0, null, null, -1);
				newstyle.underline = true;
				// Underline turns off when any styled character in the selection is already
				// underlined, and on otherwise.
				newstyle.underline = !isApplyed(p, newstyle, StyleConstant.UNDERLINE);
				setNewStyleAtRange(p, newstyle, StyleConstant.UNDERLINE);
			}
		});
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/strikeout.bmp").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Point p = textview.getSelection();
				if (p.x == p.y) {
					return;
				}
				StyleRange newstyle = new StyleRange(0, 0, null, null, -1);
				newstyle.strikeout = true;
				// Strikeout toggles the same way as underline.
				newstyle.strikeout = !isApplyed(p, newstyle, StyleConstant.STRIKEOUT);
				setNewStyleAtRange(p, newstyle, StyleConstant.STRIKEOUT);
			}
		});
		ti = new ToolItem(tb, SWT.SEPARATOR);
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/indent.gif").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
			 	// Works line by line over the lines the selection touches. An unindented line gets
			 	// INDENTCHAR at its start and indparam.indent, and the caret moves on by the
			 	// marker's two characters. An indented line loses its marker, if present, and its
			 	// indent goes to 0.
			 	Point p = textview.getSelection();
			 	int sl = textview.getLineAtOffset(p.x);
			 	int el = textview.getLineAtOffset(p.y);
			 	for (int i=sl; i<=el; i++) {
				 	int indent = textview.getLineIndent(i);
					if (indent == 0) {
						int top = textview.getOffsetAtLine(i);
						verifyindent = false;
						textview.replaceTextRange(top, 0, INDENTCHAR);
						textview.setLineIndent(i, 1, indparam.indent);
						textview.setCaretOffset(textview.getCaretOffset() + INDENTCHAR.length());
					}else {
						int top = textview.getOffsetAtLine(i);
						// The bounds check keeps the read inside the text when the line is shorter
						// than the marker.
						if (top + INDENTCHAR.length() <= textview.getCharCount()
							&& textview.getTextRange(top, INDENTCHAR.length()).compareTo(INDENTCHAR) == 0) {
							verifyindent = false;
							textview.replaceTextRange(top, INDENTCHAR.length(), "");
						}
						textview.setLineIndent(i, 1, 0);
					}
				}
			}
		});
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/heading.gif").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			// Applies a heading's font and underline to the whole of every line the selection
			// touches. An empty fontname gives a null font, so the lines fall back to the widget's
			// default font.
			void setHeading(final String fontname, final int fontsize, final int style, final boolean ul) {
				Point p = textview.getSelection();
				int sl = textview.getLineAtOffset(p.x);
				int el = textview.getLineAtOffset(p.y);
				StyleRange newstyle = new StyleRange();
				newstyle.font = (fontname.length() == 0)?null:new org.eclipse.swt.graphics.Font(textview.getDisplay(), fontname, fontsize, style);
				newstyle.underline = ul;
				if (newstyle.font != null) {
					FontData fd = newstyle.font.getFontData()[0];
					// The fresh font is disposed and the registered one is used, registering it
					// first when no equal font is registered.
					if (fregistry.hasValueFor(fd.toString())) {
						newstyle.font.dispose();
						newstyle.font = fregistry.get(fd.toString());
					}else {
						fregistry.put(fd.toString(), newstyle.font.getFontData());
						newstyle.font.dispose();
						newstyle.font = fregistry.get(fd.toString());
					}
				}
			 	for (int i=sl; i<=el; i++) {
					Point pt = new Point(0, 0);
				 	pt.x = textview.getOffsetAtLine(i);
				 	// End is one past the offset LineUtils reports as the line's last, so the
				 	// range is end-exclusive like the others.
				 	pt.y = LineUtils.getLastOffsetAtLine(textview, i) + 1;
				 	// font and underline
				 	setNewStyleAtRange(pt, newstyle, StyleConstant.FONT | StyleConstant.UNDERLINE);
				}
			}

			public void widgetSelected(SelectionEvent e) {
				Menu menu = new Menu(textview.getShell(), SWT.POP_UP);
				MenuItem item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Heading 1");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						// Heading 1 to 3 use fontparams 0 to 2; Normal passes an empty name,
						// clearing the font and the underline.
						setHeading(fontparams[0].name, fontparams[0].size, fontparams[0].style, fontparams[0].underline);
					}
				});
				item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Heading 2");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						setHeading(fontparams[1].name, fontparams[1].size, fontparams[1].style, fontparams[1].underline);
					}
				});
				item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Heading 3");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						setHeading(fontparams[2].name, fontparams[2].size, fontparams[2].style, fontparams[2].underline);
					}
				});
				item = new MenuItem(menu, SWT.POP_UP);
				item.setText("Normal");
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						setHeading("", 0, 0, false);
					}
				});
				// The heading menu opens at the mouse cursor's current screen position.
				ToolItem ti = (ToolItem)e.widget;
				Point p = ti.getDisplay().getCursorLocation();
				menu.setLocation(p.x, p.y);
				menu.setVisible(true);
				Display display = textview.getDisplay();
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
				menu.dispose();
			}
		});
		ti = new ToolItem(tb, SWT.SEPARATOR);
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setText("fg");
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Point p = textview.getSelection();
				if (p.x == p.y) {
					return;
				}
				ColorDialog cd = new ColorDialog(textview.getShell());
				// Cancelling the colour dialog returns null and leaves the text unchanged.
				RGB rgb = cd.open();
				if (rgb == null) {
					return;
				}
				StyleRange newstyle = new StyleRange(0, 0, null, null, -1);
				newstyle.foreground = new Color(null, rgb.red, rgb.green, rgb.blue);
				setNewStyleAtRange(p, newstyle, StyleConstant.FOREGROUND);
			}
		});
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setText("bg");
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Point p = textview.getSelection();
				if (p.x == p.y) {
					return;
				}
				ColorDialog cd = new ColorDialog(textview.getShell());
				RGB rgb = cd.open();
				if (rgb == null) {
					return;
				}
				StyleRange newstyle = new StyleRange(0, 0, null, null, -1);
				newstyle.background = new Color(null, rgb.red, rgb.green, rgb.blue);
				setNewStyleAtRange(p, newstyle, StyleConstant.BACKGROUND);
			}
		});
		ti = new ToolItem(tb, SWT.SEPARATOR);
		ti = new ToolItem(tb, SWT.PUSH | SWT.BORDER);
		ti.setImage(FootprintPlugin.getImageDescriptor("icons/configure.gif").createImage());
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// After the dialog closes, values are read back from the same fontparams and
				// indparam objects and saved under the keys the constructor reads, such as
				// fontname0 and indent.
				FormatDialog fd = new FormatDialog(textview.getShell(), SWT.NULL, fontparams, indparam);
				fd.open();
				String key="";
				for (int i=0; i<3; i++) {
					key = "fontname" + i;
					preference.setValue(key, fontparams[i].name);
					key = "fontsize" + i;
					preference.setValue(key, String.valueOf(fontparams[i].size));
					key = "fontstyle" + i;
					preference.setValue(key, String.valueOf(fontparams[i].style));
					key = "underline" + i;
					preference.setValue(key, String.valueOf(fontparams[i].underline));
				}
				preference.setValue("indent", String.valueOf(indparam.indent));
			}
		});
		Composite vcmp = new Composite(this, SWT.BORDER);
		GridData vcgd = new GridData(GridData.FILL_BOTH);
		vcgd.horizontalSpan = 2;
		vcmp.setLayoutData(vcgd);
		GridLayout vcgl = new GridLayout(1, false);
		vcgl.marginWidth = 0;
		vcgl.marginHeight = 0;
		vcmp.setLayout(vcgl);
		textview = new StyledText(vcmp, SWT.V_SCROLL | SWT.H_SCROLL);
		textview.setLayoutData(new GridData(GridData.FILL_BOTH));
		// This list is the embedded-object store shared by the listeners, hit-testing and
		// getEmbeddedObject, so it must exist before any listener fires.
		textview.setData(new ArrayList());
		textview.setWordWrap(true);
		// Captured so reset can restore the widget's own font and colours.
		defaultFont = textview.getFont();
		defaultForeground = textview.getForeground();
		defaultBackground = textview.getBackground();

		this.textview.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode != SWT.COMMAND) {
					int keyCode = e.keyCode;
				}
			}
			public void keyReleased(KeyEvent e) {}
		});
		
		this.textview.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// start is where the edit begins, replaceCharCount how many characters it removes
				// and newCharCount how many it inserts.
				int start = e.start;
				int replaceCharCount = e.end - e.start;
				int newCharCount = e.text.length();
				if (verifyindent == true) {
					// For each line the edit touches: an edit covering both marker characters at
					// the line start drops that line's indent, while on an indented line an edit
					// whose span reaches either marker character is rejected. With the marker at
					// 10 and 11, deleting [10,12) clears the indent, but typing at 10 or 11 is
					// refused.
					int sl = textview.getLineAtOffset(e.start);
					int el = textview.getLineAtOffset(e.end);
				 	for (int i=sl; i<=el; i++) {
					 	int indent = textview.getLineIndent(i);
					 	int top = textview.getOffsetAtLine(i);
					 	int icharlast = top + INDENTCHAR.length() - 1;
					 	// the edit covers the whole indent marker: drop the indent
					 	if (LineUtils.isLineInRange(textview, e.start, e.end, i)
					 		&& e.start <= top && top < e.end
					 		&& e.start <= icharlast && icharlast < e.end) {
					 		textview.setLineIndent(i, 1, 0);
					 	// the edit touches only part of the indent marker: reject it
					 	} else if (indent > 0
					 		&& (e.start <= top && top <= e.end
					 			|| e.start <= icharlast && icharlast <= e.end)) {
				 			e.doit = false;
				 			return;
					 	}
					}
				} else {
					// Resets the flag so only a single edit bypasses the check.
					verifyindent = true;
				}
				// stash removed embedded objects and shift the ones after the edit
				ArrayList emimages = (ArrayList)textview.getData();
				int cnt = emimages.size();
				for (int i=0; i < cnt; i++) {
					EmbeddedObject ei = (EmbeddedObject)emimages.get(i);
					int offset = ei.getOffset();
					// Objects inside the removed span move to emclipboard with a relative offset:
					// deleting [5,9) with an object at 7 stores 2. cnt and i step back so the loop
					// does not skip the next element.
					if (start <= offset && offset < start + replaceCharCount) {
						emimages.remove(ei);
						ei.setOffset(offset - start);
						emclipboard.add(ei);
						cnt--;
						i--;
					} else if (offset >= start) {
						offset += (newCharCount - replaceCharCount);
						ei.setOffset(offset);
					}
				}
			}
		});
		this.textview.addExtendedModifyListener(new ExtendedModifyListener() {
			public void modifyText(ExtendedModifyEvent e) {
				// e.length is the inserted length, so pure deletions return. A stashed object is
				// re-added without a new marker when its relative offset falls inside the insert
				// and the character there is IMAGECHAR. An object cut from [5,9) at relative 2 and
				// pasted at 20 lands at 22; unmatched objects stay stashed.
				if (e.length == 0) return;
				for (int i=0; i<emclipboard.size(); i++) {
					EmbeddedObject ei = (EmbeddedObject)emclipboard.get(i);
					int offset = ei.getOffset();
					if (offset < e.length && textview.getTextRange(e.start + offset, 1).equals(IMAGECHAR) == true) {
						ei.setOffset(e.start + offset);
						addEmbeddedObject(ei, false);
						emclipboard.remove(ei);
						i--;
					}
				}
			}
		});
		// draw embedded object images
		this.textview.addPaintObjectListener(new PaintObjectListener() {
			// Finds the object whose offset equals the styled range's start and draws only the
			// first one found. y puts the image top at the line's ascent minus the glyph ascent,
			// so the image bottom sits on the baseline.
			public void paintObject(PaintObjectEvent event) {
				GC gc = event.gc;
				StyleRange style = event.style;
				int start = style.start;
				ArrayList emimages = (ArrayList)textview.getData();
				for (int i=0; i<emimages.size(); i ++) {
					EmbeddedObject ei = (EmbeddedObject)emimages.get(i);
					int offset = ei.getOffset();
					if (start != offset) {
						continue;
					}
					int x = event.x;
					int y = event.y + event.ascent - style.metrics.ascent;
					Image img = ei.getObjectImage();
					Point sz = ei.getSize();
					if (sz != null) {
						// A scaled copy is built for sized objects and disposed right after
						// drawing; unsized images are drawn as they are.
						img = new Image(textview.getDisplay(), img.getImageData().scaledTo(sz.x, sz.y));
						gc.drawImage(img, x, y);
						img.dispose();
					}else {
						gc.drawImage(img, x, y);
					}
					break;
				}
			}
		});
		// read editor parameter
		this.fontparams = new FormatParameter[3];
		String key = "";
		String val = "";
		// Defaults are Arial in sizes 16, 14 and 12 for indexes 0 to 2, normal style and no
		// underline. A stored non-numeric size or style makes Integer.parseInt throw.
		for (int i=0; i<3; i++) {
			key = "fontname" + i;
			val = preference.getValue(key);
			String fname = (val == null || val.length() == 0)?"Arial":val;
			key = "fontsize" + i;
			val = preference.getValue(key);
			int fsize = (val == null || val.length() == 0)?(16 - i * 2):Integer.parseInt(val);
			key = "fontstyle" + i;
			val = preference.getValue(key);
			int fstyle = (val == null || val.length() == 0)?SWT.NORMAL:Integer.parseInt(val);
			key = "underline" + i;
			val = preference.getValue(key);
			boolean funderline = (val == null || val.length() == 0)?false:Boolean.parseBoolean(val);
			this.fontparams[i] = new FormatParameter(fname, fsize, fstyle, funderline);
		}
		val = preference.getValue("indent");
		int indent = (val == null || val.length() == 0)?4:Integer.parseInt(val);
		this.indparam = new IndentParameter(indent);
		// Set up the DND
		DropTarget target = new DropTarget(textview, DND.DROP_DEFAULT | DND.DROP_COPY);
		DataDomTransfer transfer = DataDomTransfer.getInstance();
		Transfer[] types = new Transfer[] {transfer, FileTransfer.getInstance()};
		target.setTransfer(types);
		target.addDropListener(new ConciergeEditorDropListener(this));
		
		this.hookContextMenu();
	}
	/**
	 * A file path always becomes an EmbeddedFile.
	 */
	private EmbeddedObject createEmbededObject(String file, int offset) {
		EmbeddedObject e;
		e = new EmbeddedFile(file);
		e.setOffset(offset);
		return e;
	}
	private EmbeddedObject createEmbeddedObject(Document doc, int offset) {
		EmbeddedObject e;
		// Documents whose default type is "Misc" are embedded as files; all others as
		// EmbeddedDocument.
		if (DataDomImpl.getDefaultType(doc).equals("Misc")) {
			e = new EmbeddedFile(doc);
		} else {
			e = new EmbeddedDocument(doc);
		}
		e.setOffset(offset);
		return e;
	}
	/**
	 * Inserting the marker fires the verify listener before this object joins the list, so only
	 * objects already stored are shifted. With marker false the character must already be at the
	 * offset. setSize records the scaled size that painting and hit-testing use, while images
	 * within the width keep a null size. GlyphMetrics with the height as ascent and no descent
	 * reserve the image's space on the line.
	 */
	private void addEmbeddedObject(EmbeddedObject em, boolean marker) {
		Image img = em.getObjectImage();

		if (marker) {
			textview.replaceTextRange(em.getOffset(), 0, IMAGECHAR);
		}
		StyleRange style = new StyleRange();
		style.start = em.getOffset();
		style.length = 1;
		Rectangle rect = img.getBounds();
		if (rect.width > DEFAULTIMAGEWIDTH) {
			double ratio = (double)DEFAULTIMAGEWIDTH / (double)rect.width;
			rect.width = (int)(rect.width * ratio);
			rect.height = (int)(rect.height * ratio);
			em.setSize(new Point(rect.width, rect.height));
		}
		style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
		textview.setStyleRange(style);
		ArrayList emimages = (ArrayList)textview.getData();
		emimages.add(em);
	}
	public void setDocument(Document doc) {
		// Clears the editor first so the imported content starts on an empty widget.
		this.reset();
		HTMLConverter htconv = new HTMLConverter(textview);
		htconv.importFromDocument(doc);
	}
	public Document getDocument() {
		HTMLConverter htconv = new HTMLConverter(textview);
		return htconv.exportToDocument();
	}
	public StyledText getTextWidget() {
		return textview;
	}
	/**
	 * Deleting all the text goes through the verify listener, which moves the objects in the range
	 * from the data list to emclipboard; clearing emclipboard afterwards drops them.
	 */
	public void reset() {
		int cnt = textview.getCharCount();
		textview.replaceStyleRanges(0, cnt, new StyleRange[] {new StyleRange()});
		textview.replaceTextRange(0, cnt, "");
		emclipboard.clear();
		textview.setFont(defaultFont);
		textview.setForeground(defaultForeground);
		textview.setBackground(defaultBackground);
	}
	/**
	 * Returns the editor's own list, so changes made by the caller affect the editor.
	 */
	public ArrayList getEmbeddedObject() {
		return (ArrayList)textview.getData();
	}
	public void exportToHtml() {
		String[] ext = {"*.html", "*.htm"};
		FileDialog fd = new FileDialog(textview.getShell(), SWT.SAVE);
		fd.setFilterExtensions(ext);
		String path = fd.open();
		if (path == null) {
			return;
		}
		// ".html" is appended unless the extension is exactly html or htm: "notes" becomes
		// "notes.html" and "a.HTML" becomes "a.HTML.html".
		String ex = FilenameUtils.getExtension(path);
		if (ex.compareTo("html") != 0 && ex.compareTo("htm") != 0) {
			path += ".html";
		}
		HTMLConverter hexp = new HTMLConverter(textview);
		hexp.exportToFile(path);
	}
	/**
	 * Removes the first object whose document equals doc. Deleting its marker makes the verify
	 * listener move it into emclipboard, which is why it is also removed from there; the loop
	 * stops at that first match.
	 */
	public void removeEmbeddedObjectByDocument(Document doc) {
		ArrayList ems = (ArrayList)textview.getData();
		for (int i=0; i<ems.size(); i++) {
			EmbeddedObject eo = (EmbeddedObject)ems.get(i);
			if (eo.getDocument().equals(doc)) {
				textview.replaceTextRange(eo.getOffset(), 1, "");
				ems.remove(eo);
				emclipboard.remove(eo);
				break;
			}
		}
	}
	/**
	 * Disposes the link colour before the superclass finalizer runs.
	 */
	protected void finalize() throws Throwable {
		this.linkcolor.dispose();
		super.finalize();
	}
}
