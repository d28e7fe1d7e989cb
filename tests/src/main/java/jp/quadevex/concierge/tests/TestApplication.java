/*
 * Runs the JUnit suite of one phase on a worker thread while the program's own Application runs
 * the workbench on this thread. The worker waits for the main window, runs PHASE2 when
 * concierge.test.phase is "2" and PHASE1 otherwise, then closes the workbench, which lets
 * Application.start return. The counts are printed afterwards, and a run without a result counts
 * as one failure.
 */
package jp.quadevex.concierge.tests;

import jp.quadevex.concierge.framework.Application;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.internal.TextListener;

/**
 * Starts the program with its own Application and, once the main window is open, runs the tests
 * of the phase named by -Dconcierge.test.phase (1: first start, 2: after a restart), then closes
 * the workbench and prints "Tests: N passed, N failed".
 */
public class TestApplication implements IApplication {

	/**
	 * JUnitCore runs these classes in the order listed.
	 */
	static final Class<?>[] PHASE1 = { StartupTest.class, DatabaseTest.class, PrefixedQueryTest.class, ParserManagerTest.class,
			DataExtractorTest.class, DataDialogTest.class, BackupTest.class, TabulatorTest.class,
			IBooksViewTest.class, BookDialogTest.class, IBooksPreferenceTest.class, PresentationDialogTest.class,
			AccountPreferenceTest.class, UserInformationPreferenceTest.class, DatabasePreferenceTest.class, ExportReferenceTest.class,
			SearcherTest.class, LabNoteTest.class, IPapersTest.class, BackupManagerTest.class,
			RegistererTest.class, RegistererPreferenceTest.class, ProjectBrowserTest.class, PerspectiveTest.class,
			XoonipsLinkTest.class, XooNIpsPlatformPreferenceTest.class, IndexerTest.class, XooNIpsClientTest.class };
	static final Class<?>[] PHASE2 = { RestartTest.class, OlderPreferencesRestartTest.class, LabNoteUpdateTest.class, IPapersRestartTest.class,
			RegistererRestartTest.class };

	public Object start(IApplicationContext context) throws Exception {
		final Result[] result = new Result[1];
		Thread runner = new Thread(() -> {
			try {
				// Polls every 200 ms, up to 1500 times (about 300 s), until the workbench runs and
				// has a window.
				for (int i = 0; i < 1500 && (!PlatformUI.isWorkbenchRunning() || UI.window() == null); i++) Thread.sleep(200);
				JUnitCore core = new JUnitCore();
				core.addListener(new TextListener(System.out));
				result[0] = core.run("2".equals(System.getProperty("concierge.test.phase")) ? PHASE2 : PHASE1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				// Closing in finally ends the workbench even when the tests are interrupted, so
				// start does not hang.
				UI.sync(() -> PlatformUI.getWorkbench().close());
			}
		});
		runner.start();
		new Application().start(context);
		// Waits at most 60 s for the worker to finish after the workbench has stopped.
		runner.join(60000);
		// A missing result, when the tests never finished, is reported as one failure and no
		// passes.
		int failed = result[0] == null ? 1 : result[0].getFailureCount();
		int passed = result[0] == null ? 0 : result[0].getRunCount() - failed;
		if (result[0] != null) for (Failure f : result[0].getFailures()) System.out.println(f.getTrace());
		System.out.println("Tests: " + passed + " passed, " + failed + " failed");
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}
}
