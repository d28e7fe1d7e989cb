/*
 * Tests ZipFileUtil on its own: zipping the database folder, the cases where zipping or unzipping
 * returns false instead of producing a file, and unzipping into a folder that already holds a
 * folder of the same name.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.util.ZipFileUtil;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/** File > Back Up Data zips the database folder; its progress total is the number of files. */
public class BackupTest {

	@Test
	public void backupHoldsEveryFileOfTheDatabase() throws Exception {
		File db = new File(FrameworkPlugin.getLocalDatabaseDirectory());
		File zip = File.createTempFile("backup", ".zip");
		zip.deleteOnExit();
		assertTrue(ZipFileUtil.createZipFile(db, zip, new NullProgressMonitor()));
		int files = 0;
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(z.entries())) {
				// Every entry must begin with the folder's own name, so the zip holds the folder
				// itself and not only its contents.
				assertTrue(e.getName(), e.getName().startsWith(db.getName() + "/"));
				if (!e.isDirectory()) files++;
			}
			// Directory entries are stored too, with a trailing slash. They are left out of the
			// file count above.
			assertTrue(z.getEntry(db.getName() + "/data/") != null);
		}
		assertTrue(files > 0);
		// The file count must equal filesTotal, which serves as the progress total.
		assertEquals(files, ZipFileUtil.filesTotal(db));
	}

	@Test
	public void missingFolderGivesNoBackup() throws Exception {
		File zip = File.createTempFile("backup", ".zip");
		// The temp file is deleted so the test can check that a failed backup leaves no zip
		// behind. A null monitor must be accepted as well.
		zip.delete();
		assertFalse(ZipFileUtil.createZipFile(new File(zip.getPath() + ".missing"), zip, null));
		assertFalse(zip.exists());
	}

	@Test
	public void zipThatCannotBeWrittenSaysSo() throws Exception {
		java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
		xml.write("<a/>".getBytes());
		File dir = java.nio.file.Files.createTempDirectory("zip").toFile();
		assertTrue(ZipFileUtil.ByteArrayOutputStreamToZipFile(xml, "a.xml", new File(dir, "a.zip")));
		// When the target's parent folder does not exist, the method must return false instead of
		// throwing.
		assertFalse(ZipFileUtil.ByteArrayOutputStreamToZipFile(xml, "a.xml", new File(dir, "missing/a.zip")));
	}

	@Test
	public void fileThatIsNoZipIsNotExtracted() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("unzip").toFile();
		File data = new File(dir, "data"), zip = new File(dir, "data.zip"), text = new File(dir, "text.zip");
		data.mkdir();
		java.nio.file.Files.writeString(new File(data, "a.txt").toPath(), "a");
		assertTrue(ZipFileUtil.createZipFile(data, zip, null));
		assertTrue(ZipFileUtil.UnZip(zip.getPath(), dir.getPath()));
		// "data" already exists in dir, so the extracted folder must land beside it as "data 2".
		assertTrue(new File(dir, "data 2/data/a.txt").isFile());
		java.nio.file.Files.writeString(text.toPath(), "no zip");
		assertFalse(ZipFileUtil.UnZip(text.getPath(), dir.getPath()));
	}
}
