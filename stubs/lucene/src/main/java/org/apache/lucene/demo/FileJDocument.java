// Stand-in for the Lucene demo class (Japanese-charset variant) that is not served.
// Makes a Document of a text file read in a given charset: "path" and "modified" are stored
// keywords, "contents" is tokenized from the file's text and not stored.
package org.apache.lucene.demo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class FileJDocument {

	public static Document Document(File f, String charset) throws IOException {
		Document doc = new Document();
		doc.add(new Field("path", f.getPath(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("modified", DateTools.timeToString(f.lastModified(), DateTools.Resolution.MINUTE),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("contents", new InputStreamReader(new FileInputStream(f), charset)));
		return doc;
	}

	private FileJDocument() {
	}
}
