/*
 * An Eclipse view that shows a base image on a scrollable canvas at an integer zoom of 1 to 5,
 * with a Memo layer drawn over it, plus a toolbar for zoom, memo color, memo font and save.
 * setImage installs a copy of the image and a fresh Memo sized to it, and the paint listener draws
 * the visible part of both at the current zoom and scroll offsets. Edits send Modify to the
 * canvas, which marks the view unsaved; save hands the memo and base images to the registered
 * listener. createPartControl must run before setImage, setFocus or isDisposed, because they use
 * canvas.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.imageviewer.ColorDialog;
import jp.quadevex.concierge.plugin.imageviewer.ColorSelectionListener;
import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.part.ViewPart;

public class MemoGraph extends ViewPart
{
	private Memo        memo     = null;
	private Image       image    = null;
	private Canvas      canvas   = null;
	/**
	 * Scroll offsets in zoomed pixels, copied from the scroll bar selections; the paint code
	 * divides them by scale to get image pixels.
	 */
	private int         sc_x     = 0;
	private int         sc_y     = 0;
	/**
	 * Base image size in image pixels; 640 until setImage reads the real size.
	 */
	private int         width    = 640;
	private int         height   = 640;
	/**
	 * Zoom factor, kept between 1 and 5 by the zoom buttons.
	 */
	private int         scale    = 1;
	private boolean     issaved  = false;
	private ImageUpdateListener listener = null;
	private ColorDialog colordlg = null;

	public MemoGraph()
	{
	}

	public void dispose()
	{
		try
		{
			// The prompt appears only when changes are unsaved; the catch below lets super.dispose
			// run even if image or colordlg was never created.
			if (!issaved && MessageDialog.openConfirm(getSite().getShell(), "Save", "Save anyway?"))
			{
				save();
			}
			if (!image.isDisposed()) { image.dispose(); }
			colordlg.close();
		}
		catch (Throwable e) {}
		super.dispose();
	}

	/**
	 * Sizes both bars so they can scroll across exactly the zoomed content. For example, width
	 * 640, scale 2 and a canvas 800 wide give maximum 1280 and thumb 800, so the selection runs
	 * from 0 to 480.
	 */
	private void configScrollBar()
	{
		Point csz      = canvas.getSize();
		ScrollBar vsb  = canvas.getVerticalBar();
		ScrollBar hsb  = canvas.getHorizontalBar();

		if (width * scale > csz.x)
		{
			hsb.setMaximum(width * scale);
			hsb.setThumb(csz.x);
		}
		else
		{
			// Content fits, so maximum equals thumb and the selection is reset to 0, which removes
			// any scrolling.
			hsb.setMaximum(csz.x);
			hsb.setThumb(csz.x);
			hsb.setSelection(0);
		}

		if (height * scale > csz.y)
		{
			vsb.setMaximum(height * scale);
			vsb.setThumb(csz.y);
		}
		else
		{
			vsb.setMaximum(csz.y);
			vsb.setThumb(csz.y);
			vsb.setSelection(0);
		}
		// Selections are read back because changing maximum or thumb can clamp them.
		sc_x = hsb.getSelection();
		sc_y = vsb.getSelection();
	}

	private void scaleChanged()
	{
		// The memo must use the same scale as the view, or its strokes would not line up with the
		// image.
		if (memo != null) { memo.setScale(scale); }
		configScrollBar();
		canvas.redraw();
	}

	public void createPartControl(Composite parent)
	{
		parent.setLayout(new GridLayout());

		Composite root = new Composite(parent, SWT.NONE);
		GridData gridata = new GridData(GridData.FILL, GridData.FILL, true, true);

		root.setLayoutData(gridata);
		root.setLayout(new GridLayout(1, true));

		// ツールバーの作成
		ToolBar tb = new ToolBar(root, SWT.NONE);
		tb.setLayoutData(
			new GridData(SWT.RIGHT, SWT.NONE, false, false));
		// The icons come from createImage and belong to this view, so they are freed when the
		// toolbar goes away.
		tb.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				ToolItem[] items = ((ToolBar) e.widget).getItems();
				for (int i = 0; i < items.length; i++)
				{
					Image img = items[i].getImage();
					if (img != null && !img.isDisposed()) { img.dispose(); }
				}
			}
		});
		ToolItem ti = null;

		//ズームイン
		ti = new ToolItem(tb, SWT.PUSH);
		ti.setImage(
			MemoGraphPlugin.
				getImageDescriptor("icons/zoomin.png").createImage());
		ti.setToolTipText("Zoom in");
		ti.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				if (scale == 5) { return; }
				scale++;
				scaleChanged();
			}
		});

		//ズームアウト
		ti = new ToolItem(tb, SWT.PUSH);
		ti.setImage(
			MemoGraphPlugin.
				getImageDescriptor("icons/zoomout.png").createImage());
		ti.setToolTipText("Zoom out");
		ti.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				if (scale == 1) { return; }
				scale--;
				scaleChanged();
			}
		});

		// セパレータ
		ti = new ToolItem(tb, SWT.SEPARATOR);

		// 色変更
		ti = new ToolItem(tb, SWT.PUSH);
		ti.setImage(
			MemoGraphPlugin.
				getImageDescriptor("icons/color.png").createImage());
		ti.setToolTipText("Show color");
		ti.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					if (memo == null) { return; }
					// One dialog is reused; each press replaces its listener, and the listener
					// reads memo when a color is picked, so the color reaches the memo that is
					// current at that moment.
					colordlg.setInitialColor(memo.getColor());
					colordlg.setColorSelectionListener(new ColorSelectionListener()
					{
						public void colorSelected(Color c)
						{
							if (memo == null) { return; }
							memo.setColor(c);
						}
					});
					colordlg.open();
				}
				catch (Throwable e) {}
			}
		});

		// フォント変更
		ti = new ToolItem(tb, SWT.PUSH);
		ti.setImage(
			MemoGraphPlugin.
				getImageDescriptor("icons/text.png").createImage());
		ti.setToolTipText("Font");
		ti.addSelectionListener(new SelectionAdapter()
		{
			// Only exact bold, italic or bold-italic bits get a name; any other style value shows
			// as Normal.
			private String getStyle(int style)
			{
				switch (style)
				{
					case SWT.BOLD :
						{
							return "Bold";
						}
					case SWT.ITALIC :
						{
							return "Italic";
						}
					case SWT.BOLD | SWT.ITALIC :
						{
							return "Bold Italic";
						}
					default :
						{
							return "Normal";
						}
				}
			}

			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					if (memo == null) { return; }
					FontDialog fontdlg =
						new FontDialog(canvas.getShell());
					// Opens the dialog preset to the memo's current font.
					fontdlg.setFontList(memo.getFont().getFontData());
					FontData nfd = fontdlg.open();
					// A cancelled dialog returns null and leaves the font unchanged.
					if (nfd == null) { return; }
					fontdlg = null;
					// A new Font is made for every choice, and the tooltip then reads, for
					// example, "Font Serif;12pt;Bold".
					memo.setFont(new Font(canvas.getDisplay(), nfd));
					((ToolItem) event.widget).setToolTipText("Font "
						+ nfd.getName()
						+ ";"
						+ nfd.getHeight()
						+ "pt;"
						+ getStyle(nfd.getStyle()));
				}
				catch (Throwable e) {}
			}
		});

		// セパレータ
		ti = new ToolItem(tb, SWT.SEPARATOR);

		//保存
		ti = new ToolItem(tb, SWT.PUSH);
		ti.setImage(
			MemoGraphPlugin.
				getImageDescriptor("icons/save.png").createImage());
		ti.setToolTipText("Save");
		ti.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				save();
			}
		});

		canvas = new Canvas(root, SWT.NONE | SWT.H_SCROLL | SWT.V_SCROLL);
		gridata = new GridData(GridData.FILL, GridData.FILL, true, true);
		canvas.setLayoutData(gridata);
		GraphicUtil.setBackground(canvas, SWT.COLOR_DARK_GRAY);

		// A blank default-sized image, so painting has something to draw before setImage is
		// called.
		image = new Image(canvas.getDisplay(), width, height);

		canvas.addControlListener(new ControlListener()
		{
			public void controlMoved(ControlEvent event) {}

			public void controlResized(ControlEvent event)
			{
				configScrollBar();
				canvas.redraw();
			}
		});

		// The memo sends Modify to the canvas on each edit, which leaves the view unsaved.
		canvas.addListener(SWT.Modify, new Listener()
		{
			public void handleEvent(Event event)
			{
				issaved = false;
			}
		});

		colordlg = new ColorDialog(canvas.getShell());

		ScrollBar sb = canvas.getHorizontalBar();
		// The thumb starts as the image size because the canvas has no size yet; the resize
		// listener later corrects both bars through configScrollBar.
		sb.setValues(0, 0, scale * width, width, 1, 100);
		sb.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Stores the offset and repaints, so scrolling only shifts what is drawn.
				sc_x = ((ScrollBar) event.getSource()).getSelection();
				canvas.redraw();
			}
		});

		sb = canvas.getVerticalBar();
		sb.setValues(0, 0, scale * height, height, 1, 100);
		sb.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				sc_y = ((ScrollBar) event.getSource()).getSelection();
				canvas.redraw();
			}
		});

		canvas.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent event)
			{
				if (image == null) { return; }
				// The source rectangle starts at the offset in image pixels and the destination is
				// scale times larger. For example, scale 2, width 640 and sc_x 300 give source x
				// 150, source width 490 and destination width 980.
				event.gc.drawImage(
					image,
					sc_x / scale,
					sc_y / scale,
					width - sc_x / scale,
					height - sc_y / scale,
					0,
					0,
					scale * width - sc_x,
					scale * height - sc_y);
				if (memo != null)
				{
					// The memo gets the same rectangles, so its layer stays aligned with the base
					// image.
					memo.drawImage(
						sc_x / scale,
						sc_y / scale,
						width - sc_x / scale,
						height - sc_y / scale,
						0,
						0,
						scale * width - sc_x,
						scale * height - sc_y);
				}
			}
		});
	}

	public void setFocus()
	{
		canvas.setFocus();
	}

	/**
	 * Takes a copy of original through its ImageData, so the view owns and later disposes only its
	 * own image; memoimg, if given, preloads the memo layer.
	 */
	public void setImage(Image original, Image memoimg)
	{
		if (canvas.isDisposed()) { return; }

		if (image != null && !image.isDisposed()) { image.dispose(); }
		image = new Image(canvas.getDisplay(), original.getImageData());
		ImageData id = image.getImageData();
		width  = id.width;
		height = id.height;
		Point csz = canvas.getSize();
		// Scrolling starts at the top left, with the thumb set to the canvas size.
		canvas.getHorizontalBar().setValues(0, 0, width * scale, csz.x, 1, 100);
		canvas.getVerticalBar().setValues(0, 0, height * scale, csz.y, 1, 100);
		sc_x = 0;
		sc_y = 0;
		// Each call creates a new Memo, which discards the previous memo and its strokes.
		memo = new Memo(canvas, width, height);
		memo.setDrawMode(true);
		memo.setScale(scale);
		if (memoimg != null) { memo.setImage(memoimg); }
		// A newly loaded image counts as unsaved, so closing the view will prompt.
		issaved = false;
	}

	public void save()
	{
		Image memoimg = null;
		// Without a memo the listener receives null for the memo image.
		if (memo != null) { memoimg = memo.getImage(); }
		if (listener != null) { listener.imageUpdated(memoimg, image); }
		// The view is marked saved even when no listener is set.
		issaved = true;
	}

	public void setUpdateListener(ImageUpdateListener listener)
	{
		this.listener = listener;
	}

	public boolean isDisposed()
	{
		// Reflects the canvas, which is disposed along with the view's controls.
		return canvas.isDisposed();
	}
}
