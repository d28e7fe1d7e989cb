/*
 * Keeps a plain-text copy of each markup file in a cache directory, named by document id, and
 * searches over those copies. add extracts text through the DataExtractorPlugin filter and writes
 * <id>.txt, and delete removes that file. search scans the text files for a substring, while
 * makeIndex rebuilds a Lucene index in the index subdirectory. The constructor must run first
 * because it sets sen.home and creates that subdirectory.
 */
package jp.quadevex.concierge.database.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.DataExtractorPlugin;
import jp.quadevex.concierge.plugin.IFileFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.demo.FileJDocument;
import org.apache.lucene.index.IndexWriter;

public class ContentCache {
	
	private String cachedir = null;
	
	private void indexDocs(IndexWriter writer, File file,String charset)throws Exception {
		// Skips the index directory so that index files are never fed back into the index.
		if (file.equals(new File(cachedir, "index"))) {
			return;
		}
		if (file.isDirectory()) {
			String[] files = file.list();
			for (int i = 0; i < files.length; i++) {
				try {
					indexDocs(writer, new File(file, files[i]),charset);
				}
				catch (Exception e) {
					System.err.println("indexing failed: "+file.toString());
				}
			}
		} else {
			writer.addDocument(FileJDocument.Document(file,charset));
		}
	}
	
	public ContentCache(String cachedir){
		// Sets sen.home to the framework's lib path before makeIndex creates any JapaneseAnalyzer.
		System.setProperty("sen.home", FrameworkPlugin
				.getDefault().getFilePath("lib"));
		this.cachedir = cachedir;
		File indexdir = new File(this.cachedir + File.separator + "index");
		if(!indexdir.exists()){
			indexdir.mkdir();
		}
	}
	
	public void add(String path,long id){
		String ext = FilenameUtils.getExtension(path);
		// The extension check is exact and case-sensitive: a.html passes, while a.HTML and a.txt
		// are ignored.
		if(!ext.equals("xml") && !ext.equals("xhtml") && !ext.equals("html") && !ext.equals("htm")){
			return;
		}
		IFileFilter ff = DataExtractorPlugin.getFilter(path);
		if(ff == null){
			return;
		}
		try {
			String str = ff.getText();
			if(str == null){
				return;
			}
			// Writes the text in the platform default charset, the same file.encoding that
			// makeIndex reads with; an existing file for the same id is overwritten.
			FileOutputStream fos = new FileOutputStream(new File(cachedir
					+ File.separator + id + ".txt"));
			fos.write(str.getBytes());
			fos.close();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	
	public void delete(long id){
		try{
			File f = new File(cachedir + File.separator + id + ".txt");
			f.delete();
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	
	public ArrayList<String> search(String querystr){
		File dir = new File(cachedir);
		File []fs = dir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.endsWith(".txt");
			}});
		ArrayList<String> files = new ArrayList<String>();
		String str;
		boolean c;
		FileReader fr = null;
		BufferedReader br = null;
		// Matching ignores case and works line by line: the query "Foo" becomes "foo" and matches
		// the line "FOO bar", but a phrase split across two lines is not found.
		querystr= querystr.toLowerCase();
		for(int i = 0; i < fs.length; i++){
			try{
				c = false;
				fr = new FileReader(fs[i]);
				br = new BufferedReader(fr);
				str = br.readLine();
				while(str != null){
					if(str.toLowerCase().contains(querystr)){
						c = true;
						break;
					}
					str = br.readLine();
				}
				if(c)
					files.add(fs[i].getAbsolutePath());
				br.close();
				fr.close();
				br = null;
				fr = null;
				}catch(Exception e){
					try{
						if(br != null)
							br.close();
						if(fr != null)
							fr.close();
					}catch(Exception e1){
					}
				}
		}
		return files;
	}
	
	public void makeIndex(){
		try{
			String indexdir = cachedir + File.separator + "index"; 
			String charset = System.getProperty("file.encoding");
			boolean create = true;
			final File root = new File(cachedir);
			// create=true discards the previous index, so each call rebuilds it from every file
			// under the cache directory.
			IndexWriter writer = new IndexWriter(indexdir, new JapaneseAnalyzer(), create);
			indexDocs(writer, root,charset);
			writer.optimize();
			writer.close();
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
}
