/*
 * Packs files and directory trees into zip archives, unpacks archives, and shows SWT file dialogs
 * for choosing zip paths. createZipFile walks the tree through PutFileInZipOutputStream, which
 * writes directory entries directly. For each regular file it compresses the file once in memory
 * with createTempZipEntry to obtain a filled-in entry, then streams the file again through
 * writeZipOutputStream. An optional IProgressMonitor is polled for cancellation throughout and
 * gets worked(1) per file, a count that filesTotal reproduces. UnZip extracts into a fresh folder
 * named after the archive and skips entries whose paths leave that folder.
 */
package jp.quadevex.concierge.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ZipFileUtil {

    /**
     * Zip entry names use this between path parts whatever the platform's File.separator is; a
     * trailing one marks an entry as a directory.
     */
    public static String separator = "/";

    /**
     * Returns true only when the whole tree was written and finished; a missing baseFile, any I/O
     * error or a cancellation gives false. The walk starts with an empty parent path, so the top
     * item's own name becomes the first path part: a directory docs holding a.txt yields entries
     * docs/ and docs/a.txt.
     */
    public static boolean createZipFile(
            File baseFile, 
            File zipFile, 
            IProgressMonitor   progressMonitor){
        
        boolean rc = false;
        
        if(!baseFile.exists()){
            return rc ;    
        }
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try{
            fos = new FileOutputStream(zipFile);
            zos =new ZipOutputStream(fos);
            
            PutFileInZipOutputStream(zos, baseFile, "", progressMonitor, true);
        
            // finish() completes the archive contents; both streams are then closed in finally
            // whether or not this succeeded.
            zos.finish();
            rc = true;
        } catch (Exception e) {
        } finally {
            if(zos != null){
                try{
                    zos.close();
                }catch (Exception e){}
                zos = null;
            }
            if(fos != null){
                try{
                    fos.close();
                }catch (Exception e){}
                fos = null;
            }
        }
        return rc;
    }
    
    /**
     * 引数で指定されたファイルをZipOutputStreamに出力する。
     * @param   zos         ZipOutputStream
     * @param   srcFile     [入力]出力対象のファイル。ディレクトリの場合は子ファイルも出力する。
     * @param   parentPath  [入力]親ディレクトリ 親は区切り文字で終わること
     * @param   progressMonitor [入力/出力]実行状況のモニタ 
     * @param   business    [入力]trueならファイルごとにprogressMonitor.worked(1)する。
     * @exception IOException  入出力エラーのとき。
     * @exception InterruptedException  ユーザによる処理の中断があったとき。
     *            progressMonitor が与えられたなら..
     *            progressMonitor.isCanceled()で判断する。
     */
    public static void PutFileInZipOutputStream(
    		ZipOutputStream zos,
    		File srcFile,
    		String parentPath,
    		IProgressMonitor progressMonitor,
    		boolean business)
            throws IOException, InterruptedException{
        //  キャンセルチェック
        if( (progressMonitor != null) && progressMonitor.isCanceled()){
            throw new InterruptedException("Cancel has been requested.");
        }
        // Anything that is not a regular file, including a path that does not exist, is stored as
        // an empty directory entry and its listing recursed into. listFiles() gives null for
        // non-directories, which becomes an empty array. The child prefix gains this name plus
        // separator, keeping the rule that parentPath ends with a separator.
        if( srcFile.isFile() == false){
	        ZipEntry zed = new ZipEntry(parentPath + srcFile.getName() + separator);
	        zed.setTime(srcFile.lastModified());
            zos.putNextEntry(zed);
            zos.closeEntry();
	        File[] files = srcFile.listFiles();
	        if(files == null){ files = new File[0]; }
	        for(int ii = 0; ii<files.length; ii++){
	    		PutFileInZipOutputStream(zos, files[ii], parentPath + srcFile.getName() + separator, progressMonitor, business);
	    	}
            return;
    	}
        if(progressMonitor != null){
            progressMonitor.subTask(srcFile.getAbsolutePath());
        }       
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try{
            //一旦、tempZipOutputStreamに入力して、圧縮率を調べる。
    		fis = new FileInputStream(srcFile);
            bis = new BufferedInputStream(fis);
            // The first pass compresses the whole file into memory only to get back an entry whose
            // sizes and CRC are filled in. The streams are closed and the file reopened because
            // the first pass consumed them.
            ZipEntry ze = createTempZipEntry(parentPath+ srcFile.getName(), bis, srcFile.lastModified(), progressMonitor);
            if(bis != null){
                try{
                    bis.close();
                }catch (Exception e){}
                bis = null;
            }
            if(fis != null){
                try{
                    fis.close();
                }catch (Exception e){}
                fis = null;
            }    		
            fis = new FileInputStream(srcFile);
            bis = new BufferedInputStream(fis);
            // The second pass writes the real data under the entry prepared by the first pass.
            writeZipOutputStream(zos, ze, bis, progressMonitor);
        } finally {
            if(bis != null){
                try{
                    bis.close();
                }catch (Exception e){}
                bis = null;
            }
            if(fis != null){
                try{
                    fis.close();
                }catch (Exception e){}
                fis = null;
            }
        }
        // The monitor is checked again after each file, so a cancel seen here stops before the
        // next entry; worked(1) is called only when business is true.
        if( (progressMonitor != null) ){
            if(progressMonitor.isCanceled()){
                throw new InterruptedException("Cancel has been requested.");
            }
            if(business){
                progressMonitor.worked(1);
            }
        }

        return;
    }

    /**
     * Counts the files PutFileInZipOutputStream reports with worked(1): every regular file in the
     * tree, directories not included. Like it, anything that is not a regular file is listed as a
     * directory.
     */
    public static int filesTotal(File srcFile){
        if(srcFile.isFile()){
            return 1;
        }
        int total = 0;
        File[] files = srcFile.listFiles();
        if(files == null){ files = new File[0]; }
        for(int ii = 0; ii<files.length; ii++){
            total += filesTotal(files[ii]);
        }
        return total;
    }
    
    /**
     * 引数で指定されたストリームをZipOutputStreamに出力する。
     * @param   zos ZipOutputStream
     * @param   entryName   	圧縮後のエントリ名
     * @param   is			[入力]圧縮前のバイトストリーム。
     * @param   time		[入力]ファイルの時刻。0の場合は設定しない。
     * @exception IOException  入出力エラーのとき。
     * @exception InterruptedException  ユーザによる処理の中断があったとき。
     *            progressMonitor が与えられたなら..
     *            progressMonitor.isCanceled()で判断する。
     */
    public static void writeZipOutputStream(ZipOutputStream zos, String entryName, InputStream is, long time, IProgressMonitor progressMonitor) 
    	throws IOException, InterruptedException{
    	// A time of 0 leaves the entry's time unset, which ByteArrayOutputStreamToZipFile relies
    	// on. Data is copied until end of stream, with a cancellation check before each chunk is
    	// written.
    	try{
    		ZipEntry ze = new ZipEntry(entryName);
    		if(time != 0){
    			ze.setTime(time);
    		}
	        zos.putNextEntry(ze);

	        //	圧縮
	        byte [] buf = new byte[8092];
	        int count;
	        while ((count = is.read(buf, 0, buf.length)) != -1){
	            //	キャンセルチェック
	            if(progressMonitor != null){
	            	if(progressMonitor.isCanceled()){
	        			throw new InterruptedException("Cancel has been requested.");
	            	}
	            }
	            zos.write(buf,0,count);
	        }
	        buf = null;
    	}finally{
 	        // The entry is closed on every exit, including cancellation and read errors, so the
 	        // ZipOutputStream is not left with an open entry.
 	        zos.closeEntry();
    	}
        return;
    }
    
    /**
     * 引数で指定されたストリームをZipOutputStreamに出力する。
     * @param   zos ZipOutputStream
     * @param   ze   	ZipEntry
     * @param   is			[入力]圧縮前のバイトストリーム。
     * @exception IOException  入出力エラーのとき。
     * @exception InterruptedException  ユーザによる処理の中断があったとき。
     *            progressMonitor が与えられたなら..
     *            progressMonitor.isCanceled()で判断する。
     */
    public static void writeZipOutputStream(ZipOutputStream zos, ZipEntry ze, InputStream is,  IProgressMonitor progressMonitor) 
    	throws IOException, InterruptedException{
    	// Same copy loop as the name-based overload, but with a caller-built entry, so whatever
    	// time and sizes ze already carries are used as they are.
    	try{
	        zos.putNextEntry(ze);

	        //	圧縮
	        byte [] buf = new byte[8092];
	        int count;
	        while ((count = is.read(buf, 0, buf.length)) != -1){
	            //	キャンセルチェック
	            if(progressMonitor != null){
	            	if(progressMonitor.isCanceled()){
	        			throw new InterruptedException("Cancel has been requested.");
	            	}
	            }
	            zos.write(buf,0,count);
	        }
	        buf = null;
    	}finally{
 	        zos.closeEntry();
    	}
        return;
    }
    
    /**
     * ストリームの内容を圧縮したZipEntryを取得する。
     * @param   entryName   	圧縮後のエントリ名
     * @param   is	         [入力]圧縮対象のバイトストリーム。
     * @param   time		[入力]ファイルの時刻。
     * @return ZipEntry エントリ。
     * @exception IOException  入出力エラーのとき。
     * @exception InterruptedException  ユーザによる処理の中断があったとき。
     *            progressMonitor が与えられたなら..
     *            progressMonitor.isCanceled()で判断する。
     */
    public static ZipEntry createTempZipEntry(String entryName, InputStream is, long time, IProgressMonitor progressMonitor) 
	throws IOException, InterruptedException{
    	//	一度、ByteArrayOutputStreamに出力し、その出力から、ZipEntryを取得する。
    	ByteArrayOutputStream tos = new ByteArrayOutputStream();
    	ZipOutputStream zos = new ZipOutputStream(tos);
    	ZipEntry ze = new ZipEntry(entryName);
    	try{
    		if(time != 0){
    			ze.setTime(time);
    		}
	        zos.putNextEntry(ze);
	    	if(is != null){
	        	//	圧縮
	            byte [] buf = new byte[8092];
	            int count;
	            while ((count = is.read(buf, 0, buf.length)) != -1){
	                //	キャンセルチェック
	                if(progressMonitor != null){
	                	if(progressMonitor.isCanceled()){
	            			throw new InterruptedException("Cancel has been requested.");
	                	}
	                }
	                zos.write(buf,0,count);
	            }
	            buf = null;
	    	}
    	}finally{
	        // closeEntry and finish run even on cancel, so the in-memory zip is completed before
	        // both streams are closed.
	        zos.closeEntry();
	        zos.finish();

	        if(tos != null){
	            try{
	            	tos.close();
	            }catch (Exception e){}
	            tos = null;
	        }
	        if(zos != null){
	            try{
	            	zos.close();
	            }catch (Exception e){}
	            zos = null;
	        }
    	}
        return ze;
    }

    /**
     * ByteArrayOutputStreamから指定のZipファイルを作成する。
     * @param   baos        ByteArrayOutputStream
     * @param   entry       ZipファイルのEntry名。
     * @param   outFile     出力先のZipファイル。
     * @return  書き込めたならtrue、書き込めなかったならfalse。
     */
    public static boolean ByteArrayOutputStreamToZipFile(ByteArrayOutputStream baos, String entry, File outFile) {

        FileOutputStream fos = null;

        ZipOutputStream zos = null;

        ByteArrayInputStream bais = null;

        try {
            // Writes a single entry named entry that holds baos's bytes. Time 0 leaves its time
            // unset, and the null monitor means there are no cancel checks. Any failure returns
            // false, and outFile may already have been created by then.
            fos = new FileOutputStream(outFile);

            zos =new ZipOutputStream(fos);

            byte [] buf = baos.toByteArray();

            bais =new ByteArrayInputStream(buf);

            writeZipOutputStream(zos, entry, bais, 0, null);

            zos.finish();

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if(bais != null){
                try{
                    bais.close();
                }catch (Exception e){}
                bais = null;
            }
            if(zos != null){
                try{
                    zos.close();
                }catch (Exception e){}
                zos = null;
            }
            if(fos != null){
                try{
                    fos.close();
                }catch (Exception e){}
                fos = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
	public static void UnZipToLog(String filename){

        ZipFile zipFile = null;
        try{

            // Only prints each entry's kind and name to standard output; any error, including an
            // unreadable file, is ignored.
            zipFile = new ZipFile(filename);

            Enumeration all;
            all = zipFile.entries();

            while(all.hasMoreElements()){

                ZipEntry e = (ZipEntry)all.nextElement();

                if(e.isDirectory()){
                    System.out.println("Directory = " + e.getName());

                } else {
                    System.out.println("File = " + e.getName());

                }
            }

        } catch (Exception e){

        } finally {
            if(zipFile != null){
                try{
                    zipFile.close();
                }catch (Exception e){}
            }
        }
        return ;
    }

    /** Returns false when srcPath can't be opened or read as a zip. */
    @SuppressWarnings("unchecked")
	public static boolean UnZip(String srcPath, String parentPath){
    	
        ZipFile zipFile = null;
        try{
    		zipFile = new ZipFile(srcPath);
        	
    		File parentFile = null;

            // The extraction parent is parentPath only if it names an existing directory;
            // otherwise it is the directory that holds the zip.
            if(parentPath != null){
                parentFile = new File(parentPath);
                if(parentFile.exists() == false){
                	parentFile = null;
            	}else{
            		/*
            		 * すでに存在する場合は親ディレクトリでよい..
            		 */
            		if(parentFile.isDirectory() == false){
                    	parentFile = null;
            		}
            	}

            }
            if(parentFile == null){
            	File srcFile = new File(srcPath);
            	parentFile = srcFile.getParentFile();
            }
            // A new folder named after the zip's base name is made under that parent, with a
            // numbered suffix if the name is taken. Example: extracting /tmp/data.zip when
            // /tmp/data exists goes to /tmp/data 2.
            File rootFile = ZipFileUtil.newFileWithNotExist(parentFile, FilenameUtils.getBaseName(zipFile.getName()));

            rootFile.mkdir();	//	なければならない

            Enumeration all;
            all = zipFile.entries();

            while(all.hasMoreElements()){

                ZipEntry e = (ZipEntry)all.nextElement();

                if(e.isDirectory()){

                    System.out.println("Directory = " + e.getName());
                    // Each directory entry creates one level with mkdir and gets the entry's time;
                    // an entry resolving outside rootFile is skipped.
                    File dstFile = new File(rootFile, e.getName());
                    if(!isInside(rootFile, dstFile)){
                        continue;
                    }
                    dstFile.mkdir();
                    dstFile.setLastModified(e.getTime());
                } else {

                    System.out.println("File = " + e.getName());

                    FileOutputStream os = null;
                    InputStream is = null;
                    try {
                    	// A file entry outside rootFile is skipped, and continue still runs the
                    	// finally, where is and os are still null. Parent folders are not created
                    	// here, so a file whose folder had no earlier directory entry fails to
                    	// open and the error goes to stderr.
                    	File dstFile = new File(rootFile, e.getName());
                        if(!isInside(rootFile, dstFile)){
                            continue;
                        }

                        os = new FileOutputStream(dstFile);

                        is = zipFile.getInputStream(e);

                        int n=0;

                        byte[] b = new byte[8092];

                        while((n = is.read(b)) > 0){

                            os.write(b, 0, n);

                        }

                        // Both streams are closed before setLastModified so the time is set on a
                        // fully written file; the repeated close in finally then has no effect.
                        is.close();

                        os.close();

                        dstFile.setLastModified(e.getTime());

                    } catch (Exception exce) {

                        // A failure on one entry is only reported; the loop goes on and UnZip
                        // still returns true.
                        System.err.println(exce.getMessage());

                    } finally {
                        if(is != null){
                            try{
                                is.close();
                            }catch (Exception ioe){}
                        }
                        if(os != null){
                            try{
                                os.close();
                            }catch (Exception ioe){}
                        }
                    }

                }
            }
        } catch (Exception e){
            // Reached when the zip can't be opened or read; any entries already extracted stay on
            // disk.
            return false;
        } finally {
            if(zipFile != null){
                try{
                    zipFile.close();
                }catch (Exception ze){}
            }
        }

        return true;

    }

    // 展開先がrootFileの外に出るエントリ名（../など）を防ぐ
    private static boolean isInside(File rootFile, File dstFile){
        try{
            // The trailing separator stops a sibling sharing the prefix from passing: with root
            // /x/out, /x/out2/f is rejected while /x/out/f passes. The root itself also fails,
            // because its canonical path lacks the separator.
            String rootPath = rootFile.getCanonicalPath() + File.separator;
            return dstFile.getCanonicalPath().startsWith(rootPath);
        }catch (IOException e){
            // A path that can't be resolved counts as outside, so its entry is skipped.
            return false;
        }
    }
    
    /**
     * 
     * @param       parentFile  親
     * @param       filename    子要素のファイル名
     * @return      parentFileの下に存在しない filenameで作成されたファイルオブジェクト
     */
    public static File newFileWithNotExist(File parentFile, String filename){
    	// Tries filename, then "filename 2", "filename 3" and so on until no file of that name
    	// exists under parentFile. The trailing slash is stripped only for the suffixed names; the
    	// first try uses filename as given.
    	int ii = 2;
    	File dstFile = new File(parentFile,  filename);

    	if((filename).endsWith("/")){
    		filename = FilenameUtils.getPathNoEndSeparator(filename);
    	}

    	while(dstFile.exists()){
            dstFile = new File(parentFile, filename + " " + ii++);
        }
    	return dstFile;
    }

    /**
     * ダイアログを表示
     * @param   shell       表示するShell
     * @param   filename    ZIPファイル名
     * @param   dialogTitle ダイアログのタイトル
     */
    public static String SaveDialog(Shell shell, String filename, String dialogTitle){
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        // Two filters: zip files and the pattern ".", with labels taken from the plugin's message
        // strings.
        String [] names = {FrameworkPlugin.getString("ZipFileUtil.10"), FrameworkPlugin.getString("ZipFileUtil.11")};
        dialog.setFilterNames(names);
        String [] extensions = {"*.zip", "."};
        dialog.setFilterExtensions(extensions);

        if(filename == null){
            filename = "";
        }

        // A null or empty name becomes the current local time as yyyyMMddHHmmss, so the suggestion
        // is fourteen digits followed by .zip.
        if(filename.length() == 0){
            Date dNow = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            filename = dateFormat.format(dNow);
        }

        // .zip is appended to whatever name was given or generated.
        dialog.setFileName(filename + ".zip");

        if(dialogTitle == null){
            dialogTitle = FrameworkPlugin.getString("ZipFileUtil.17");
        }

        dialog.setText(dialogTitle);

        // Returns the chosen path, or null when the dialog is cancelled.
        String resultPath = dialog.open();

        return resultPath;
    }

    /**
     * ダイアログを表示して..
     * @param   shell       表示するShell
     * @param   dialogTitle ダイアログのタイトル
     */
    public static String OpenDialog(Shell shell, String dialogTitle){
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        String [] extensions = {"*.zip"};
        dialog.setFilterExtensions(extensions);

        if(dialogTitle == null){
            dialogTitle = FrameworkPlugin.getString("ZipFileUtil.19");
        }

        dialog.setText(dialogTitle);

        String resultPath = dialog.open();

        // A path that does not end exactly in lowercase .zip is refused with null, the same result
        // as a cancelled dialog.
        if(resultPath != null){
            if(!resultPath.endsWith(".zip")){
                resultPath = null;
            }
        }

        return resultPath;
    }
    
}
