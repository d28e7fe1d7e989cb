/*
 * Adds drawing to an SWT control while draw mode is on: a left-button drag draws freehand lines, a
 * Shift drag selects a rectangle, a double-click places text, Delete or Backspace erases, and
 * Ctrl+Z undoes. Each edit goes to a DrawArea in image coordinates, then fires SWT.Modify on the
 * control and redraws it. drawImage paints the DrawArea and then the SelectionArea. Memo owns its
 * cursors, color and font.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.plugin.imageviewer.ControlUtils;
import jp.quadevex.concierge.plugin.imageviewer.DrawArea;
import jp.quadevex.concierge.plugin.imageviewer.SelectionArea;
import jp.quadevex.concierge.plugin.imageviewer.TextInput;
import jp.quadevex.concierge.util.GraphicUtil;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class Memo {
	/**
	 * For "C:\img\photo.png" this gives "C:\img\photo_overlay.bmp"; getMemoImagePath gives
	 * "C:\img\photo_memo.bmp".
	 */
	public static String getOverlayedImagePath(String orgfile)
	{
		String basename = FilenameUtils.getPrefix(orgfile)+
									FilenameUtils.getPath(orgfile)+
									FilenameUtils.getBaseName(orgfile);
		return basename+"_overlay.bmp";
	}	
	public static String getMemoImagePath(String orgfile)
	{
		String basename = FilenameUtils.getPrefix(orgfile)+
									FilenameUtils.getPath(orgfile)+
									FilenameUtils.getBaseName(orgfile);
		return basename+"_memo.bmp";
	}	

	private Control control;
	private int width;
	private int height;
	/**
	 * Mouse positions are divided by this, so it must be nonzero; a 0 makes every mouse handler
	 * throw on integer division.
	 */
	private int scale=1;
	private SelectionArea selarea;
	private DrawArea drawarea;
	private boolean drawmode = false;
	private boolean passmode = false;	//Workaround for styledtext update in keypress-timing.
	private Cursor cfreehand;
	private Cursor cselection;
	private Color curcolor = null;
	private Font curfont = null;
	
	public Memo(Control ctrl, int w, int h) {
		control = ctrl;
		width = w;
		height = h;
		selarea = new SelectionArea(control, width, height);
		drawarea = new DrawArea(control, width, height);
		
		cfreehand = new Cursor(control.getDisplay(), SWT.CURSOR_CROSS);
		cselection = new Cursor(control.getDisplay(), SWT.CURSOR_ARROW);
		curcolor = new Color(control.getDisplay(), 0,0,0);
		curfont = new Font(control.getDisplay(), "Times-Roman", 16, SWT.NORMAL);
		
		//freehand or selection
		control.addMouseMoveListener(new MouseMoveListener() {
			private Point prevpt = null;
			private Point selp1 = null;
			private Point selp2 = null;
			public void mouseMove(MouseEvent e) {
				// Releasing the left button or leaving draw mode clears the anchors, so the next
				// drag starts a new stroke or selection.
				if (!drawmode || (e.stateMask & SWT.BUTTON1 ) == 0) {  
					prevpt = null;
					selp1 = null;
					selp2 = null;
					control.setCursor(null);
					return;
				}
				// Image coordinates are (topleft + event position) / scale with integer division;
				// with topleft.x 100, e.x 50 and scale 2, x becomes 75.
				Point topleft = ControlUtils.getLeftTopPosition(control);
				if ((e.stateMask & SWT.SHIFT ) == 0) {  
					//freehand
					if (prevpt == null) {
						prevpt = new Point((topleft.x+e.x)/scale, (topleft.y+e.y)/scale);
						drawarea.commit();
						selarea.reset();
						control.setCursor(cfreehand);
					} else {
						// e.x, e.y どうも絶対値ではなく相対値らしい
						drawarea.setLineWidth(3);
						drawarea.drawLine(prevpt.x, prevpt.y, (topleft.x+e.x)/scale, (topleft.y+e.y)/scale, curcolor);
						control.notifyListeners(SWT.Modify, null);
						prevpt = new Point((topleft.x+e.x)/scale, (topleft.y+e.y)/scale);
						control.redraw();
					}
				} else {
					// selection
					if (selp1 == null) {
						selarea.reset();
						selp1 = new Point((topleft.x+e.x)/scale, (topleft.y+e.y)/scale);
						selp2 = selp1;
						control.setCursor(cselection);
					} else {
						selp2 = new Point((topleft.x+e.x)/scale, (topleft.y+e.y)/scale);
						selarea.selection(selp1, selp2);
					}
					control.redraw();
				} 
			}
		});
		
		//for text input
		control.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				if (!drawmode) {
					return;
				}
				TextInput txt = new TextInput(control.getShell());
				txt.setFont(curfont);
				txt.setInitialLocation(control.toDisplay(new Point(e.x,e.y)));
				txt.open();
				String value = txt.getValue();
				drawarea.commit();
				Point topleft = ControlUtils.getLeftTopPosition(control);
				drawarea.drawText((topleft.x+e.x)/scale, (topleft.y+e.y)/scale, value, curcolor, curfont);
				control.notifyListeners(SWT.Modify, null);
				control.redraw();
			}
			public void mouseDown(MouseEvent e) {
			}
			public void mouseUp(MouseEvent e) {
			}
		});
		
		//delete and undo keys
		control.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				if (!drawmode) {
					return;
				}
				// With a selection, only that rectangle is erased; without one, the user must
				// confirm before the whole drawing is reset. Both paths call commit first.
				if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
					//Delete key
					Rectangle r = selarea.getSelection();
					if (r != null) {
						drawarea.commit();
						drawarea.deleteArea(r);
						selarea.reset();
					} else {
						if (!MessageDialog.openConfirm(control.getShell(), "Delete","Delete. OK?")) {
							return;
						}
						drawarea.commit();
						drawarea.reset();
					}
				} else if (e.keyCode == 'z' && (e.stateMask & SWT.CONTROL ) != 0) {
					drawarea.undo();
				} else {
					// Any other key returns here, so only handled keys fire Modify and redraw.
					return;
				}
				control.notifyListeners(SWT.Modify, null);
				control.redraw();
			}
			
		});
		
		//keyVerifyListener for StyledText
		if (control instanceof StyledText) {
			StyledText st = (StyledText) control;
			st.addVerifyListener(new VerifyListener() {
				// In draw mode typed text is rejected; otherwise passmode makes the next drawImage
				// call skip painting once.
				public void verifyText(VerifyEvent e) {
					if (drawmode) {
						e.doit = false;
					} else {
						passmode = true;
					}
				}
			});
		}
		
	}
	
	/**
	 * Only the DrawArea is replaced; the SelectionArea is kept.
	 */
	public void loadImage(String file) {
		drawarea = new DrawArea(control, file);
		control.redraw();
	}

	public void saveImage(String file) {
		GraphicUtil.saveImage(drawarea.getImage(), file, SWT.IMAGE_BMP);
	}
	
	public void setDrawMode(boolean mode) {
		drawmode = mode;
		control.redraw();
	}
	
	public boolean isDrawMode() {
		return drawmode;
	}
	
	public void setImage(Image img) {
		drawarea.setImage(img);
		control.redraw();
	}
	
	public Image getImage() {
		return drawarea.getImage();
	}
	
	/**
	 * Copies the channels into a Color that Memo owns and disposes the previous one, so the caller
	 * keeps ownership of c.
	 */
	public void setColor(Color c) {
		if (curcolor !=null && !curcolor.isDisposed()) 
			curcolor.dispose();
		curcolor = new Color(control.getDisplay(), c.getRed(), c.getGreen(), c.getBlue());
	}
	public Color getColor() {
		return curcolor;
	}

	public void setFont(Font f) {
		if (curfont !=null && !curfont.isDisposed()) 
			curfont.dispose();
		curfont = new Font(control.getDisplay(), f.getFontData());
	}
	public Font getFont() {
		return curfont;
	}

	
	public void setScale(int s) {
		scale = s;
	}
	
	public void drawImage(int sx, int sy, int sw, int sh, 
			int dx, int dy, int dw, int dh) {
		if (control == null)
			return;
		// Exactly one paint is skipped per verified edit, and the next call draws normally.
		if (passmode) {
			passmode = false;
			return;
		}
		GC gc = new GC(control);
		// The selection is painted after the drawing so its rectangle lies on top.
		drawarea.drawImage(gc, sx, sy, sw, sh, dx, dy, dw, dh);
		selarea.drawImage(gc, sx, sy, sw, sh, dx, dy, dw, dh);
		gc.dispose();
	}
	
	@Override
	protected void finalize() throws Throwable {
		cfreehand.dispose();
		cselection.dispose();
		if (curcolor != null && !curcolor.isDisposed())
			curcolor.dispose();
		if (curfont != null && !curfont.isDisposed())
			curfont.dispose();
		super.finalize();
	}
}
