/*
 * A collapsible titled panel with a twistie toggle, a title label, an optional text client at the
 * right of the title row, an optional separator, and a client control shown only while expanded.
 * The inner layout places these children and computes preferred, minimum and maximum sizes from
 * them. Clicking the toggle or calling setExpanded hides or shows the client, then lays out the
 * parent chain up to the nearest ScrolledForm. Once setEditable is called, double-clicking the
 * label either picks a new icon of at most 16x16 or swaps the hyperlink for a text field; Enter or
 * focus loss swaps it back. The callback may veto either change, and accepted changes set the
 * modified flag.
 */
package jp.quadevex.concierge.widget;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ILayoutExtension;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.ToggleHyperlink;
import org.eclipse.ui.forms.widgets.Twistie;
import org.eclipse.ui.internal.forms.widgets.FormUtil;

public class CCGComposite extends Composite {

	/**
	 * Keeps the hyperlink's text, image and font while the label is a text field, so they can be
	 * put back when the hyperlink is rebuilt; the text is also what an edit is compared against.
	 */
	private class LinkProperty {
		public String text;
		public Image image;
		public Font font;
	}

	/**
	 * Installed once by the constructor; it reads the outer class's margins, gaps, expanded flag
	 * and child controls directly on every pass.
	 */
	private class CCGCompositeLayout extends Layout implements ILayoutExtension {

		protected void layout(Composite parent, boolean changed) {

			Rectangle carea = parent.getClientArea();

			final int thmargin = HGAP;
			final int tvmargin = VGAP;

			int x = marginWidth + thmargin;
			int y = marginHeight + tvmargin;

			Point dtgsize = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
			Point dtlsize = textLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
			final Point dtcsize = textClient != null ? textClient.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, changed) : null;
			// Title width is what remains after both insets, the toggle, a gap and, if present,
			// the text client plus another gap; e.g. width 300, margins 0, HGAP 5, toggle 12, text
			// client 40 gives 300-10-12-5-45 = 228.
			int tlwidth = carea.width - 2 * x - dtgsize.x - HGAP
					- (dtcsize != null ? dtcsize.x + HGAP : 0);

			final Point tgsize = dtgsize;
			final Point tlsize = textLabel.computeSize(tlwidth, SWT.DEFAULT, changed);
			final Point tcsize = textClient != null ? textClient.computeSize(SWT.DEFAULT,
					tlsize.y, changed) : null;

			// If wrapping to the available width added no lines, the natural width is used so the
			// label is not stretched across the whole row.
			if (dtlsize.y == tlsize.y) {
				tlsize.x = Math.min(dtlsize.x, tlsize.x);
			}

			// 1行分の高さの取得
			GC gc = new GC(CCGComposite.this);
			gc.setFont(getFont());
			FontMetrics fm = gc.getFontMetrics();
			final int fontHeight = fm.getHeight();
			// The GC is only needed for the metrics and holds a native resource, so it is released
			// at once.
			gc.dispose();

			// Toggle のy位置を調整
			int tgy = Math.max((fontHeight / 2) - (tgsize.y / 2) + 1, 0) + marginHeight
					+ tvmargin;
			// The toggle is centred on the first text line, not the whole label, so it stays
			// beside line one when the title wraps; e.g. font height 15 and toggle 12 give 7-6+1 =
			// 2 px below the top inset, and Math.max keeps it from rising above the inset.
			toggle.setLocation(x, tgy);
			toggle.setSize(tgsize);
			x += tgsize.x + HGAP;
			textLabel.setBounds(x, y, tlsize.x, tlsize.y);
			if (textClient != null) {
				// The text client is right-aligned, ending HGAP from the right edge, whatever the
				// title's width.
				int tcx = carea.width - tcsize.x - thmargin;
				textClient.setBounds(tcx, y, tcsize.x, tcsize.y);
			}

			y += tlsize.y + tvmargin;
			// The separator spans the full width inside the margins, with VSPACE above it and a
			// second VSPACE below it only while expanded.
			if (getSeparatorControl() != null) {
				y += VSPACE;
				getSeparatorControl().setBounds(marginWidth, y,
						carea.width - 2 * marginWidth, SEPARATOR_HEIGHT);
				y += SEPARATOR_HEIGHT;
				if (expanded)
					y += VSPACE;
			}

			if (expanded && client != null) {
				int cx = marginWidth + thmargin;
				int areaw = carea.width - 2 * cx;
				// Subtracting VSPACE makes the total gap after the separator equal
				// clientVerticalSpacing, since one VSPACE was already added below the separator.
				y += clientVerticalSpacing - VSPACE;
				int cwidth = areaw;
				// The client takes all height left down to the bottom margin, not its preferred
				// height.
				int cheight = carea.height - 2 * marginHeight - y;
				client.setBounds(cx, y, cwidth, cheight);
			}
		}

		/**
		 * Mirrors layout: the title row is the taller of label and text client, then separator and
		 * client heights are stacked below it.
		 */
		protected Point computeSize(Composite parent, int wHint, int hHint, boolean changed) {

			int width = 0, height = 0;
			final int thmargin = HGAP;
			final int tvmargin = VGAP;

			Point dtgsize = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
			Point dtlsize = textLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
			final Point dtcsize = textClient != null ? textClient.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, changed) : null;
			// With a width hint the label is measured at the hint minus toggle and text client, so
			// it wraps as it would when laid out.
			int tlwidth = wHint == SWT.DEFAULT ? SWT.DEFAULT : (wHint - dtgsize.x - HGAP - (dtcsize != null ? dtcsize.x
							+ HGAP : 0));

			final Point tgsize = dtgsize;
			final Point tlsize = textLabel.computeSize(tlwidth, SWT.DEFAULT, changed);
			final Point tcsize = textClient != null ? textClient.computeSize(SWT.DEFAULT,
					tlsize.y, changed) : null;

			if (dtlsize.y == tlsize.y) {
				tlsize.x = Math.min(dtlsize.x, tlsize.x);
			}

			int sizey = tlsize.y;
			width = tlsize.x;

			height = tcsize != null ? Math.max(tcsize.y, sizey) : sizey;

			if (getSeparatorControl() != null) {
				height += VSPACE + SEPARATOR_HEIGHT;
				if (expanded && client != null)
					height += VSPACE;
			}
			height += VSPACE;
			if (expanded && client != null) {
				// The client's width hint goes through FormUtil so form-aware clients get a
				// suitable hint.
				int cwHint = wHint == SWT.DEFAULT ? wHint : wHint - 2 * tvmargin;
				Point csize = client.computeSize(FormUtil.getWidthHint(cwHint, client),
						SWT.DEFAULT, changed);
				height += clientVerticalSpacing - VSPACE;
				width = Math.max(width, csize.x);
				if (expanded)
					height += csize.y;
			}
			height = height - sizey + Math.max(sizey, tlsize.y);
			width += tgsize.x + HGAP;

			// Example: label 100, toggle 12, HGAP 5 and margins 0 give 117, plus three HGAPs =
			// 132.
			return new Point(width + 2 * marginWidth + 2 * thmargin + thmargin, height + 2
					* marginHeight + 2 * tvmargin);
		}

		/**
		 * Minimum: the label wrapped to 5 px, which is roughly its longest unbreakable word, plus
		 * the text client, widened to the client's minimum if that is larger, plus toggle, gap and
		 * margins.
		 */
		public int computeMinimumWidth(Composite parent, boolean changed) {
			int width = 0;
			Point size = textLabel.computeSize(5, SWT.DEFAULT, changed);
			Point tcsize = textClient != null ? textClient.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, changed) : null;

			final int thmargin = HGAP;

			width = size.x;

			if (tcsize != null) {
				width += HGAP + tcsize.x;
			}

			if (expanded && client != null) {
				int cwidth = FormUtil.computeMinimumWidth(client, changed);
				width = Math.max(width, cwidth);
			}
			Point tsize = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);

			width += tsize.x + HGAP;

			return width + 2 * marginWidth + 2 * thmargin;
		}

		/**
		 * Same sum as the minimum, but using the label's unwrapped width and the client's maximum
		 * width.
		 */
		public int computeMaximumWidth(Composite parent, boolean changed) {

			int width = 0;
			Point size = textLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
			final int thmargin = HGAP;

			width = size.x;

			Point tcsize = textClient != null ? textClient.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, changed) : null;

			if (tcsize != null) {
				width += HGAP + tcsize.x;
			}

			if (expanded && client != null) {
				int cwidth = FormUtil.computeMaximumWidth(client, changed);
				width = Math.max(width, cwidth);
			}

			Point tsize = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
			width += tsize.x + HGAP;

			return width + 2 * marginWidth + 2 * thmargin;
		}
	}

	/**
	 * Public spacing fields are read at each layout pass, so changes take effect at the next
	 * layout.
	 */
	public int marginWidth = 0;

	public int marginHeight = 0;

	public int VSPACE = 0;

	/**
	 * Copied from VSPACE once at construction; assigning VSPACE later does not change it.
	 */
	public int clientVerticalSpacing = VSPACE;

	public int HGAP = 0;

	public int VGAP = 0;

	private int SEPARATOR_HEIGHT = 2;

	private boolean expanded;

	/** テキストクライャント */
	private Control textClient;

	private Control client;

	private Control separator;

	/**
	 * Set true by an accepted image or a changed text, and set false again by a commit that leaves
	 * the text unchanged.
	 */
	private boolean ismodified = false;
	/**
	 * Only setEditable changes this; until then double-clicks are ignored.
	 */
	private boolean iseditable = false;

	private LinkProperty property = new LinkProperty();

	protected ToggleHyperlink toggle;

	/**
	 * Either an ImageHyperlink or a Text; each mode switch disposes it and creates a new one, so a
	 * reference from getTextLabel goes stale.
	 */
	protected Control textLabel;

	/**
	 * One listener is shared and re-added to each new label, so double-click works after every
	 * swap.
	 */
	private MouseListener mouseListener;

	private ICCGCompositeCallback callback;

	/**
	 * Create a new composite in the provided parent.
	 */
	public CCGComposite(Composite parent, int style) {

		super(parent, style);
		// The superclass method is called because this class's setLayout ignores its argument.
		super.setLayout(new CCGCompositeLayout());
		this.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				CCGComposite.this.onPaint(e);
			}
		});
		toggle = new Twistie(this, SWT.NULL);
		toggle.traverse(SWT.TRAVERSE_TAB_NEXT);
		toggle.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				toggle.traverse(SWT.TRAVERSE_TAB_NEXT);
			}
		});
		toggle.addHyperlinkListener(new HyperlinkAdapter() {

			public void linkActivated(HyperlinkEvent e) {
				internalSetExpanded(!isExpanded());
			}
		});
		// The panel starts expanded, and the toggle is set to match.
		expanded = true;
		toggle.setExpanded(expanded);

		textLabel = new ImageHyperlink(this, 1088);
		mouseListener = new MouseAdapter() {

			public void mouseDoubleClick(MouseEvent e) {

				if (iseditable == false)
					return;

				if (e.widget instanceof ImageHyperlink) {
					// An image at the label's top-left covers the 16x16 area, so a double-click
					// there picks an icon and elsewhere starts text editing; a Text label is not
					// an ImageHyperlink, so double-clicks on it do nothing.
					if (((ImageHyperlink) e.widget).getImage() != null && e.x <= 16
							&& e.y <= 16)
						CCGComposite.this.changeImage();
					else
						CCGComposite.this.changeControl();
				}
			}
		};
		textLabel.addMouseListener(mouseListener);
		textLabel.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textLabel.traverse(SWT.TRAVERSE_TAB_NEXT);
			}
		});
	}

	private void saveproperty(ImageHyperlink link) {
		property.text = link.getText();
		property.image = link.getImage();
		property.font = link.getFont();
	}

	/**
	 * Colours come from the composite rather than the saved state. Image and font references are
	 * cleared once handed to the new link, but the text is kept for the next comparison.
	 */
	private void restoreproperty(ImageHyperlink link) {

		link.setImage(property.image);
		link.setForeground(super.getForeground());
		link.setBackground(super.getBackground());
		link.setFont(property.font);

		property.image = null;
		property.font = null;
	}

	private void changeImage() {

		FileDialog fd = new FileDialog(this.getShell(), SWT.OPEN);
		String[] filter = { "*.jpg", "*.gif", "*.bmp", "*.png" };

		fd.setFilterPath(System.getProperty("user.home"));
		fd.setFilterExtensions(filter);
		fd.setFilterNames(filter);
		fd.setText("Set icon");
		String path = fd.open();

		if (path == null)
			return;

		Image newimg = new Image(getDisplay(), path);
		if (newimg == null)
			return;

		Rectangle r = newimg.getBounds();
		// Anything larger than 16 in either dimension is disposed and rejected; 16x16 passes,
		// 16x17 does not.
		if (r.width > 16 || r.height > 16) {
			newimg.dispose();
			MessageDialog.openInformation(getShell(), "Error",
					"Image size have to be less than 16x16.");
			return;
		}

		// If the callback vetoes, the loaded image is disposed and the label is left unchanged.
		if (callback != null) {
			if (callback.imageModify(path) == false) {
				newimg.dispose();
				return;
			}
		}

		ismodified = true;

		((ImageHyperlink) textLabel).setImage(newimg);

		// The label's size may change with the image, so the children are laid out again.
		this.layout();
	}

	/**
	 * Commits a text edit. Blank text or a callback veto returns early and leaves the text field
	 * in place, so editing continues.
	 */
	private void setHyperlinkToLabel() {

		if (textLabel instanceof Hyperlink)
			return;

		String txt = ((Text) textLabel).getText();

		if (txt.trim().length() == 0)
			return;

		// Compares with the text saved when editing began, not the text currently shown.
		boolean changed = (txt.compareTo(property.text) != 0);

		if (changed == true && callback != null) {
			if (callback.textModify(txt) == false) {
				return;
			}
		}

		ismodified = changed;

		// Order matters: the old field is disposed before the new link takes its place, and
		// properties are restored before the shared listener is re-added and layout runs.
		textLabel.dispose();

		textLabel = new ImageHyperlink(this, 1088);
		((ImageHyperlink) textLabel).setText(txt);
		this.restoreproperty((ImageHyperlink) textLabel);
		textLabel.addMouseListener(mouseListener);
		this.layout();

		textLabel.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textLabel.traverse(SWT.TRAVERSE_TAB_NEXT);
			}
		});
	}

	private void setTextToLabel() {

		if (textLabel instanceof Text)
			return;

		String txt = ((ImageHyperlink) textLabel).getText();

		// The hyperlink's text, image and font are saved before disposal so setHyperlinkToLabel
		// can rebuild it.
		this.saveproperty((ImageHyperlink) textLabel);
		textLabel.dispose();

		textLabel = new Text(this, SWT.SINGLE | SWT.BORDER);
		((Text) textLabel).setFont(property.font);
		((Text) textLabel).setText(txt);
		textLabel.addFocusListener(new FocusAdapter() {
			// Losing focus commits the edit; if the commit is refused, the field stays.
			public void focusLost(FocusEvent e) {
				CCGComposite.this.changeControl();
			}
		});
		((Text) textLabel).addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
					CCGComposite.this.changeControl();
				}
			}
		});
		textLabel.addMouseListener(mouseListener);
		this.layout();

		// Focus and select-all come after layout, so the field is in place and typing replaces the
		// whole title.
		textLabel.setFocus();
		((Text) textLabel).selectAll();
	}

	private void changeControl() {

		if (textLabel instanceof Text)
			setHyperlinkToLabel();
		else
			setTextToLabel();
	}

	/**
	 * Ignored so CCGCompositeLayout is never replaced; computeSize casts getLayout to it.
	 */
	public final void setLayout(Layout layout) {
		// this is the section's layout. ignore.
	}

	/**
	 * Commits any pending edit; does nothing while the label is a hyperlink.
	 */
	public void resetLabel() {
		setHyperlinkToLabel();
	}

	public void setBackground(Color bg) {

		super.setBackground(bg);
		// A text field keeps its own colours; restoreproperty applies the composite's colours when
		// swapping back.
		if (textLabel instanceof Hyperlink)
			textLabel.setBackground(bg);
		toggle.setBackground(bg);

		if (textClient != null) {
			textClient.setBackground(bg);
		}
	}

	public void setForeground(Color fg) {

		super.setForeground(fg);
		if (textLabel instanceof Hyperlink)
			textLabel.setForeground(fg);
		toggle.setForeground(fg);

		if (textClient != null) {
			textClient.setForeground(fg);
		}
	}

	/**
	 * Sets the color of the section tree toggle.
	 * 
	 * @param c
	 *            the desired tree color
	 */
	public void setToggleColor(Color c) {
		toggle.setDecorationColor(c);
	}

	/**
	 * Sets the color to be used when the cursor hovers over the toggle.
	 * 
	 * @param c
	 *            the desired hover color
	 */
	public void setActiveToggleColor(Color c) {
		toggle.setHoverDecorationColor(c);
	}

	public void setFont(Font font) {
		super.setFont(font);
		// In text mode this sets only the field's font; the saved font is what is restored when
		// the hyperlink is rebuilt.
		textLabel.setFont(font);
		toggle.setFont(font);
	}

	public void setClient(Control client) {

		// Null or a control that is not a child is ignored. Unlike the text client, a previous
		// client is not disposed, and visibility changes only at the next expand change.
		if (client == null || client.getParent().equals(this) == false)
			return;

		this.client = client;
	}

	public Control getClient() {
		return client;
	}

	/**
	 * In text mode this changes the field, while the saved text used for comparison stays as it
	 * was when editing began.
	 */
	public void setText(String title) {
		if (textLabel instanceof Text) {
			((Text) textLabel).setText(title);
		} else {
			((ImageHyperlink) textLabel).setText(title);
		}
	}

	public String getText() {
		String text = null;

		if (textLabel instanceof Text) {
			text = ((Text) textLabel).getText();
		} else {
			text = ((Hyperlink) textLabel).getText();
		}
		return text;
	}

	public void setImage(Image image) {

		// In text mode the image is stored, disposing any image stored before, and applied when
		// the hyperlink is rebuilt; otherwise it is applied now and the label is packed.
		if (textLabel instanceof ImageHyperlink == false) {

			if (property.image != null)
				property.image.dispose();

			property.image = image;
		} else {

			((ImageHyperlink) textLabel).setImage(image);
			textLabel.pack();
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		internalSetExpanded(expanded);
		// internalSetExpanded alone is used for toggle clicks, where the toggle has already
		// changed itself; here the toggle is synced as well.
		toggle.setExpanded(expanded);
	}

	protected void internalSetExpanded(boolean expanded) {
		// Nothing happens when the state is unchanged; otherwise the client is shown or hidden,
		// then this composite and its parents are laid out again.
		if (this.expanded == expanded)
			return;
		this.expanded = expanded;
		// if there is a client - send visibility events
		if (client != null)
			client.setVisible(expanded);
		layout();
		reflow();
	}

	/**
	 * Three passes climb to the nearest ScrolledForm, or to the top when there is none: redraw
	 * off, layout (with the form reflowed instead), redraw on. The form itself is not
	 * redraw-toggled because each loop stops on reaching it.
	 */
	protected void reflow() {
		Composite c = this;
		while (c != null) {
			c.setRedraw(false);
			c = c.getParent();
			if (c instanceof ScrolledForm) {
				break;
			}
		}
		c = this;
		while (c != null) {
			c.layout(true);
			c = c.getParent();
			if (c instanceof ScrolledForm) {
				ScrolledForm sf = (ScrolledForm) c;
				sf.reflow(true);
				break;
			}
		}
		c = this;
		while (c != null) {
			c.setRedraw(true);
			c = c.getParent();
			if (c instanceof ScrolledForm) {
				break;
			}
		}
	}

	/**
	 * Empty hook called by the paint listener set in the constructor; subclasses may override it.
	 */
	protected void onPaint(PaintEvent e) {
	}

	/**
	 * Returns the description control. This composite has none.
	 * 
	 * @return always <code>null</code>
	 */
	protected Control getDescriptionControl() {
		return null;
	}

	/**
	 * Returns the separator placed between the title row and the client area.
	 * It is given the client area width and a height of SEPARATOR_HEIGHT; its
	 * preferred size is ignored.
	 * 
	 * @return the separator control, or <code>null</code>
	 */
	protected Control getSeparatorControl() {
		return separator;
	}

	/**
	 * Sets the separator placed between the title row and the client area. The
	 * control must be a child of this composite; a previous separator is
	 * disposed.
	 * 
	 * @param separator
	 *            the separator control
	 */
	public void setSeparatorControl(Control separator) {

		if (separator == null || separator.getParent().equals(this) == false)
			return;
		if (this.separator != null)
			this.separator.dispose();
		this.separator = separator;
	}

	/**
	 * Computes the preferred size of this composite. When both hints are given
	 * they are used as the size; otherwise the layout computes it.
	 * 
	 * @param wHint
	 *            the width hint (can be <code>SWT.DEFAULT</code>)
	 * @param hHint
	 *            the height hint (can be <code>SWT.DEFAULT</code>)
	 * @param changed
	 *            <code>true</code> if the control's contents have changed, and
	 *            <code>false</code> otherwise
	 * @return the preferred size of the widget
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();

		final CCGCompositeLayout layout = (CCGCompositeLayout) this.getLayout();
		// When both hints are given they become the size; otherwise the layout computes it, and
		// computeTrim then adds the style's border or trim.
		final Point size = (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) ? new Point(wHint,
				hHint) : layout.computeSize(this, wHint, hHint, changed);
		Rectangle trim = computeTrim(0, 0, size.x, size.y);
		return new Point(trim.width, trim.height);
	}

	protected boolean isFixedStyle() {
		return false;
	}

	/**
	 * テキストクライアントを取得する. <br>
	 * テキストクライアントはセクションのタイトルテキストの行に表示される.
	 * 
	 * @return テキストクライアント
	 */
	public Control getTextClient() {
		return textClient;
	}

	/**
	 * テキストクライアントを設定する. <br>
	 * テキストクライアントはセクションのタイトルテキストの行に表示される.
	 * 
	 * @param tclient
	 *            テキストクライアント
	 */
	public void setTextClient(Control tclient) {

		// Null or a control that is not a child is ignored; a previous text client is disposed.
		if (tclient == null || tclient.getParent().equals(this) == false)
			return;

		if (textClient != null)
			textClient.dispose();
		textClient = tclient;
	}

	public Control getTextLabel() {
		return this.textLabel;
	}

	public boolean isModified() {
		return ismodified;
	}

	public void setModified(boolean modified) {
		this.ismodified = modified;
	}

	public void setEditable() {
		this.iseditable = true;
	}

	public void setCallback(ICCGCompositeCallback cb) {
		this.callback = cb;
	}
}
