/*
 * Handles the end of a PDF download job scheduled by ResultView.fetchPDF. On a successful result
 * it records the saved file path and the PDF flag on the paper info, then queues a table refresh.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperInfo;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

final class PdfDownloadListener extends JobChangeAdapter {
	final ResultView resultView;
	private final PaperInfo article;
	private final String fileLocation;

	PdfDownloadListener(final ResultView aResultView, final PaperInfo anArticle, final String aFileLocation) {
		resultView = aResultView;
		this.article = anArticle;
		fileLocation = aFileLocation;
	}

	public void done(final IJobChangeEvent event) {
		// A failed or cancelled job leaves the paper info untouched. This includes the
		// CANCEL_STATUS the job returns when the download throws.
		if (event.getResult().isOK()) {
			if (IPapersPlugin.log.isDebugEnabled())
				IPapersPlugin.log.debug("PDF download done");
			this.article.setFilepath(fileLocation);
			this.article.setFlag(Paper.ARTICLE_PDF);
			// done runs on the job's thread: the table is refreshed on the display thread
			resultView.tableviewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					resultView.tableviewer.refresh();
				}
			});
		}
	}
}
