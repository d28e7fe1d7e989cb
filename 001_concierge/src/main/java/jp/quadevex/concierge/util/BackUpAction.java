/*
 * Backs up the local database directory into a zip file the user picks. run() asks for the
 * destination in a save dialog and passes the source directory and destination to the inner
 * runnable. A ProgressMonitorDialog runs that runnable in a forked, cancelable thread. The
 * runnable zips with the monitor, removes a partial file on failure and raises failure as an
 * exception, which run() shows in a dialog.
 */
package jp.quadevex.concierge.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * バックアップアクションクラス
 * 
 *
 */
public class BackUpAction extends Action {
  /** ワークベンチウィンドウ */
  private IWorkbenchWindow workbenchWindow;
  /**
   * コンストラクタ
   * @param workbenchWindow ワークベンチウィンドウ
   */
  public BackUpAction(IWorkbenchWindow workbenchWindow) {
    super();
    setText(FrameworkPlugin.getString("BackUpAction.0"));
    this.workbenchWindow = workbenchWindow;
  }

  /**
   * 実行
   */
  @Override
  public void run() {
    try {
			String dstPath = ZipFileUtil.SaveDialog(workbenchWindow.getShell(),null,FrameworkPlugin.getString("BackUpAction.1"));
			// A null path means the save dialog was dismissed, so no dialog is opened and no file
			// is written.
			if (dstPath==null){
				return;
			}
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(workbenchWindow.getShell());
			String srcPath = FrameworkPlugin.getLocalDatabaseDirectory();
			BackupWithProgress runnable = new BackupWithProgress(srcPath, dstPath);
			// fork=true runs the backup off the UI thread and cancelable=true enables the Cancel
			// button; whatever the runnable throws arrives in the catch blocks below.
			pmd.run(true,true,runnable);
		} catch (InvocationTargetException e) {
			MessageDialog.openError(workbenchWindow.getShell(), getText(), String.valueOf(e.getTargetException()));
		} catch (InterruptedException e) {
			MessageDialog.openInformation(workbenchWindow.getShell(), getText(), "The backup was cancelled and not created.");
		} catch (Exception e) {
			MessageDialog.openError(workbenchWindow.getShell(), getText(), String.valueOf(e));
		}
  }

  /**
   * プログレス経過付きバックアップクラス
   * 
   *
   */
  private class BackupWithProgress implements IRunnableWithProgress{
  	/** データの格納されたディレクトリ名 */
    private String srcPath = null;
    /** バックアップファイル名 */
    private String dstPath = null;
    /**
     * コンストラクタ
     * @param srcPath データの格納されたディレクトリ名
     * @param dstPath バックアップファイル名
     */
    public BackupWithProgress(String srcPath,String dstPath){
    	this.srcPath = srcPath;
    	this.dstPath = dstPath;
    }
    /**
     * バックアップを実行する
     * @param monitor プログレスモニタ
     * @throws InvocationTargetException 例外
     * @throws InterruptedException 例外
     */
		public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
			// The number of files under the source directory becomes the total work of the task
			// begun on the monitor, and the same monitor is handed to createZipFile.
			int total = ZipFileUtil.filesTotal(new File(srcPath));
    	monitor.beginTask(FrameworkPlugin.getString("BackUpAction.2"), total);
      File srcFile = new File(srcPath);
      File dstFile = new File(dstPath);
      boolean success = ZipFileUtil.createZipFile(srcFile,dstFile,monitor);
      // A failed or cancelled run can leave a partly written zip, which is deleted so that no
      // incomplete backup is left at the destination.
      if (!success && dstFile.exists()){
      	dstFile.delete();
      }
      monitor.done();
      // createZipFile only returns false, so the failure is raised here for run() to report.
      if (!success && monitor.isCanceled()) throw new InterruptedException();
      // Cancellation is checked first, so a cancelled run reaches the information dialog in run();
      // any other failure reaches the error dialog with the destination path as the message.
      if (!success) throw new InvocationTargetException(new IOException(dstPath));
		}
  }
}
