/*
 * Converts between the rich text in a StyledText control and an XHTML DOM, in both directions.
 * Export flattens the control's style ranges into a gap-free list, slices that list per line, and
 * emits span, img, br and ul/li elements; exportToFile then copies referenced images and
 * attachments beside the output file and serializes it as UTF-8. Import clears the control and
 * walks the body recursively, appending text and applying the innermost style from a stack held in
 * LineInformation. Both directions share the ArrayList of EmbeddedObject stored as the control's
 * data, matched to U+FFFC placeholder characters by offset.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import jp.quadevex.concierge.framework.CCG;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.CCGFileUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class HTMLConverter {
	/**
	 * The control is both the export source and the import target; its getData() must hold the
	 * ArrayList of EmbeddedObject, which importFromDocument creates when absent.
	 */
	StyledText textview;
	/**
	 * Created lazily on the first style with a font-family and shared by every converter instance;
	 * fonts are cached under a "family-size-style" key so identical spans reuse one Font.
	 */
	private static FontRegistry fontReg = null;

	public HTMLConverter(StyledText textview) {
		this.textview = textview;
	}
	
	/**
	 * CSS形式のテキストからキーと値のペアを抽出する
	 *  ex. key: value
	 */
	private String[] getKeyValue(String item) {
		// Returns null for items without a colon, such as the empty piece after a trailing ';'.
		// Only the first two parts are trimmed and used, e.g. " color: rgb(1,2,3)" gives ["color",
		// "rgb(1,2,3)"].
		String param[] = item.split(":");
		if (param.length < 2) {
			return null;
		}
		for (int i=0; i<2; i++) {
			param[i] = param[i].trim();
		}
		return param;
	}

	/**
	 * RGB形式文字を抽出してColorオブジェクトを生成する
	 * 	ex. rgb(128,100,192)
	 */
	private Color getColor(String cstr) {	
		if (cstr.startsWith("rgb(") == false) {
			return null;
		}
		// Each component must be a bare integer, as createStyleString writes them, or parseInt
		// throws; "rgb(128,100,192)" becomes "128,100,192" and then three ints.
		cstr = cstr.replace("rgb(", "");
		cstr = cstr.replace(")", "");
		String rgb[] = cstr.split(",");
		if (rgb.length < 3) {
			return null;
		}
		return new Color(textview.getDisplay(), 
				Integer.parseInt(rgb[0]),
				Integer.parseInt(rgb[1]),
				Integer.parseInt(rgb[2]));
	}
	
	/**
	 * fontstyleの値を抽出する
	 */
	private int getFontStyle(String cstr) {
		// Words other than bold and italic are ignored, so "bold italic" gives BOLD|ITALIC and
		// "normal" stays SWT.NORMAL.
		String st[] = cstr.split(" ");
		int stval = SWT.NORMAL;
		for (int i=0; i<st.length; i++) {
			if (st[i].compareTo("bold") == 0) {			// 太字
				stval |= SWT.BOLD;
			} else if (st[i].compareTo("italic") == 0) {// 斜体
				stval |= SWT.ITALIC;
			}
		}
		return stval;
	}
	
	/**
	 * フォントサイズを抽出する 
	 */
	private int getFontSize(String cstr) {
		// Only the first "pt" is removed, so "12pt" gives 12; any other unit left in the string
		// makes parseInt throw.
		cstr = cstr.replaceFirst("pt", "");
		return Integer.parseInt(cstr);
	}
	
	/**
	 * 指定されたキーワードが含まれているかどうかを判定する
	 */
	private boolean includeVal(String cstr, String val) {
		// Matches whole space-separated tokens only, so "underline line-through" contains both
		// keywords.
		String st[] = cstr.split(" ");
		for (int i=0; i<st.length; i++) {
			if (st[i].compareTo(val) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 太字アトリビュートを解析する 
	 */
	private boolean isBold(String cstr) {
		return includeVal(cstr, "bold");
	}

	/**
	 * アンダーラインアトリビュートを解析する 
	 */
	private boolean isUnderline(String cstr) {
		return includeVal(cstr, "underline");
	}

	/**
	 * 取り消し線アトリビュートを解析する 
	 */
	private boolean isStrikeout(String cstr) {
		return includeVal(cstr, "line-through");
	}
	
	/**
	 * style文字列からフォントの設定を変更するためにStyleRangeを生成する
	 */
	private StyleRange getStyleRange(String style) {
		// An empty style yields null, so the parse methods push nothing onto the style stack.
		if (style.length() == 0) {
			return null;
		}
		
		StyleRange sr = new StyleRange();
		String item[] = style.split(";");
		String tfont = null;
		int tstyle = SWT.NORMAL;
		// The default size is used only when a font-family is also given; without a family the
		// size is ignored.
		int tsize = 10;
		boolean isbold = false;
		
		for (int i=0; i<item.length; i++) {
			// 各項目のキーワードを解析する
			String keyval[] = getKeyValue(item[i]);
			if (keyval == null) {
				continue;
			}
			// キーワードにより、StyleRangeの各パラメータを設定する
			String key = keyval[0];
			String val = keyval[1];
			if (key.compareTo("color") == 0) {				// フォントカラー
				sr.foreground = getColor(val);
			} else if (key.compareTo("background") == 0) {	// 背景色
				sr.background = getColor(val);
			} else if (key.compareTo("font-style") == 0) {	// フォントスタイル
				tstyle = getFontStyle(val);
			} else if (key.compareTo("font-weight") == 0) {	// 太字
				isbold = isBold(val);
			} else if (key.compareTo("font-size") == 0) {	// フォントサイズ
				tsize = getFontSize(val);
			} else if (key.compareTo("font-family") == 0) {	// フォント種別
				tfont = val;
				// Strips the quotes that createStyleString puts around the family, so "'Arial'"
				// becomes "Arial".
				if (tfont.length() > 0 && tfont.startsWith("'")) {
					tfont = tfont.substring(1);
				}
				if (tfont.length() > 1 && tfont.endsWith("'")) {
					tfont = tfont.substring(0, tfont.length()-1);
				}
			} else if (key.compareTo("text-decoration") == 0) {	// アンダーライン、取り消し線
				sr.underline = isUnderline(val);
				sr.strikeout = isStrikeout(val);
			}			
		}
		// 設定した値の組み合わせでフォントを生成する
		if (isbold) {
			// Bold is merged after the loop, so the order of font-style and font-weight in the
			// string does not matter.
			tstyle = tstyle | SWT.BOLD;
		}
		if (tfont != null) {
			if (fontReg == null)
				fontReg = new FontRegistry(textview.getDisplay());
			// E.g. family Arial at 12pt with bold style gives the key "Arial-12-" followed by the
			// style bits.
			String fkey = tfont + "-" + tsize + "-" + tstyle;
			if (!fontReg.hasValueFor(fkey))
				fontReg.put(fkey, new FontData[] { new FontData(tfont, tsize, tstyle) });
			sr.font = fontReg.get(fkey);
		} else {
			// Without a family only the style bits are set, leaving family and size to the
			// control's own font.
			sr.font = null;
			sr.fontStyle = tstyle;
		}
		return sr;
	}
	
	/**
	 * StyleRangeからstyle属性文字列を生成する
	 */
	private String createStyleString(StyleRange sr) {
		String attrval = "";
		String stval = ""; 
		FontData fd = null;
		int style = SWT.NORMAL;
		// Style bits come from the first FontData when a font is set, otherwise from fontStyle.
		if (sr.font != null) {
			fd = sr.font.getFontData()[0];
			style = fd.getStyle();
		} else {
			style = sr.fontStyle;
		}
		if ((style & SWT.ITALIC) != 0) {
			stval = "font-style: italic;";
		} else {
			stval = "font-style: normal;";
		}
		if ((style & SWT.BOLD) != 0) {
			stval += "font-weight: bold;";
		}
		// Size and family are written only when the range carries a font; the "pt" suffix and
		// quotes match what getFontSize and getStyleRange read back. A default StyleRange yields
		// just "font-style: normal;text-decoration: none;".
		String szval = (fd != null) ? "font-size: " + String.valueOf(fd.getHeight()) + "pt;" : "";
		String ffval = (fd != null) ? "font-family: '" + fd.getName() + "';" : "";
		String colval = "";
		if (sr.foreground != null) {
			Color c = sr.foreground;
			colval = "color: rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ");";
		}
		if (sr.background != null) {
			Color c =sr.background;
			colval += "background: rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ");";
		}
		String txtval = "text-decoration:";
		if (sr.underline) {
			txtval += " underline";
		}
		if (sr.strikeout) {
			txtval += " line-through";
		}
		if (sr.underline == false && sr.strikeout == false) {
			txtval += " none;";
		} else {
			txtval += ";";
		}
		attrval = stval + szval +  ffval + colval + txtval;
		return attrval;
	}
	
	/**
	 * spanタグのDOMを生成する
	 */
	private Element createStyleTag(Document doc, StyleRange sr, String text) {
		Element e = doc.createElement("span");
		e.setAttribute("style", createStyleString(sr));
		DomImpl.setElementText(e, text);
		return e;
	}
	
	/**
	 * imgタグDOMを生成する
	 */
	private Element createImageTag(Document doc, StyleRange sr) {
		// 画像の生成
		ArrayList images = (ArrayList)textview.getData();
		for (int i=0; i<images.size(); i++) {
			EmbeddedObject ei = (EmbeddedObject)images.get(i);
			if (ei.getOffset() == sr.start) {
				ei.save();
				return ei.createElement(doc);
			}
		}
		return null;
	}

	/**
	 * ulタグ（箇条書きの開始）を生成する
	 */
	private Element createULTag(Document doc) {
		return doc.createElement("ul");
	}
	
	/**
	 * liタグ（箇条書きの1項目）を生成する 
	 */
	private Element createLITag(Document doc) {
		return doc.createElement("li");
	}
	
	/**
	 * brタグ（改行）を生成する
	 */
	private Element createBRTag(Document doc) {
		return doc.createElement("br");
	}

	/**
	 * テキストビューから各文字領域にスタイル型のリストを作る。<br>
	 * テキストビューはStyledTextであるため、連続した文字列に対して
	 * 複数のStyleRangeが定義される可能性がある。このメソッドは、<br>
	 * 1つの文字領域に1つのStyleRangeを定義しなおして返す。
	 */
	private ArrayList createStyleList() {
		
		String text = textview.getText();
		// Fills the gaps between the control's ranges with plain ranges so every offset is covered
		// once. E.g. text of length 10 with one range at 3 of length 2 gives plain [0,3), the
		// copied range [3,5), then plain [5,10) from the tail check.
		StyleRange[] srs = textview.getStyleRanges(true);
		int start = 0;
		ArrayList styles = new ArrayList();
		for (int i=0; i<srs.length; i++) {
			
			if (srs[i].start == start) {
				styles.add(srs[i].clone());
				start = srs[i].start + srs[i].length;
			} else {
				StyleRange sr = new StyleRange();
				sr.start = start;
				sr.length = srs[i].start - start;
				sr.fontStyle = SWT.NORMAL;
				styles.add(sr);
				start = srs[i].start;
				// Steps back so the same range is examined again, now matching start after the gap
				// was filled.
				i--;
			}			
		}
		if (start < text.length()) {
			StyleRange sr = new StyleRange();
			sr.start = start;
			sr.length = text.length() - start;
			sr.fontStyle = SWT.NORMAL;
			styles.add(sr);
		}
		return styles;
	}
	
	/**
	 * HTMLドキュメントをファイルに出力する
	 */
	private void exportToFile(Document html, String filename) {
		String dir = FilenameUtils.getFullPath(filename);
		
		// The two icon names are copied from the plugin's icons; any other src is found in the
		// user file directory and renamed to alt plus the found file's extension, e.g. alt "photo"
		// and a found ".png" file give "photo.png". Copy failures are swallowed and the loop
		// continues.
		NodeList nl = html.getElementsByTagName("img");
		for (int i=0; i<nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			String src = el.getAttribute("src");
			String alt = el.getAttribute("alt");
			String orgf = null;
			String newf = null;
			if (src.equals("__document.gif")) {
				orgf = FootprintPlugin.getDefault().getFilePath("icons/__document.gif");
				newf = dir + File.separator + "__document.gif";
			} else if (src.equals("__object.gif")) {
				orgf = FootprintPlugin.getDefault().getFilePath("icons/__object.gif");
				newf = dir + File.separator + "__object.gif";				
			} else {
				orgf = CCGFileUtils.findFile(FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + CCG.UserFileDirectory, src);
				String ext = FilenameUtils.getExtension(orgf);
				el.setAttribute("src", alt + ((ext.length() > 0) ? "." + ext: "")); 
				newf = dir + File.separator + el.getAttribute("src");
			}
			// No copy is made when source and target are the same path.
			if (orgf.equals(newf)){
				continue;
			}
			try {
				FileUtils.copyFile(new File(orgf), new File(newf));
			} catch (Exception e) {
			}
		}

		// Attachment links get the same renaming as images, using href, with no same-path check.
		nl = html.getElementsByTagName("a");
		for (int i=0; i<nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			String src = el.getAttribute("href");
			String alt = el.getAttribute("alt");
			String orgf = CCGFileUtils.findFile(FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + CCG.UserFileDirectory, src);
			String ext = FilenameUtils.getExtension(orgf);
			el.setAttribute("href", alt + ((ext.length() > 0) ? "." + ext: "")); 
			String newf = dir + File.separator + el.getAttribute("href");
			try {
				FileUtils.copyFile(new File(orgf), new File(newf));
			} catch (Exception e) {
			}
		}
		
		DOMImplementationLS dimpl = new DOMImplementationImpl();
		LSOutput lsout= dimpl.createLSOutput();
		LSSerializer lsser = dimpl.createLSSerializer();
	
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			lsout.setEncoding("UTF-8");
			lsout.setByteStream(out);
			// A false result from write is turned into an IOException so it reaches the error
			// dialog like any other failure; the finally block closes the stream on every path.
			if (!lsser.write(html, lsout)) {
				throw new IOException(filename);
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			MessageDialog.openError(textview.getShell(), "Export", String.valueOf(e.getMessage()));
		} finally {
			IOUtils.closeQuietly(out);
		}			
	}
	
	public void exportToFile(String filename) {
		// Builds the DOM from the current control contents, then writes it with images and
		// attachments copied beside the file.
		Document html = exportToDocument();
		exportToFile(html, filename);
	}
	
	/**
	 * ArrayListから指定範囲の文字に対するスタイルリストを取得する
	 */
	private ArrayList getStyleRanges(ArrayList styles, int start, int end) {
		// Finds the list entries holding start and the inclusive end, stopping once end is found.
		// E.g. ranges [0,3),[3,5),[5,10) with start 2 and end 6 give copies [2,3), [3,5), [5,7).
		// If either offset is outside every range, the result is empty and the line produces no
		// tags.
		int sidx = -1;
		int eidx = -1;
		for (int i=0; i<styles.size(); i++) {
			StyleRange sr = (StyleRange)styles.get(i);
			if (sr.start <= start && start < sr.start + sr.length) {
				sidx = i;
			}
			if (sr.start <= end && end < sr.start + sr.length) {
				eidx = i;
			}
			if (eidx >= 0) {
				break;
			}
		}
		ArrayList al = new ArrayList();
		if (sidx == -1 || eidx == -1) {
			return al;
		}
		for (int i=sidx; i<=eidx; i++) {
			StyleRange sr = (StyleRange)((StyleRange)styles.get(i)).clone();
			if (i == sidx) {
				// 先頭のスタイル
				sr.length = sr.start + sr.length - start; 
				sr.start = start;
			}
			if (i == eidx) {
				// 最後のスタイル
				sr.length = end - sr.start + 1; 
			}
			al.add(sr);
		}
		return al;
	}
	
	/**
	 * 指定範囲の文字に対するスタイルタグを生成して指定位置にセットする
	 */
	private void setTag(Document html, Element parent, ArrayList styles, boolean rmhyphn) {
		for (int i=0; i<styles.size(); i++) {
			StyleRange sr = (StyleRange)styles.get(i); 
			String txt = textview.getTextRange(sr.start, sr.length);
			// On indented lines the bullet added by parseLI is removed so it does not appear in
			// the HTML.
			if (rmhyphn && txt.startsWith("・ ")) {
				// 箇条書きの記号を削除する
				txt = txt.substring("・ ".length());
			}
			// The length check keeps a lone line break intact so the branch below can skip it
			// instead of emitting an empty span.
			if (txt.length() > 1 && (txt.endsWith("\r") || txt.endsWith("\n"))) {
				txt = txt.substring(0, txt.length() - 1);
			}
			Element e=null;
			// U+FFFC marks an embedded object inserted by setStyleRange, exported as its own
			// element rather than text.
			if (txt.equals("\uFFFC")) {
				// 画像の生成
				e = createImageTag(html, sr); 
			} else if (txt.equals("\n") || txt.equals("\r")) {
				// spanタグ不要のため、何もしない 
			} else {
				// スタイルタグの生成
				e = createStyleTag(html, sr, txt);
			}
			if (e != null) {
				parent.appendChild(e);
			}
		}	
	}
	
	/**
	 * StyledTextからHTMLドキュメント（DOM）を生成する 
	 */
	public Document exportToDocument() {
		// 先に全スタイルのリストを作っておく 
		ArrayList styles = createStyleList();

		// HTMLとbodyタグを生成する
		Document html = DomImpl.createDocument("html");
		html.getDocumentElement().setAttribute("xmlns", "http://www.w3.org/1999/xhtml");

		Element head = DomImpl.appendElement(html.getDocumentElement(), "head");
		Element meta = DomImpl.appendElement(head, "meta");
		meta.setAttribute("http-equiv", "Content-Type");
		meta.setAttribute("content", "text/html;charset=utf-8");

		Element body = DomImpl.appendElement(html.getDocumentElement(), "body");
		// The body gets the style of a default StyleRange, i.e. normal font style and no
		// decoration.
		body.setAttribute("style", createStyleString(new StyleRange()));
		
		// 各行をループしてタグを挿入する
		boolean indent = false;
		Element parent = body;
		int lc = textview.getLineCount();
		for (int i=0; i<lc; i++) {

			// 行先頭と末尾のオフセット
			int ls = textview.getOffsetAtLine(i);
			// The end offset is inclusive, matching the inclusive end that getStyleRanges expects.
			int le = LineUtils.getLastOffsetAtLine(textview, i);

			if (indent == false && textview.getLineIndent(i)>0) {
				// ULタグの生成
				Element ule = createULTag(html);
				parent.appendChild(ule);
				parent = ule;
				indent = true;
			} else if (indent == true && textview.getLineIndent(i) == 0) {
				// Indentが無くなったので、親をbodyに戻す
				parent = body;
				indent = false;
			}
			
			// この行のスタイルリストを取得する
			ArrayList sts = getStyleRanges(styles, ls, le);
	
			if (indent) {
				// LIタグの生成
				Element p = createLITag(html);
				parent.appendChild(p);
				// 行内文字へのタグ設定
				setTag(html, p, sts, true);
			} else {
				// Plain lines go straight into body with a br after every line but the last; list
				// items need no br because each li is its own line.
				setTag(html, body, sts, false);
				if (i != lc-1) {
					body.appendChild(createBRTag(html));
				}
			}
		}
		return html;
	}
	
	/**
	 * Indentを読み込み時に使用する各行固有の情報
	 */
	private class LineInformation {
		/**
		 * Sum of indent widths of all enclosing ul elements, applied to each li line.
		 */
		int indent;				// Indentの量
		/**
		 * Styles of enclosing li and span elements; only the top one is applied to text.
		 */
		Stack styles;			// 適用中のスタイルのスタック
		
		public LineInformation() {
			indent = 0;
			styles = new Stack();
		}
	}
	
	/**
	 * ulタグの子要素を読み込んで、インデントの量を行情報に格納する 
	 */
	private void parseUL(Element elemul, LineInformation li) {
		
		// プレファレンスから1回のインデントの幅を取得
		ConciergeEditorPreference preference = new ConciergeEditorPreference();
		String val = preference.getValue("indent");
		// The width comes from the "indent" preference, defaulting to 4 when missing or empty.
		int indent = ((val == null) || (val.length() == 0))? 4: Integer.parseInt(val);
	
		// 子要素を再帰して解析
		li.indent += indent;
		parseElements(elemul.getChildNodes(), li);
		li.indent -= indent;
	}
	
	/**
	 * liタグの解析
	 */
	private void parseLI(Element elemli, LineInformation li) {
		
		// 現在の行を取得
		int curline = textview.getLineCount() - 1;
		
		// styleアトリビュートを解析し、有効な場合にはスタックに設定する
		StyleRange sr = getStyleRange(elemli.getAttribute("style"));
		if (sr != null) {
			li.styles.add(sr);
		}
		
		// 各liの先頭に・を付加（キーワードにするか？）
		textview.append("・ ");
		
		// liの子要素を解析
		parseElements(elemli.getChildNodes(), li);
		
		// 末尾に改行を付与
		textview.append(textview.getLineDelimiter());
				
		// インデント量を設定
		textview.setLineIndent(curline, 1, li.indent);

		// スタックのスタイルを削除
		if (sr != null) {
			// Removed after the children so following siblings do not inherit this item's style.
			li.styles.remove(sr);
		}
	}
	
	/**
	 * brタグ解析
	 */
	private void parseBR(Element elembr, LineInformation li) {
		textview.append(textview.getLineDelimiter());
	}
	
	/**
	 * Text要素を読み込み
	 */
	private void parseText(Text elemtxt, LineInformation li) {
		
		String text = elemtxt.getNodeValue();
		// Bare line-break text nodes between tags are skipped; line breaks come only from br and
		// li.
		if (text.equals("\n") || text.equals("\r")) {
			return;
		}
		if (li.styles.size() > 0) {
			// スタイルを適用
			StyleRange sr = (StyleRange)li.styles.peek();
			sr.start = textview.getCharCount();
			sr.length = text.length();
			textview.replaceTextRange(sr.start, 0, text);			
			textview.setStyleRange(sr);
		} else {
			// スタイルなし
			textview.append(text);
		}
	}
	
	/**
	 * 画像、埋め込み文書のスタイルレンジ情報をStyledTextに挿入する
	 * @param e		画像または埋め込み文書のオブジェクト
	 * @param iconsz	表示サイズ（nullの場合はオブジェクト画像のサイズを使用）
	 */
	private void setStyleRange(EmbeddedObject e, Point iconsz) {

		// The replacement character reserves one character at the object's offset for its glyph.
		textview.replaceTextRange(e.getOffset(), 0, "\uFFFC");

		StyleRange style = new StyleRange();	// スタイルの初期化
		style.start = e.getOffset(); 			// 挿入オフセット
		style.length = 1; // スタイルレンジの長さは1
		
		if (iconsz != null) {
			// 指定されたサイズを使用
			style.metrics = new GlyphMetrics(iconsz.y, 0, iconsz.x);
		} else {
			// オブジェクト画像のサイズを使用
			Rectangle rect = e.getObjectImage().getBounds();
			style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
		}
		textview.setStyleRange(style);
	}
	
	/**
	 * Document(Object)を画像として挿入する 
	 */
	private void createImage(long docid) {
		// テキスト末尾のオフセットを取得
		int curoffset = textview.getCharCount();
		// ドキュメントを取得
		Document doc = FrameworkPlugin.getDefault().getDocumentByID("data", docid);
		if (doc == null) {
			// TODO データが存在しない場合、未対応
			return;
		}
		
		EmbeddedObject e = new EmbeddedDocument(doc);
		
		// オフセットを設定する
		e.setOffset(curoffset);
		
		//　スタイルレンジを設定する（実際の値ではなく、挿入スペース）
		setStyleRange(e, null);
	
		// Listに実体を追加する
		ArrayList emimages = (ArrayList)textview.getData();
		emimages.add(e);
	}
	
	/**
	 * 画像を挿入する 
	 */
	private void createImage(String imgfile, String orgname, Point sz) {
		// 実際のフルファイル名
		imgfile = CCGFileUtils.findFile(FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + CCG.UserFileDirectory, imgfile);
		
		EmbeddedObject e = new EmbeddedFile(imgfile);
		
		// テキスト末尾のオフセット、サイズを設定する
		e.setOffset(textview.getCharCount());
		e.setSize(sz);
		
		//　スタイルレンジを設定する（実際の値ではなく、挿入スペース）
		setStyleRange(e, sz);
	
		// Listに実体を追加する
		ArrayList emimages = (ArrayList)textview.getData();
		emimages.add(e);
	}
	
	/**
	 * imgタグの解析
	 */
	private void parseImage(Element elemimg, LineInformation li) {
		
		String imgfile = elemimg.getAttribute("src");
		String orgname = elemimg.getAttribute("alt");
		String width = elemimg.getAttribute("width");
		String height = elemimg.getAttribute("height");
		
		// The object icon is skipped; for the document icon the alt attribute carries the document
		// id, and other images need integer width and height attributes or parsing throws.
		if (imgfile.equals("__object.gif")) {
			// オブジェクトアイコンは読み込まない
			return;
		}
		if (imgfile.equals("__document.gif")) {
			createImage(Long.parseLong(orgname));
		} else {
			Point sz = new Point(Integer.parseInt(width), Integer.parseInt(height));
			createImage(imgfile, orgname, sz);
		}
	}
	
	/**
	 * An attachment link is shown as an embedded file at its object image's own size.
	 */
	private void parseA(Element elema, LineInformation li) {
		String imgfile = elema.getAttribute("href");
		String orgname = elema.getAttribute("alt");
		
		// 添付ファイルアイコンを表示
		createImage(imgfile, orgname, null);
	}
	
	/**
	 * span要素の解析
	 */
	private void parseSpan(Element elemspan, LineInformation li) {
	
		// styleアトリビュートを解析し、有効な場合にはスタックに設定する
		StyleRange sr = getStyleRange(elemspan.getAttribute("style"));
		if (sr != null) {
			li.styles.add(sr);
		}
		
		// spanの子要素を解析
		parseElements(elemspan.getChildNodes(), li);
		
		// スタックのスタイルを削除
		if (sr != null) {
			li.styles.remove(sr);
		}		
	}
	
	/**
	 * bodyタグ下の要素を読み込む 
	 */	
	private void parseElements(NodeList tags, LineInformation linfo) {
		int i;
		Node tag;
		short type;
		
		// Elements other than li, ul, br, img, a and span are ignored together with their
		// children, as are non-text, non-element nodes.
		for (i=0; i<tags.getLength(); i++) {
			tag = tags.item(i);
			type = tag.getNodeType(); 
			if (type == Node.TEXT_NODE) {
				// テキストを抽出
				parseText((Text)tag, linfo);
			} else if (type == Node.ELEMENT_NODE) {
				// エレメントタグを解析
				if (tag.getNodeName().compareTo("li") == 0) {
					// liタグの解析
					parseLI((Element)tag, linfo);
				} else if (tag.getNodeName().compareTo("ul") == 0) {
					// ulタグの解析
					parseUL((Element)tag, linfo);
				} else if (tag.getNodeName().compareTo("br") == 0) {
					// brタグ解析
					parseBR((Element)tag, linfo);
				} else if (tag.getNodeName().compareTo("img") == 0) {
					// 画像タグ解析
					parseImage((Element)tag, linfo);
				} else if (tag.getNodeName().compareTo("a") == 0) {
					// aタグ（添付ファイル）解析
					parseA((Element)tag, linfo);
				} else if (tag.getNodeName().compareTo("span") == 0) {
					// spanタグ解析
					parseSpan((Element)tag, linfo);
				}
			}
		}
	}

	/**
	 * 指定されたDocumentからStyledTextに値を構築する
	 */
	public void importFromDocument(Document doc) {
		// Without a body the control is left untouched; only the first body is read.
		ArrayList bs = DomImpl.getElements(doc, "body");
		if (bs.size() == 0) {
			return;
		}
		// 初期化
		textview.setText("");
		// Embedded objects are cleared with the text so offsets in the list match the new
		// contents; the list is created if the control has none, as createImage relies on it.
		ArrayList imgs = (ArrayList)textview.getData();
		if (imgs != null) {
			imgs.clear();
		} else {
			imgs = new ArrayList();
			textview.setData(imgs);
		}
		
		// bodyタグの要素を解釈する
		Element body = (Element)bs.get(0);
		parseElements(body.getChildNodes(), new LineInformation());
	}
}
