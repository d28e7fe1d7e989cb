/*
 * Converts the contents of a StyledText editor into an XHTML DOM and can also write it to disk.
 * exportToDocument first flattens the widget's style ranges into a gap-free run list
 * (createStyleList). It then walks the widget line by line, clipping that list to each line
 * (getStyleRanges) and emitting a span per run, an embedded-object element for each placeholder, a
 * list-item span for bulleted lines and an h1 for heading lines. exportToFile then copies files
 * referenced by img and a elements next to the output and rewrites those references to bare file
 * names before saving. The widget and object list given to the constructor are read at export
 * time, so they must reflect the current content.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.labnote.utils.LineUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTMLWriter {
	/**
	 * Source widget; text, style ranges, line bullets and line backgrounds are all read from it
	 * during export.
	 */
	StyledText styledtext;
	/**
	 * Objects shown inline in the text; each is matched to its placeholder character by offset.
	 */
	ArrayList<EmbeddedObject> eobjects;

	public HTMLWriter(StyledText st, ArrayList<EmbeddedObject> eobjs) {
		styledtext = st;
		eobjects = eobjs;
	}

	/**
	 * A bullet counts as a list item only when it has non-empty text, so a bullet with null or
	 * empty text is rendered as an ordinary line.
	 */
	private boolean isNoList(Bullet b) {
		if (b == null || b.text == null || b.text.length() == 0)
			return true;
		return false;
	}

	/**
	 * Builds an inline CSS declaration string from a run's style. Bold and italic come from the
	 * run's first FontData when a font is set, otherwise from fontStyle; size and family are
	 * emitted only with a font. Example: a bold, underlined run with red foreground and no font
	 * yields font-style: normal;font-weight: bold;color: rgb(255,0,0);text-decoration: underline;
	 */
	private String createStyleString(StyleRange sr) {
		String attrval = "";
		
		String stval = "";
		FontData fd;
		int style = 0;
		//font-style: normal | italic; font-weight: bold;
		if (sr.font != null) {
			fd = sr.font.getFontData()[0];
			style = fd.getStyle();
		} else {
			fd = null;
			style = sr.fontStyle;
		}
		
		if ((style & SWT.ITALIC) != 0)
			stval = "font-style: italic;";
		else
			stval = "font-style: normal;";
		if ((style & SWT.BOLD) != 0)
			stval += "font-weight: bold;";

		//font-size: 16pt;
		String szval = fd != null ? "font-size: " + String.valueOf(fd.getHeight()) + "pt;" : "";
		
		//font-family: 'Global User Interface';
		String ffval = fd != null ? "font-family: '" + fd.getName() + "';" : "";
		
		//color: rgb(r,g,b); background: rgb(r,g,b);
		String colval = "";
		if (sr.foreground != null) {
			Color c = sr.foreground;
			colval = "color: rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ");";
		}
		if (sr.background != null) {
			Color c = sr.background;
			colval += "background: rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ");";
		}
		
		//text-decoration: none | underline | line-through;
		String txtval = "text-decoration:";
		if (sr.underline)
			txtval += " underline";
		if (sr.strikeout)
			txtval += " line-through";
		// A text-decoration declaration is always emitted, with none when neither flag is set.
		if (!sr.underline && !sr.strikeout)
			txtval += " none;";
		else
			txtval += ";";
		
		attrval += stval + szval + ffval + colval + txtval;
		
		return attrval;
	}
	
	/**
	 * Wraps one run of text in a span styled from the run; every span gets the same id value.
	 */
	private Element createStyleTag(Document doc, StyleRange sr, String text) {
		Element e = doc.createElement("span");
		e.setAttribute("id", "span1");
		e.setAttribute("style", createStyleString(sr));
		DomImpl.setElementText(e, text);
		return e;
	}

	/**
	 * Builds a list-item line: an outer span indented by the bullet width with the bullet text as
	 * its title, a child span showing the bullet text, then the line's runs rendered the same way
	 * as in setTagByLine.
	 */
	private Element createStyleLITag(Document html, ArrayList<StyleRange> styles, Bullet b) {
		Element e = html.createElement("span");
		e.setAttribute("id", "li");
		e.setAttribute("title", b.text);
		String style = "line-height:1.5;text0-valign:center;margin-left:" + b.style.metrics.width + "px;";
		e.setAttribute("style", style);
		Element ce = html.createElement("span");
		ce.setAttribute("id", "li-title");
		ce.setAttribute("style", "margin-right:5px");
		ce.setTextContent(b.text);
		e.appendChild(ce);

		for (int i = 0; i < styles.size(); i++) {
			StyleRange sr = styles.get(i);
			String txt = styledtext.getTextRange(sr.start, sr.length);
			// Drop one trailing line terminator from a multi-character run so the break is carried
			// by the br element instead; a run that is only a terminator is skipped below.
			if (txt.length() > 1 && (txt.endsWith("\r") || txt.endsWith("\n")))
				txt = txt.substring(0, txt.length() - 1);
			ce = null;
			// U+FFFC is the placeholder for an embedded object; its element comes from the object
			// at the same offset, and nothing is appended if no object matches.
			if (txt.equals("\uFFFC"))
				ce = createImageTag(html, sr);
			else if (txt.equals("\n") || txt.equals("\r"));
			else
				ce = createStyleTag(html, sr, txt);
			if (ce != null)
				e.appendChild(ce);
		}
		return e;
	}

	/**
	 * Linear search for the first embedded object whose offset equals the run start; returns the
	 * element produced by that object's save, or null.
	 */
	private Element createImageTag(Document doc, StyleRange sr) {
		for (int i = 0; i < eobjects.size(); i++) {
			EmbeddedObject ei = eobjects.get(i);
			if (ei.getOffset() == sr.start) {
				return ei.save(doc);
			}
		}
		return null;
	}
	
	private Element createBRTag(Document doc) {
		return doc.createElement("br");
	}
	
	/**
	 * Flattens the widget's style ranges into contiguous runs covering the whole text, inserting
	 * unstyled runs for gaps. Example: text of length 10 with one range at 2, length 3: the first
	 * pass adds gap {0,2}, sets start to 2 and repeats the same index via i--, which now matches
	 * and moves start to 5; the tail adds {5,5}, giving {0,2},{2,3},{5,5}.
	 */
	private ArrayList<StyleRange> createStyleList() {
		String text = styledtext.getText();
		StyleRange[] srs = styledtext.getStyleRanges(true);
		int start = 0;
		ArrayList<StyleRange> styles = new ArrayList<StyleRange>();
		
		for (int i = 0; i < srs.length; i++) {
			if (srs[i].start == start) {
				styles.add((StyleRange)srs[i].clone());
				start = srs[i].start + srs[i].length;
			} else {
				StyleRange sr = new StyleRange();
				sr.start = start;
				sr.length = srs[i].start - start;
				sr.fontStyle = SWT.NONE;
				styles.add(sr);
				
				start = srs[i].start;
				i--;
			}
		}
		if (start < text.length()) {
			StyleRange sr = new StyleRange();
			sr.start = start;
			sr.length = text.length() - start;
			sr.fontStyle = SWT.NONE;
			styles.add(sr);
		}
		return styles;
	}

	/**
	 * Returns clipped copies of the runs covering offsets start through end, with end inclusive.
	 * Example: runs {0,2},{2,3},{5,5} with start 1 and end 6 give sidx 0 and eidx 2, producing
	 * {1,1},{2,3},{5,2}. When both offsets fall in one run, both trims apply to it. An empty list
	 * comes back if either offset lies outside every run.
	 */
	private ArrayList<StyleRange> getStyleRanges(ArrayList<StyleRange> styles, int start, int end) {
		int sidx = -1;
		int eidx = -1;
		for (int i = 0; i < styles.size(); i++) {
			StyleRange sr = styles.get(i);
			if (sr.start <= start && start < sr.start + sr.length)
				sidx = i;
			if (sr.start <= end && end < sr.start + sr.length)
				eidx = i;
			// Stop once the end run is found; the start run is at or before it, so sidx is already
			// set.
			if (eidx >= 0)
				break;
		}
		ArrayList<StyleRange> al = new ArrayList<StyleRange>();
		if (sidx == -1 || eidx == -1)
			return al;
		
		for (int i = sidx; i <= eidx; i++) {
			StyleRange sr = (StyleRange)styles.get(i).clone();
			if (i == sidx) {
				// Trim the front: keep the run's original end but begin at the line start.
				sr.length = sr.start + sr.length - start;
				sr.start = start;
			}
			if (i == eidx) {
				// Trim the back so the run ends at end inclusive; this comes after the front trim,
				// so sr.start is already adjusted.
				sr.length = end - sr.start + 1;
			}
			al.add(sr);
		}
		return al;
	}
	
	/**
	 * Appends a span for one line with the given left margin and fills it with the line's runs; a
	 * run that is just a line terminator adds no element.
	 */
	private void setTagByLine(Document html, Element parent, ArrayList<StyleRange> styles, int indent) {
		Element span = DomImpl.createElement(html, "span", null);
		DomImpl.setAttribute(span, "id", "line");
		// indent is written into the style in px, exactly as passed.
		DomImpl.setAttribute(span, "style", "line-height:1.2;margin-left:" + indent +
				"px;margin-top:5px;margin-bottom:5px;");
		parent.appendChild(span);
		parent = span;
		for (int i = 0; i < styles.size(); i++) {
			StyleRange sr = styles.get(i);
			String txt = styledtext.getTextRange(sr.start, sr.length);
			if (txt.length() > 1 && (txt.endsWith("\r") || txt.endsWith("\n")))
				txt = txt.substring(0, txt.length() - 1);
			Element e = null;
			if (txt.equals("\uFFFC"))
				e = createImageTag(html, sr);
			else if (txt.equals("\n") || txt.equals("\r"));
			else
				e = createStyleTag(html, sr, txt);
			if (e != null)
				parent.appendChild(e);
		}
	}

	/**
	 * Builds the document: a head with a UTF-8 content-type meta and optional embedded CSS,
	 * optional header tables, then a content div holding the editor lines separated by br
	 * elements.
	 */
	public Document exportToDocument(ArrayList<DataHeaderValue> bheads, String cssstr) {
		ArrayList<StyleRange> styles = createStyleList();
		
		Document html = DomImpl.createDocument("html");
		html.getDocumentElement().setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
		Element head = DomImpl.appendElement(html.getDocumentElement(), "head");
		Element meta = DomImpl.appendElement(head, "meta");
		meta.setAttribute("http-equiv", "Content-Type");
		meta.setAttribute("content", "text/html;charset=utf-8");
		
		if (cssstr != null) {
			Element css = DomImpl.appendElement(head, "style");
			css.setAttribute("type", "text/css");
			DomImpl.setElementText(css, cssstr);
		}
		
		Element body = DomImpl.appendElement(html.getDocumentElement(), "body");
		body.setAttribute("id", "body1");
		
		if (bheads != null) {
			Element ttbl = DomImpl.appendElement(body, "table");
			ttbl.setAttribute("id", "title");
			
			Element itbl = DomImpl.appendElement(body, "table");
			itbl.setAttribute("id", "information");
			
			// Header values flagged as title go to the title table, the rest to the information
			// table, each keeping input order.
			ArrayList<DataHeaderValue> ttlheader = new ArrayList<DataHeaderValue>();
			ArrayList<DataHeaderValue> infheader = new ArrayList<DataHeaderValue>();
			for (int i = 0; i < bheads.size(); i++) {
				DataHeaderValue dhv = bheads.get(i);
				if (dhv.title)
					ttlheader.add(dhv);
				else
					infheader.add(dhv);
			}
			
			for (int i = 0; i < ttlheader.size(); i++) {
				DataHeaderValue dhv = ttlheader.get(i);
				Element tr = DomImpl.appendElement(ttbl, "tr");
				Element td = DomImpl.appendElement(tr, "td");
				td.setAttribute("style", "padding: 5px");
				DomImpl.setElementText(td, dhv.Marge(" "));
			}
			
			for (int i = 0; i < infheader.size(); i++) {
				DataHeaderValue dhv = infheader.get(i);
				
				Element tr = DomImpl.appendElement(itbl, "tr");
				Element td = DomImpl.appendElement(tr, "td");
				// Only the first and last rows get extra vertical padding; with a single row only
				// the top padding applies, since the first branch wins.
				if (i == 0)
					td.setAttribute("style", "padding-top: 5px;padding-left: 20px");
				else if (i == infheader.size() - 1)
					td.setAttribute("style", "padding-bottom: 5px;padding-left: 20px");
				else
					td.setAttribute("style", "padding-left: 20px");
				DomImpl.setElementText(td, dhv.Marge(" "));
			}
		}
		
		Element div = DomImpl.appendElement(body, "div");
		div.setAttribute("id", "content");
		
		Element parent = div;
		int lc = styledtext.getLineCount();
		for (int i = 0; i < lc; i++) {
			int ls = styledtext.getOffsetAtLine(i);
			int le = LineUtils.getLastOffsetAtLine(styledtext, i);
			ArrayList<StyleRange> sts = getStyleRanges(styles, ls, le);
			Bullet b = styledtext.getLineBullet(i);
			// The bullet glyph width doubles as the indent in px; a line without a bullet gets 0.
			int indent = b == null ? 0 : b.style.metrics.width;
			if (isNoList(b)) {
				parent = div;
				// A non-list bullet whose glyph ascent is 1 marks a heading: it becomes an h1
				// carrying the line background colour, its line span gets margin -1, and continue
				// skips the br after it.
				if (b != null && b.style.metrics.ascent == 1) {
					Color lineColor = styledtext.getLineBackground(i);
					StyleRange styleRange = new StyleRange();
					styleRange.background = lineColor;
					Element h1e = html.createElement("h1");
					h1e.setAttribute("style", createStyleString(styleRange));
					h1e.setAttribute("id", "head1");
					parent.appendChild(h1e);
					setTagByLine(html, h1e, sts, -1);
					continue;
				}
				setTagByLine(html, parent, sts, indent);
			} else {
				Element litag = createStyleLITag(html, sts, b);
				parent.appendChild(litag);
			}
			// A br goes between lines but not after the last, so N plain lines produce N-1 breaks.
			if (i != lc - 1)
				parent.appendChild(createBRTag(html));
		}
		
		return html;
	}
	
	/**
	 * Copies every file or directory referenced by img src and a href into the target directory
	 * and rewrites the attribute to the bare file name, then saves the document there. A reference
	 * whose copy throws keeps its original attribute, because the rewrite follows the copy inside
	 * the try. mkdir creates only the last directory level.
	 */
	private void exportToFile(Document html, String dirname, String filename) {
		File destdir = new File(dirname);
		if (!destdir.exists())
			destdir.mkdir();

		NodeList nl = html.getElementsByTagName("img");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			String imgsrc = el.getAttribute("src");
			try {
				File of = new File(imgsrc);
				FileUtils.copyFileToDirectory(of, destdir);
				el.setAttribute("src", FilenameUtils.getName(imgsrc));
			} catch (Exception ex) {}
		}
		nl = html.getElementsByTagName("a");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			String asrc = el.getAttribute("href");
			try {
				File of = new File(asrc);
				if (of.isDirectory())
					FileUtils.copyDirectoryToDirectory(of, destdir);
				else
					FileUtils.copyFileToDirectory(of, destdir);
				el.setAttribute("href", FilenameUtils.getName(asrc));
			} catch (Exception ex) {}
		}

		// On a failed save the full target path is shown in an error dialog on the widget's shell.
		if (!DomImpl.saveDocument(html, dirname + File.separator + filename))
			MessageDialog.openError(styledtext.getShell(), "Export", dirname + File.separator + filename);
	}
	
	/**
	 * Builds the document from the current widget content, then writes it; the header list and CSS
	 * may be null.
	 */
	public void exportToFile(String dirname, String filename, String cssstr,
							ArrayList<DataHeaderValue> bheads) {
		Document html = exportToDocument(bheads, cssstr);
		exportToFile(html, dirname, filename);
	}
	
	/**
	 * Wraps given head and body elements into a new XHTML document as deep-imported copies. A null
	 * head gets a UTF-8 content-type meta, and a null body gets an empty content div, matching the
	 * layout of exportToDocument.
	 */
	public static Document convertToHtml(Element head, Element body) {
		Document html = DomImpl.createDocument("html");
		html.getDocumentElement().setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
		if (head == null) {
			head = DomImpl.appendElement(html.getDocumentElement(), "head");
			Element meta = DomImpl.appendElement(head, "meta");
			meta.setAttribute("http-equiv", "Content-Type");
			meta.setAttribute("content", "text/html;charset=utf-8");
		} else {
			head = (Element)html.importNode(head, true);
			html.getDocumentElement().appendChild(head);
		}

		if (body == null) {
			body = DomImpl.appendElement(html.getDocumentElement(), "body");
			body.setAttribute("id", "body1");
			
			Element div = DomImpl.appendElement(body, "div");
			div.setAttribute("id", "content");
			
		} else {
			body = (Element)html.importNode(body, true);
			html.getDocumentElement().appendChild(body);
		}
		
		return html;
	}
}
