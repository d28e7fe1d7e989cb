/*
 * Shows a borderless JFace dialog as a drawer that slides out from the parent shell's right edge.
 * When JFace calls initializeBounds, it caps the width, places the dialog at 0% and starts show().
 * show() raises the ratio by 10 every 6 ms until 100, then sets opened and attaches listeners that
 * keep the drawer docked and close it along with the parent. close() detaches those listeners and
 * calls hide(), which lowers the ratio and closes the dialog once the ratio drops below 0.
 */
package jp.quadevex.concierge.widget;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * ダイアログをDrawerとして表示するクラスです。
 */
public class Drawer extends Dialog {
  Shell parent;
  /**
   * Percent of the drawer shown; stepping by MOVERATIO reaches exactly 100 because 10 divides 100.
   */
  int currenthratio = 0;
  private int drawerwidth = 0;
  boolean opened = false;
  ControlAdapter ctrlAdapter = null;
  DisposeListener dispAdapter = null;
  private static final int MOVERATIO = 10;

  protected void show() {
    // Timer tasks run on a background thread, so each step is sent to the UI thread through
    // syncExec.
    final Timer tm = new Timer(true);
    TimerTask tt = new TimerTask() {
      @Override
      public void run() {
        if (dialogArea.isDisposed()) {
          tm.cancel();
        } else {
          getContents().getDisplay().syncExec(new Runnable() {
            public void run() {
              if (currenthratio == 0) {
                parent.setActive();
              }
              currenthratio += MOVERATIO;
              resize(currenthratio);
              if (currenthratio == 100) {
                getShell().setFocus();
                tm.cancel();
                opened = true;
                parent.addControlListener(ctrlAdapter);
                parent.addDisposeListener(dispAdapter);
              }
            }
          });
        }
      }
    };
    tm.schedule(tt, 0, 6);
  }

  protected void hide() {
    final Timer tm = new Timer(true);
    TimerTask tt = new TimerTask() {
      @Override
      public void run() {
        if (dialogArea.isDisposed()) {
          tm.cancel();
        } else {
          getContents().getDisplay().syncExec(new Runnable() {
            public void run() {
              if (currenthratio == 100) {
                parent.setActive();
              }
              currenthratio -= MOVERATIO;
              resize(currenthratio);
              // hide runs one step past 0, to -10, before closing; resize already gives width 0 at
              // or below 0.
              if (currenthratio < 0) {
                opened = false;
                // Calls Dialog.close directly, because the overridden close would start hide()
                // again.
                Drawer.super.close();
                tm.cancel();
              }
            }
          });
        }
      }
    };
    parent.setActive();
    tm.schedule(tt, 0, 6);
  }

  protected void resize(int hratio) {
    Rectangle p = parent.getBounds();
    Shell sh = getShell();
    // Example: parent x=100, width 800, drawer 300, hratio 40 gives x = 900 - 300*60/100 = 720, so
    // the drawer moves right until x reaches the parent's right edge at 900.
    sh.setBounds(p.x + p.width - (drawerwidth * (100 - hratio) / 100), p.y + 10, hratio <= 0 ? 0 : drawerwidth, p.height - 30);
  }

  /**
   * Drawerクラスのコンストラクタです
   * @param parent 親ダイアログ
   * @param width ドロワーの幅
   */
  public Drawer(Shell parent, int width) {
    super(new Shell(parent.getParent().getShell(), SWT.NO_TRIM));
    setShellStyle(SWT.NO_TRIM);
    setBlockOnOpen(false);
    this.parent = parent;
    drawerwidth = width;
  }

  protected void initializeBounds() {
    currenthratio = 0;
    parent.setActive();
    Rectangle p = parent.getBounds();
    // Keeps the drawer 5 px narrower than a parent that is too small.
    if (p.width <= drawerwidth) {
      drawerwidth = p.width - 5;
    }
    resize(currenthratio);
    //
    // サイズと位置を保持
    //
    ctrlAdapter = new ControlAdapter() {
      public void controlMoved(ControlEvent e) {
        if (!opened) {
          return;
        }
        currenthratio = 100;
        resize(currenthratio);
      }

      public void controlResized(ControlEvent e) {
        controlMoved(e);
      }
    };
    dispAdapter = new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        if (!opened) {
          return;
        }
        opened = false;
        Drawer.super.close();
      }
    };
    show();
  }

  /**
   * ウィンドウを開きます。
   */
  public int open() {
    if (opened) {
      return -1;
    }
    return super.open();
  }

  /**
   * ウィンドウを閉じます。
   */
  public boolean close() {
    if (!opened) {
      return true;
    }
    // Detaching first stops parent moves during hide() from snapping the ratio back to 100.
    parent.removeControlListener(ctrlAdapter);
    parent.removeDisposeListener(dispAdapter);
    hide();
    return true;
  }
  
  /**
   * Drawerが開いているかどうかを返します。
   * @return 開いている場合はtrue
   */
  public boolean isOpened() {
    return opened;
  }
}
