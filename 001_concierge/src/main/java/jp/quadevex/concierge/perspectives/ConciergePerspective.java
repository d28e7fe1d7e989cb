/*
 * Builds the initial layout of a workbench perspective: the registerer view sits in a folder above
 * the hidden editor area, the console view in a folder below it, and shortcuts are added for two
 * views and for this perspective.
 */
package jp.quadevex.concierge.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * パースペクティブクラス
 * 
 *
 */
public class ConciergePerspective implements IPerspectiveFactory {
  /**
   * ビューの初期レイアウトを作成する
   * @param layout IPageLayout
   */
  public void createInitialLayout(IPageLayout layout) {
    String editorArea = layout.getEditorArea();

    // The editor area stays hidden, but both folders still use it as the reference part they are
    // placed against.
    layout.setEditorAreaVisible(false);

    IFolderLayout top = layout.createFolder("concierge-top", IPageLayout.TOP, (float) 0.75, editorArea);
    top.addView("jp.quadevex.concierge.plugin.registerer");

    IFolderLayout bottom = layout.createFolder("concierge-bottom", IPageLayout.BOTTOM, (float) 0.25, editorArea);
    bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);

    layout.addShowViewShortcut("jp.quadevex.concierge.plugin.registerer");
    layout.addShowViewShortcut("jp.quadevex.concierge.plugin.tabulator");
    layout.addPerspectiveShortcut("jp.quadevex.concierge.perspectives.ConciergePerspective");
  }
}
