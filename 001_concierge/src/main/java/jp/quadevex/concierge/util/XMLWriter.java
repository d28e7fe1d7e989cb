/*
 * Serializes W3C DOM documents to XML with a default JAXP Transformer and writes the bytes to a
 * plain file, to a single-entry ZIP, or to a ZIP holding many documents. The data-document exports
 * name each document by its DomImpl id. Each document goes out with a copy of the file or folder
 * found at DataDomImpl.getFilePath, either into a ZIP with "xml" and "files" directory entries or
 * into a plain folder. ExportDataDocumentToZipFileWithProgress runs ExportDataDocumentToZipFile on
 * a worker thread through ZipWithProgress, which reports one unit of work per document and can be
 * cancelled between documents. SaveXMLFileDialog supplies a save path for the caller to pass to
 * the file writers.
 */
package jp.quadevex.concierge.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * Stateless helpers: every member is static, and each call opens and closes its own streams.
 */
public class XMLWriter {

	/**
	 * Writes the whole document to outFile with a Transformer built without a stylesheet, so the
	 * DOM is copied as it stands. An existing file is overwritten. Exceptions do not reach the
	 * caller.
	 */
	public static void DocToXMLFile(Document doc, File outFile) {

		FileOutputStream fos = null;
		try {

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource domSource = new DOMSource();
			domSource.setNode(doc);
			StreamResult result = new StreamResult();
			fos = new FileOutputStream(outFile);
			result.setOutputStream(fos);
			transformer.transform(domSource, result);
			result.getOutputStream().close();

		} catch (Exception e) {

		} finally {
			// Closing fos again releases the file handle when transform throws before the close
			// above; a second close of an already closed FileOutputStream does nothing.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Serializes into memory first and then hands the bytes and the entry name to ZipFileUtil,
	 * which writes the archive.
	 */
	public static void DocToZipFile(Document doc, String entryName, File outFile) {

		try {

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource domSource = new DOMSource();
			domSource.setNode(doc);
			StreamResult result = new StreamResult();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			result.setOutputStream(baos);
			transformer.transform(domSource, result);

			ZipFileUtil.ByteArrayOutputStreamToZipFile(baos, entryName, outFile); 

			result.getOutputStream().close();

		} catch (Exception e) {

		}
	}

	/**
	 * Produces a ZIP holding one entry named entryName. It runs the same entry through two
	 * ZipOutputStreams: the first writes into a throwaway byte buffer and the second writes into
	 * outFile.
	 */
	public static void DocToZipFileWithHead(Document doc,
			String entryName, File outFile) {

		try {

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource domSource = new DOMSource();
			domSource.setNode(doc);
			StreamResult result = new StreamResult();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			result.setOutputStream(baos);
			transformer.transform(domSource, result);

			ByteArrayOutputStream tos = null;
			FileOutputStream fos = null;
			ZipOutputStream zos = null;
			ByteArrayInputStream bais = null;

			try {

				// buf is the serialized XML, and both passes read it through separate
				// ByteArrayInputStreams.
				byte[] buf = baos.toByteArray();
				bais = new ByteArrayInputStream(buf);
				tos = new ByteArrayOutputStream();
				zos = new ZipOutputStream(tos);

				ZipEntry ze = null;

				// A first pass into memory fills in the entry's sizes and CRC,
				// so the second pass writes them into the file's local header.
				try {
					ze = new ZipEntry(entryName);
					zos.putNextEntry(ze);

					// Copies in 1 MiB chunks. A 2.5 MiB document is written as reads of 1 MiB, 1
					// MiB and 0.5 MiB, and the next read returns -1.
					byte[] buff = new byte[1024 * 1024];
					int count;
					while ((count = bais.read(buff, 0, 1024 * 1024)) != -1) {
						zos.write(buff, 0, count);
					}
					zos.closeEntry();
					buff = null;
				} catch (Exception e) {

				}

				zos.finish();

				if (bais != null) {
					try {
						bais.close();
					} catch (Exception e) {

					}
					bais = null;
				}
				if (tos != null) {
					try {
						tos.close();
					} catch (Exception e) {

					}
					tos = null;
				}
				if (zos != null) {
					try {
						zos.close();
					} catch (Exception e) {

					}
					zos = null;
				}

				// The in-memory archive is discarded. Only this second stream writes to disk.
				fos = new FileOutputStream(outFile);
				zos = new ZipOutputStream(fos);
				bais = new ByteArrayInputStream(buf);

				try {
					// This reuses the ZipEntry that the first pass closed, not a new one with the
					// same name, so the values that pass recorded go into the header.
					zos.putNextEntry(ze);

					byte[] buff = new byte[1024 * 1024];
					int count;
					while ((count = bais.read(buff, 0, 1024 * 1024)) != -1) {
						zos.write(buff, 0, count);
					}
					zos.closeEntry();
					buff = null;
				} catch (Exception e) {

				}

				zos.finish();

			} catch (Exception e) {

			}

			if (bais != null) {
				try {
					bais.close();
				} catch (Exception e) {

				}
				bais = null;
			}
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception e) {

				}
				zos = null;
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
				fos = null;
			}

			result.getOutputStream().close();

		} catch (Exception e) {

		}
	}

	/**
	 * Builds one ZIP from all documents, with entries named by list position: "0.xml", "1.xml" and
	 * so on. Each document gets the same two-pass treatment as DocToZipFileWithHead, but the
	 * second pass goes into the shared zosAll.
	 */
	public static void DocsToZipFileWithHead(ArrayList<Document> docs,
			File outFile) {

		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;

		try {
			for (int i = 0; i < docs.size(); i++) {
				try {

					Document doc = docs.get(i);
					// The entry name comes from the index, not from any id in the document, so
					// names stay unique within the archive.
					String entryName = String.valueOf(i) + ".xml";

					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					DOMSource domSource = new DOMSource();
					domSource.setNode(doc);
					StreamResult result = new StreamResult();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					result.setOutputStream(baos);
					transformer.transform(domSource, result);

					ByteArrayOutputStream tos = null;
					ZipOutputStream zos = null;
					ByteArrayInputStream bais = null;

					try {

						byte[] buf = baos.toByteArray();
						bais = new ByteArrayInputStream(buf);
						tos = new ByteArrayOutputStream();
						zos = new ZipOutputStream(tos);

						ZipEntry ze = null;

						try {
							ze = new ZipEntry(entryName);
							zos.putNextEntry(ze);

							byte[] buff = new byte[1024 * 1024];
							int count;
							while ((count = bais.read(buff, 0, 1024 * 1024)) != -1) {
								zos.write(buff, 0, count);
							}
							zos.closeEntry();
							buff = null;
						} catch (Exception e) {

						}

						zos.finish();

						if (bais != null) {
							try {
								bais.close();
							} catch (Exception e) {

							}
							bais = null;
						}
						if (tos != null) {
							try {
								tos.close();
							} catch (Exception e) {

							}
							tos = null;
						}
						if (zos != null) {
							try {
								zos.close();
							} catch (Exception e) {

							}
							zos = null;
						}

						// The file and the archive stream are opened on the first document that
						// reaches this point and are reused for all later documents.
						if (fos == null) {
							fos = new FileOutputStream(outFile);
						}
						if (zosAll == null) {
							zosAll = new ZipOutputStream(fos);
						}
						bais = new ByteArrayInputStream(buf);

						try {
							zosAll.putNextEntry(ze);

							byte[] buff = new byte[1024 * 1024];
							int count;
							while ((count = bais.read(buff, 0, 1024 * 1024)) != -1) {
								zosAll.write(buff, 0, count);
							}
							zosAll.closeEntry();
							buff = null;
						} catch (Exception e) {

						}

					} catch (Exception e) {

					}

					if (bais != null) {
						try {
							bais.close();
						} catch (Exception e) {

						}
						bais = null;
					}

					result.getOutputStream().close();
				} catch (Exception e) {

				}

			}

			// finish writes the archive's central directory after the last entry. The finally
			// block below then closes the streams.
			zosAll.finish();
		} catch (Exception e) {

		} finally {
			if (zosAll != null) {
				try {
					zosAll.close();
				} catch (Exception e) {

				}
				zosAll = null;
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
				fos = null;
			}
		}
	}

	/**
	 * Returns the path the user picked, or null when the dialog is cancelled.
	 */
	public static String SaveXMLFileDialog(Shell shell) {

		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterNames(new String[] {
				FrameworkPlugin.getString("XMLWriter.1"),
				FrameworkPlugin.getString("XMLWriter.2")
		});
		// Filters pair by position with the two localized names above: XML files first, then all
		// files.
		dialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
		Date dNow = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The default name is the current local time as fourteen digits, year down to second,
		// followed by ".xml".
		dialog.setFileName(dateFormat.format(dNow) + ".xml");
		dialog.setText(FrameworkPlugin.getString("XMLWriter.0"));

		String resultPath = dialog.open();

		return resultPath;

	}

	public static void ExportDataDocumentToZipFileWithProgress(
			ArrayList<Document> docs, File outFile, Shell shell) {

		// A failure or a cancellation is told to the user here, as outFile may then be missing
		// or hold only part of the documents.
		try {

			// run(true, true, ...) runs the export off the UI thread and shows a Cancel button. A
			// cancel surfaces as InterruptedException, and a failure inside the runnable surfaces
			// as InvocationTargetException.
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
			ZipWithProgress runnable = new ZipWithProgress(docs, outFile);
			pmd.run(true, true, runnable);

		} catch (InvocationTargetException e) {
			MessageDialog.openError(shell, "Export", "Export failed: " + e.getTargetException());
		} catch (InterruptedException e) {
			MessageDialog.openInformation(shell, "Export", "The export was cancelled; " + outFile + " may be incomplete.");
		} catch (Exception e) {
			MessageDialog.openError(shell, "Export", "Export failed: " + e);
		}

	}

	/**
	 * Adapts ExportDataDocumentToZipFile to the progress dialog's runnable contract, holding the
	 * arguments until the dialog calls run.
	 */
	private static class ZipWithProgress implements IRunnableWithProgress
	{

		private ArrayList<Document> docs = null;
		private File outFile = null;

		public ZipWithProgress(ArrayList<Document> docs, File outFile)
		{
			this.docs = docs;
			this.outFile = outFile;
		}

		/**
		 * The total work is the document count, and ExportDataDocumentToZipFile calls worked(1)
		 * once per finished document, so the bar reaches its end exactly at the last one.
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
		{
			monitor.beginTask("Export Data Document", docs.size());
			try 
			{
				
				XMLWriter.ExportDataDocumentToZipFile(docs, outFile, monitor);
				
			}
			catch(InvocationTargetException excp)
			{
				throw excp;
			}
			catch(InterruptedException excp) 
			{
				throw excp;
			}
			catch(Exception excp)
			{
				// run may only throw these two checked types, so any other failure is wrapped so
				// that the dialog passes it on to the caller.
				throw new InvocationTargetException(excp);
			}
			finally
			{
				// done runs on success, failure and cancel alike.
				monitor.done();
			}
		}

	}

	/**
	 * Writes "xml/<id>.xml" for each document and, when the document references an existing file
	 * or folder, a copy of it under "files/<id>". It returns without creating outFile when either
	 * argument is null or the list is empty. Exceptions propagate to the caller after the streams
	 * are closed.
	 */
	public static void ExportDataDocumentToZipFile(ArrayList<Document> docs, File outFile, IProgressMonitor monitor) throws Exception
	{
		if (outFile == null || docs == null) return;
		if (docs.size() == 0) return;

		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;

		try
		{

			if (fos == null)
			{
				fos = new FileOutputStream(outFile);
			}
			if (zosAll == null)
			{
				zosAll = new ZipOutputStream(fos);
			}

				// Directory entries for the two top-level folders. Starting the second entry
				// closes the first one.
				zosAll.putNextEntry(new ZipEntry("xml" + ZipFileUtil.separator));
				zosAll.putNextEntry(new ZipEntry("files" + ZipFileUtil.separator));
				zosAll.closeEntry();

				for (int i = 0; i < docs.size(); i++) {

					Document doc = docs.get(i);
					// The id names both of this document's entries. Two documents with the same id
					// would give a duplicate entry name, which ZipOutputStream rejects with a
					// ZipException, ending the export.
					long id = DomImpl.getID(doc);

					try
					{
						StreamResult result = null;

						try 
						{

							String entryName = "xml" + ZipFileUtil.separator +
									String.valueOf(id) + ".xml";

							TransformerFactory tf = TransformerFactory.newInstance();
							Transformer transformer = tf.newTransformer();
							DOMSource domSource = new DOMSource();
							domSource.setNode(doc);
							result = new StreamResult();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							result.setOutputStream(baos);
							transformer.transform(domSource, result);


							ByteArrayInputStream bais = null;

							try {
								
								byte[] data = baos.toByteArray();
								bais = new ByteArrayInputStream(data);
								
								// The stream given to createTempZipEntry is closed and replaced by
								// a fresh stream over the same bytes before writeZipOutputStream
								// reads it, so the second call starts at the first byte.
								ZipEntry ze = ZipFileUtil.createTempZipEntry(entryName, bais, 0L, null);

								if (bais != null)
								{
									try 
									{
										bais.close();
									} 
									catch (Exception e) 
									{

									}
									bais = null;
								}

								if (fos == null) fos = new FileOutputStream(outFile);
								if (zosAll == null) zosAll = new ZipOutputStream(fos);
								bais = new ByteArrayInputStream(data);
								ZipFileUtil.writeZipOutputStream(zosAll, ze, bais, null);
								
							}
							catch (InterruptedException excp)
							{
								throw excp;
							}
							catch (IOException excp)
							{
								throw excp;
							}
							catch (Exception excp)
							{
								throw excp;
							}
							finally
							{
								if (bais != null)
								{
									try 
									{
										bais.close();
									} 
									catch (Exception e) 
									{

									}
									bais = null;
								}
							}
						}
						catch (InterruptedException excp)
						{
							throw excp;
						}
						catch (IOException excp)
						{
							throw excp;
						}
						catch (Exception excp) 
						{
							throw excp;
						}
						finally
						{
							if (result != null)
							{
								result.getOutputStream().close();
								result = null;
							}
						}

					}
					catch (InterruptedException excp)
					{
						throw excp;
					}
					catch (IOException excp)
					{
						throw excp;
					}
					catch (Exception excp) 
					{
						throw excp;
					}

					try
					{
						String srcPath = DataDomImpl.getFilePath(doc);
						if (srcPath != null && srcPath.length() > 0)
						{
							File srcFile = new File(srcPath);
							if (srcFile.exists())
							{
								String entryName = "files" + ZipFileUtil.separator +
										String.valueOf(id);



								// A referenced folder becomes a directory entry "files/<id>/" that
								// carries the folder's modification time. Each direct child is
								// then added under that prefix through ZipFileUtil.
								if (srcFile.isFile() == false)
								{

									ZipEntry ze = new ZipEntry(entryName + ZipFileUtil.separator);
									ze.setTime(srcFile.lastModified());
									zosAll.putNextEntry(ze);
									zosAll.closeEntry();
									File[] files = srcFile.listFiles();
									for (int j = 0; j < files.length; j++)
									{
										ZipFileUtil.PutFileInZipOutputStream(zosAll,
												files[j], entryName + ZipFileUtil.separator, null, false);
									}
								}
								else
								{
									// The extension comes from the document's stored file name,
									// not from srcPath. With id 42 and a stored name "report.pdf"
									// the entry is "files/42.pdf"; with no extension it stays
									// "files/42".
									String filename = DataDomImpl.getFileName(doc);
									if (filename != null)
									{
										String extension = FilenameUtils.getExtension(filename);
										if (extension != null && extension.length() > 0)
										{
											entryName = entryName + "." + extension;
										}
									}

									FileInputStream fis = null;
									BufferedInputStream bis = null;

									try
									{
										fis = new FileInputStream(srcFile);
										bis = new BufferedInputStream(fis);

										ZipEntry ze = ZipFileUtil.createTempZipEntry(entryName, bis, 
												srcFile.lastModified(), null);

										if (bis != null)
										{
											try 
											{
												bis.close();
											} 
											catch (Exception e) 
											{

											}
											bis = null;
										}
										if (fis != null)
										{
											try
											{
												fis.close();
											}
											catch (Exception e)
											{

											}
											fis = null;
										}

										// The file is opened again so that writeZipOutputStream
										// reads it from the start.
										fis = new FileInputStream(srcFile);
										bis = new BufferedInputStream(fis);

										ZipFileUtil.writeZipOutputStream(zosAll, ze, bis, null);
									}
									finally 
									{
										if (bis != null)
										{
											try 
											{
												bis.close();
											} 
											catch (Exception e) 
											{

											}
											bis = null;
										}
										if (fis != null)
										{
											try 
											{
												fis.close();
											} 
											catch (Exception e) 
											{

											}
											fis = null;
										}
									}
								}

							}
						}
					} 
					catch (InterruptedException excp)
					{
						throw excp;
					}
					catch (IOException excp)
					{
						throw excp;
					}
					catch (Exception excp) 
					{
						throw excp;
					}

					// Cancellation is checked only after all of a document's entries are written.
					// A cancel therefore stops between documents, and the archive keeps only whole
					// documents.
					if (monitor != null)
					{
						if (monitor.isCanceled()) throw new InterruptedException("Cancel has been requested.");
						monitor.worked(1);
					}

				}

			// finish completes the archive on the normal path. The finally block below closes
			// zosAll and fos on every path, including cancel.
			zosAll.finish();

		}
		catch (InterruptedException excp)
		{
			throw excp;
		}
		catch(IOException excp)
		{
			throw excp;
		}
		catch(Exception excp)
		{
			throw excp;
		}
		finally
		{
			if (zosAll != null)
			{
				try 
				{
					zosAll.close();
				} 
				catch (Exception e) 
				{

				}
				zosAll = null;
			}
			if (fos != null)
			{
				try 
				{
					fos.close();
				} 
				catch (Exception e) 
				{

				}
				fos = null;
			}
		}
		
	}
	
	/**
	 * Writes each document as "<id>.xml" into folder, plus a copy of its referenced regular file
	 * as "<id>.<ext>". It asks the user before replacing an existing file. An error on one
	 * document is printed and the loop moves on to the next.
	 */
	public static void ExportDataDocumentToXMLFile(
			ArrayList<Document> docs, File folder, Shell shell) {

		if (folder == null || docs == null) return;
		
		// mkdir creates only the last path level. When a parent is missing, the folder stays
		// absent, the isDirectory check below fails and nothing is written.
		if (folder.exists() == false) folder.mkdir();

		if (folder.isDirectory())
		{

			for (int i = 0; i < docs.size(); i++) {

				try {
					
					Document datadoc = docs.get(i);
					long id = DomImpl.getID(datadoc);
					String filename = String.valueOf(id) + ".xml";
					File xmlFile = new File(folder, filename);

					if (xmlFile.exists())
					{
						
						String msg =
								"\"" + filename +
								FrameworkPlugin.getString("XMLWriter.10");
						boolean ans = 
								MessageDialog.openQuestion(shell, 
										FrameworkPlugin.getString("XMLWriter.24"), msg);
						// Declining the overwrite skips the whole document, including the copy of
						// its referenced file.
						if (!ans) continue;
						xmlFile.delete();
						
					}
					
					
					// The plugin id and version of the document's default type are stamped on the
					// root element only for this write. They are removed again afterwards.
					String typename = DataDomImpl.getDefaultType(datadoc);
					Document typedoc = TypeManager.getTypeDocument(typename);
					
					String pluginid = TypeDomImpl.getPluginID(typedoc);
					String version = TypeDomImpl.getVersion(typedoc);
					
					if (pluginid != null)
					{
						datadoc.getDocumentElement().setAttribute("pluginid", pluginid);
					}
					if (version != null)
					{
						datadoc.getDocumentElement().setAttribute("version", version);
					}
					
					DocToXMLFile(datadoc, xmlFile);

					// DocToXMLFile catches its own exceptions, so this removal also runs when the
					// write fails.
					if (pluginid != null)
					{
						datadoc.getDocumentElement().removeAttribute("pluginid");
					}
					if (version != null)
					{
						datadoc.getDocumentElement().removeAttribute("version");
					}
					
					String srcPath = DataDomImpl.getFilePath(datadoc);

					if (srcPath != null && srcPath.length() > 0) {
						File srcFile = new File(srcPath);

						if (srcFile.exists())
						{
							filename = String.valueOf(id);
							String originalFilename = DataDomImpl.getFileName(datadoc);
							if (originalFilename != null)
							{
								String extension = FilenameUtils.getExtension(originalFilename);
								if (extension != null && extension.length() > 0)
								{
									filename = filename + "." + extension;
								}
							}
							File dstFile = new File(folder, filename);
							
							try
							{
								// Only regular files are copied here; a referenced folder is left
								// out of a folder export.
								if (srcFile.isFile())
								{
									
									if (dstFile.exists())
									{
										String msg =
												"\"" + filename +
												FrameworkPlugin.getString("XMLWriter.14");
										boolean ans = 
												MessageDialog.openQuestion(shell, 
														FrameworkPlugin.getString("XMLWriter.15"), msg);
										// This continue moves the loop to the next document. The
										// XML file above is already written and stays.
										if (!ans) continue;
										dstFile.delete();
									}
									FileUtils.copyFile(srcFile, dstFile);
								}
							}
							catch (Exception e)
							{
								System.err.println(e.getMessage());
							}
							
						}

					}

				} catch (Exception exc) {

					System.err.println(exc.getMessage());

				}

			}
		}

	}
}
