/*
 * Runs a repository search as a background Eclipse job and adds the hits, in blocks of ten, to a
 * list the caller passed in, refreshing a table viewer after each block. The constructor only
 * stores the session, query, viewer and target list. run does the search, reports one unit of
 * progress per item and checks for cancellation before each block. A block that fails with a
 * general exception is retried item by item, so one bad entry does not drop its neighbours.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsQuery;
import jp.quadevex.xoonips.XooNIpsSearchResult;
import jp.quadevex.xoonips.XooNIpsSession;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TableViewer;

public class SearchJob extends Job {
    private XooNIpsSession xoonipsSession = null;
    private XooNIpsQuery xnpQuery = null;
    /**
     * Caller-owned list that run appends to; items already added stay there after cancellation or
     * failure.
     */
    private ArrayList<XooNIpsSimpleItem> result= null;
    private String actionName = null;
    private TableViewer tableViewer = null;

    public SearchJob(final String name, final String actionParamName, final TableViewer tableParamViewer, final XooNIpsSession session, final XooNIpsQuery param, final ArrayList<XooNIpsSimpleItem> added) {
        super(name);
        actionName = actionParamName;
        tableViewer = tableParamViewer;
        xoonipsSession = session;
        xnpQuery = param;
        result = added;
    }

    protected IStatus run(final IProgressMonitor monitor) {
        try {
            XooNIpsSearchResult xnpSearchResult = xoonipsSession.search(xnpQuery);
            int count = xnpSearchResult.getCount();
            System.out.println("XooNIpsSearchResult:" + count);
            // Total work equals the hit count, matching the single worked(1) call made for each
            // fetched item.
            monitor.beginTask(actionName + " \"" + xnpQuery.getQueryText() + "\"", count);
            XooNIpsSimpleItem[] xnpSimpleItems;
            int getsize = 10;
            for (int i = 0; i < count; i += 10) {
                if (monitor.isCanceled()) {
                    System.out.println("Table item size:" + result.size());
                    return Status.CANCEL_STATUS;
                }
                xnpSimpleItems = null;
                // Counts the items of this block already added, so the fallback resumes after them
                // instead of adding duplicates.
                int addedInBlock = 0;
                try {
                    // Only the last block can be short: for count 25 the blocks start at 0, 10 and
                    // 20, and the last one fetches 25 - 20 = 5 items.
                    if (10 > count - i) {
                        getsize = count - i;
                    }
                    xnpSimpleItems = xnpSearchResult.getXooNIpsSimpleItem(i, getsize);
                    XooNIpsSimpleItem xnpSimpleItem = null;
                    for (int n = 0; n < xnpSimpleItems.length; n++) {
                        xnpSimpleItem = xnpSimpleItems[n];
                        result.add(xnpSimpleItem);
                        addedInBlock++;
                        monitor.subTask(xnpSimpleItem.getTitle());
                        monitor.worked(1);
                    }
                    refreshTableViewer();
                    xnpSimpleItems = null;
                } catch (XooNIpsException excp) {
                    System.err.println("Fail number:" + i);
                    excp.printStackTrace();
                    xnpSimpleItems = null;
                } catch (Exception excp) {
                    System.err.println("Fail number:" + i);
                    excp.printStackTrace();
                    xnpSimpleItems = null;
                    // fall back to fetching the items of this block one by one
                    int count2 = getsize + i;
                    // For example, with i = 10 and three items added before the failure, this
                    // fetches j = 13 to 19 one at a time; each failure is logged and skipped.
                    for (int j = i + addedInBlock; j < count2; j++) {
                        try {
                            XooNIpsSimpleItem xnpSimpleItem = xnpSearchResult.getXooNIpsSimpleItem(j);
                            result.add(xnpSimpleItem);
                            monitor.subTask(xnpSimpleItem.getTitle());
                            monitor.worked(1);
                            xnpSimpleItem = null;
                        } catch (XooNIpsException excp3) {
                            System.err.println("Fail number:" + j);
                            excp3.printStackTrace();
                        } catch (Exception excp3) {
                            System.err.println("Fail number:" + j);
                            excp3.printStackTrace();
                        }
                    }
                    refreshTableViewer();
                }
            }
            System.out.println("Table item size:" + result.size());
            monitor.done();
        } catch (XooNIpsException excp) {
            excp.printStackTrace();
            // A failure of the search itself, or anything outside the per-block handlers, ends the
            // job with the cancel status.
            return Status.CANCEL_STATUS;
        } catch (Exception excp) {
            excp.printStackTrace();
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }
	
    private void refreshTableViewer() {
        // The job runs off the UI thread, and SWT widgets may only be touched on the display
        // thread, so the refresh is queued there with asyncExec and does not block the job.
        tableViewer.getControl().getDisplay().asyncExec(new Runnable(){ 
            public void run(){ 
                tableViewer.refresh(); 
            } 
        });
    }
}
