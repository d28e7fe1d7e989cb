/*
 * Each serializer runs an identity Transformer over a DOM node. DomToFile streams the result
 * straight to a file, while the zip variants first collect it in a ByteArrayOutputStream and then
 * write it into ZipOutputStream entries. createZipFile walks a file or folder tree recursively
 * through PutFileInZipOutputStream. Both that walk and ByteArrayOutputStreamToZipFile copy data
 * into entries through writeZipOutputStream. The two SWT dialog helpers only propose a timestamped
 * file name and return the chosen path, leaving the writing to the other methods. No fields are
 * kept, so calls are independent of each other.
 */
package jp.quadevex.concierge.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * Static helpers that serialize DOM documents to plain or zipped XML files, zip files or folders,
 * and open SWT save dialogs. Every method swallows its exceptions; only
 * ByteArrayOutputStreamToZipFile tells its caller, by returning false, that the zip was not written.
 */
public class DomWriter extends Object {

	public DomWriter() {
	}

	/*
	 * DOMをファイルに出力する
	 */
	public static void DomToFile(Document doc, File outFile) {
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();	//インスタンスの作成
			Transformer transformer;	//DOMドキュメントをあるフォームから別のフォームに変換するクラス

			// With no stylesheet, newTransformer gives an identity transform, so the DOM is copied
			// to the output unchanged using the default output settings.
			transformer = tf.newTransformer();
			
			// ドキュメントを表すオブジェクトを作成
			DOMSource domSource = new DOMSource();

			domSource.setNode(doc);	//入力するドキュメント内容をDOMSourceクラスに設定
			// 出力結果を保存するオブジェクトを作成
			StreamResult result = new StreamResult();
			// The file is created only after the transformer exists, so a failure above leaves
			// outFile untouched; the finally closes the stream even when transform throws, which
			// can leave a partly written file behind.
			FileOutputStream fos = new FileOutputStream(outFile);
			try {
				result.setOutputStream(fos);
				transformer.transform(domSource,result);	//DOMSourceの内容をStreamResultに変換
			} finally {
				fos.close();
			}
		} catch(Exception e){
		}
		
	}

	/*
	 * DOMを出力、ZIPに圧縮する
	 */
	public static void DomToZipFile(Document doc, String entryName, File outFile) {
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();	//インスタンスの作成
			Transformer transformer;	//DOMドキュメントをあるフォームから別のフォームに変換するクラス

			transformer = tf.newTransformer();
			
			// ドキュメントを表すオブジェクトを作成
			DOMSource domSource = new DOMSource();

			domSource.setNode(doc);	//入力するドキュメント内容をDOMSourceクラスに設定
			// 出力結果を保存するオブジェクトを作成
			StreamResult result = new StreamResult();
			// The XML is gathered in memory first because ByteArrayOutputStreamToZipFile takes the
			// finished bytes, not a live stream.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			result.setOutputStream(baos);
			
			transformer.transform(domSource,result);	//DOMSourceの内容をStreamResultに変換
			
			// entryName becomes the name of the single entry inside outFile; the boolean result is
			// ignored here.
			ByteArrayOutputStreamToZipFile(baos,entryName,outFile);

			// This closes baos, which has no effect on a ByteArrayOutputStream; its bytes were
			// already copied out at this point.
			result.getOutputStream().close();
		} catch(Exception e){
		}
	}

	/*
	 * DOMを出力、ZIPに圧縮する
	 */
	public static void DomToZipFileWithHead(Document doc, String entryName, File outFile) {
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();	//インスタンスの作成
			Transformer transformer;	//DOMドキュメントをあるフォームから別のフォームに変換するクラス

			transformer = tf.newTransformer();
			
			// ドキュメントを表すオブジェクトを作成
			DOMSource domSource = new DOMSource();

			domSource.setNode(doc);	//入力するドキュメント内容をDOMSourceクラスに設定
			// 出力結果を保存するオブジェクトを作成
			StreamResult result = new StreamResult();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			result.setOutputStream(baos);
			
			transformer.transform(domSource,result);	//DOMSourceの内容をStreamResultに変換
			
			// The same bytes are zipped twice: first into the throwaway buffer tos, then into
			// outFile.
			ByteArrayOutputStream tos = null;
			FileOutputStream fos = null;
			ZipOutputStream zos = null;
			ByteArrayInputStream bais = null;
			
			try {
				byte buf[] = baos.toByteArray();
				bais = new ByteArrayInputStream(buf); 
				
				// Compressed to tos
				tos = new ByteArrayOutputStream();
				zos = new ZipOutputStream(tos);
				
				ZipEntry ze = null;
				int size;
				byte buff[];
				try {
					// create zip entries & put
					ze = new ZipEntry(entryName);
					// When closeEntry ends this deflated entry, ZipOutputStream records its
					// uncompressed size, compressed size and CRC in ze, and those values are what
					// this first pass leaves behind.
					zos.putNextEntry(ze);
			
					// Reads in 1 MiB slices until bais.read returns -1; an empty document still
					// yields one empty entry.
					buff = new byte[1024*1024];
					size = 0;
					while((size = bais.read(buff, 0, 1024*1024))!=-1){
						zos.write(buff,0,size);
					}
					zos.closeEntry();
					buff = null;
				} catch (Exception e) {
				}
				// finish completes the in-memory archive, and tos is then dropped, since only the
				// values left in ze are needed.
				zos.finish();

				if(bais != null){
					try{
						bais.close();
					} catch(Exception e){
					}
					bais = null;
				}
				if(tos != null){
					try{
						tos.close();
					} catch(Exception e){
					}
					tos = null;
				}
				if(zos != null){
					try{
						zos.close();
					} catch(Exception e){
					}
					zos = null;
				}
				
				// The real file is opened only after the first pass, so outFile is not created
				// when the transform above failed.
				fos = new FileOutputStream(outFile);
				zos = new ZipOutputStream(fos);
				bais = new ByteArrayInputStream(buf); 

				try {
					// ze is reused rather than rebuilt from entryName, so this entry starts with
					// the size, compressed size and CRC that the first pass recorded.
					zos.putNextEntry(ze);
			
					buff = new byte[1024*1024];
					size = 0;
					while((size = bais.read(buff, 0, 1024*1024))!=-1){
						zos.write(buff,0,size);
					}
					zos.closeEntry();
					buff = null;
				} catch (Exception e) {
				}
				zos.finish();
			} catch(Exception e){
			}
			// These closes run even when the block above threw, so the file handle is released on
			// failure too.
			if(bais != null){
				try{
					bais.close();
				} catch(Exception e){
				}
				bais = null;
			}
			if(zos != null){
				try{
					zos.close();
				} catch(Exception e){
				}
				zos = null;
			}
			if(fos != null){
				try{
					fos.close();
				} catch(Exception e){
				}
				fos = null;
			}

			result.getOutputStream().close();
		} catch(Exception e){
		}
	}

	/*
	 * DOMを出力、ZIPに圧縮する
	 */
	public static void DomsToZipFileWithHead(ArrayList list, File outFile) {

		// zosAll and fos span the whole loop, so every document lands as an entry of one archive.
		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;

		try {
			// Each element is cast to Document; a bad element or a failed transform is caught per
			// iteration, so the loop goes on and that index is simply absent from the archive.
			for(int i=0;i<list.size();i++){
				try {
					Document doc = (Document)(list.get(i));
					// Entries are named by list position, e.g. the third document becomes 2.xml,
					// so names stay unique even when some documents are skipped.
					String entryName = (new StringBuffer()).append(i).append(".xml").toString();
					
					TransformerFactory tf = TransformerFactory.newInstance();	//インスタンスの作成
					Transformer transformer;	//DOMドキュメントをあるフォームから別のフォームに変換するクラス
		
					transformer = tf.newTransformer();
					
					// ドキュメントを表すオブジェクトを作成
					DOMSource domSource = new DOMSource();
		
					domSource.setNode(doc);	//入力するドキュメント内容をDOMSourceクラスに設定
					// 出力結果を保存するオブジェクトを作成
					StreamResult result = new StreamResult();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					result.setOutputStream(baos);
					
					transformer.transform(domSource,result);	//DOMSourceの内容をStreamResultに変換
					
					ByteArrayOutputStream tos = null;
					ZipOutputStream zos = null;
					ByteArrayInputStream bais = null;
					
					try {
						byte buf[] = baos.toByteArray();
						bais = new ByteArrayInputStream(buf); 
						
						// Compressed to tos
						tos = new ByteArrayOutputStream();
						// As in DomToZipFileWithHead, this in-memory pass leaves the size,
						// compressed size and CRC in ze before ze is reused for zosAll.
						zos = new ZipOutputStream(tos);
						
						ZipEntry ze = null;
						int size;
						byte buff[];
						try {
							// create zip entries & put
							ze = new ZipEntry(entryName);
							zos.putNextEntry(ze);
					
							buff = new byte[1024*1024];
							size = 0;
							while((size = bais.read(buff, 0, 1024*1024))!=-1){
								zos.write(buff,0,size);
							}
							zos.closeEntry();
							buff = null;
						} catch (Exception e) {
						}
						zos.finish();
		
						if(bais != null){
							try{
								bais.close();
							} catch(Exception e){
							}
							bais = null;
						}
						if(tos != null){
							try{
								tos.close();
							} catch(Exception e){
							}
							tos = null;
						}
						if(zos != null){
							try{
								zos.close();
							} catch(Exception e){
							}
							zos = null;
						}
						
						// The output file and archive are opened lazily by the first document that
						// reaches here and then reused for the rest.
						if(fos==null){
							fos = new FileOutputStream(outFile);
						}
						if(zosAll==null){
							zosAll = new ZipOutputStream(fos);
						}
						bais = new ByteArrayInputStream(buf); 
		
						try {
							zosAll.putNextEntry(ze);
					
							buff = new byte[1024*1024];
							size = 0;
							while((size = bais.read(buff, 0, 1024*1024))!=-1){
								zosAll.write(buff,0,size);
							}
							zosAll.closeEntry();
							buff = null;
						} catch (Exception e) {
						}
					} catch(Exception e){
					}
					if(bais != null){
						try{
							bais.close();
						} catch(Exception e){
						}
						bais = null;
					}
		
					result.getOutputStream().close();
				} catch(Exception e){
				}
			}
			
			// With an empty list zosAll is still null, so this call throws, the outer catch ends
			// the method and no file is created.
			zosAll.finish();

			if(zosAll != null){
				try{
					zosAll.close();
				} catch(Exception e){
				}
				zosAll = null;
			}
			if(fos != null){
				try{
					fos.close();
				} catch(Exception e){
				}
				fos = null;
			}
		} catch(Exception e){
		}
	}

	/**
	 * Proposes a 14-digit local timestamp in yyyyMMddHHmmss form plus .xml as the name, and
	 * returns the chosen path, or null if the user cancels; nothing is written here.
	 */
	public static String XmlSaveDialog(Shell parent){
		FileDialog dialog = new FileDialog(parent,SWT.SAVE);
		// Filter names and extensions are matched by index, so both arrays must keep the same
		// order and length.
		dialog.setFilterNames(new String[]{"XML Files","All Files (*.*)"});
		dialog.setFilterExtensions(new String[]{"*.xml","*.*"});
		Date dNow = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		dialog.setFileName((new StringBuffer()).append(dateFormat.format(dNow)).append(".xml").toString());
		dialog.setText("Export XML");
		String resultPath = dialog.open();
		
		return resultPath;
	}

	public static void createZipFile(File srcFile, File destFile){

		// A missing source returns before destFile is opened, so no empty archive is created.
		if(!srcFile.exists()){
			return;
		}
		
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			fos = new FileOutputStream(destFile);
			zos = new ZipOutputStream(fos);
			// An empty prefix makes the source's own name the top-level entry, e.g. a folder docs
			// holding a.txt gives entries docs/ and docs/a.txt.
			PutFileInZipOutputStream(zos,srcFile,"");
			zos.finish();
		} catch (Exception e) {
		}
		if(zos != null){
			try{
				zos.close();
			} catch(Exception e){
			}
			zos = null;
		}
		if(fos != null){
			try{
				fos.close();
			} catch(Exception e){
			}
			fos = null;
		}
	}
	
	/**
	 * path is the entry prefix, either empty or ending in '/'; files become one entry, and folders
	 * add their own name plus '/' to the prefix before recursing.
	 */
	private static void PutFileInZipOutputStream(ZipOutputStream zos, File srcFile, String path){
		
		if(srcFile.isFile()){
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			try {
				fis = new FileInputStream(srcFile);
				bis = new BufferedInputStream(fis);
				writeZipOutputStream(zos,(new StringBuffer()).append(path).append(srcFile.getName()).toString(),bis);
			} catch (Exception e) {
			}

			if(bis != null){
				try{
					bis.close();
				} catch(Exception e){
				}
				bis = null;
			}
			if(fis != null){
				try{
					fis.close();
				} catch(Exception e){
				}
				fis = null;
			}
		} else {
			try {
				// The trailing '/' marks a directory entry; it is written even for an empty
				// folder, so empty folders survive in the archive.
				ZipEntry zed = new ZipEntry((new StringBuffer()).append(path).append(srcFile.getName()).append("/").toString());
				zos.putNextEntry(zed);
				zos.closeEntry();
				
				// Entry order follows listFiles, which has no fixed order; if it returns null,
				// reading files.length throws and the catch drops this folder's contents but keeps
				// its entry.
				File[] files = srcFile.listFiles();
				for(int i=0;i<files.length;i++){
					PutFileInZipOutputStream(zos,files[i],(new StringBuffer()).append(path).append(srcFile.getName()).append("/").toString());
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Copies is into a new entry named name in 1 MiB chunks and closes the entry; is itself is not
	 * closed and stays with the caller.
	 */
	private static void writeZipOutputStream(ZipOutputStream zos, String name, InputStream is) {
		
		try {
			ZipEntry ze = new ZipEntry(name);
			zos.putNextEntry(ze);
	
			byte[] buf = new byte[1024*1024];
			int size = 0;
			while((size = is.read(buf, 0, 1024*1024))!=-1){
				zos.write(buf,0,size);
			}
			zos.closeEntry();
			buf = null;
		} catch (Exception e) {
		}
	}
	
	/*
	 * ByteArrayOutputStreamの内容をZIPファイルに圧縮
	 */
	public static boolean ByteArrayOutputStreamToZipFile(ByteArrayOutputStream baos, String entryName, File outFile){
		
		// written becomes true only after finish returns; writeZipOutputStream catches its own
		// errors, so a failed copy into the entry does not by itself make it false.
		boolean written = false;
		try{
			FileOutputStream fos = null;
			ZipOutputStream zos = null;
			ByteArrayInputStream bais = null;
			
			try {
				fos = new FileOutputStream(outFile);
				zos = new ZipOutputStream(fos);
				
				byte buf[] = baos.toByteArray();
				bais = new ByteArrayInputStream(buf); 
				writeZipOutputStream(zos,entryName,bais);
				zos.finish();
				written = true;
			} catch(Exception e){
			}
			if(bais != null){
				try{
					bais.close();
				} catch(Exception e){
				}
				bais = null;
			}
			if(zos != null){
				try{
					zos.close();
				} catch(Exception e){
				}
				zos = null;
			}
			if(fos != null){
				try{
					fos.close();
				} catch(Exception e){
				}
				fos = null;
			}
		} catch(Exception e){
		}
		return written;
	}
	
	/*
	 * ZIPファイルの中身を出力に表示
	 */
	public static void UnZipToLog(String filename){
		
		// Prints each entry name to standard output, tagging the ones ZipEntry reports as
		// directories (names ending in '/'); nothing is extracted.
		try{
			ZipFile zipFile = new ZipFile(filename);
			try {
			Enumeration all = zipFile.entries();
			while (all.hasMoreElements()) {
				ZipEntry e = (ZipEntry) all.nextElement();
				if (e.isDirectory()) {
					System.out.println((new StringBuffer()).append("Directory = ").append(e.getName()).toString());
				}
				else {
					System.out.println((new StringBuffer()).append("File = ").append(e.getName()).toString());
				}
			}
			} finally {
				zipFile.close();
			}
		} catch(Exception e){
		}
		
	}
	
	/**
	 * ZIPSave Dialog
	 */
	public static String ZipSaveDialog(Shell parent, String filename){
		FileDialog dialog = new FileDialog(parent,SWT.SAVE);
		dialog.setFilterNames(new String[]{"ZIP Files","All Files (*.*)"});
		dialog.setFilterExtensions(new String[]{"*.zip","*.*"});
		
		// filename is a base name without extension, since .zip is always appended: report becomes
		// report.zip, and null falls back to the timestamp.
		if(filename==null){
			Date dNow = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			filename = dateFormat.format(dNow);
		}
		dialog.setFileName((new StringBuffer()).append(filename).append(".zip").toString());
		dialog.setText("Export ZIP");
		String resultPath = dialog.open();
		
		return resultPath;
	}
}
