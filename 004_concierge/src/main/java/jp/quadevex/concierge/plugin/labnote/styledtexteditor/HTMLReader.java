/*
 * Rebuilds the contents of an SWT StyledText from a DOM document holding HTML. importFromDocument
 * clears the widget and the embedded-object list, applies the body's inline style to the whole
 * widget, then walks the body's children. parseElements dispatches each node by tag name to a
 * parse method, and those methods call back into parseElements for their children, appending text
 * as they go. One LineInformation travels through the whole walk, carrying the list counter, the
 * bullet mark and a stack of StyleRanges; each method undoes what it pushed or changed once its
 * children are done. Inline CSS strings become StyleRanges, with colours and fonts cached in JFace
 * registries.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.PatternSyntaxException;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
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

public class HTMLReader {
	
	/**
	 * Every parse method appends to this widget, and its line and character counts at the moment
	 * of parsing give the positions for bullets, styles and embedded objects.
	 */
	StyledText styledtext;
	private ColorRegistry colorReg = null;
	/**
	 * Static, so all readers share it; it is created on the first font-family seen and keyed by
	 * family, size and style, so each combination is registered once.
	 */
	private static FontRegistry fontReg = null;
	/**
	 * Caller-owned list: importFromDocument clears it and parseA adds each embedded object after
	 * giving it its text offset.
	 */
	private ArrayList<EmbeddedObject> eobjects = null;
	
	public HTMLReader(StyledText textview, ArrayList<EmbeddedObject> eobjects) {
		this.styledtext = textview;
		this.eobjects = eobjects;
	}
	private static String [] getKeyValue(String item) {
		// Only the first two pieces are trimmed and read, so a value that itself contains a colon
		// keeps just the text before its second colon; an item without a colon gives null and is
		// skipped by callers.
		String param[] = item.split(":"); // width: 30px -> param=['width'][' 30px']
		if (param.length < 2)
			return null;
		
		//replace ==> width: 30px => param['width']['30px']
		for (int i = 0 ; i < 2; i++) {
			param[i] = param[i].trim();
		}
		return param;
	}
	/**
	 * Only the rgb(r,g,b) form is understood; named or hex colours return null, leaving the
	 * range's colour unset.
	 */
	private Color getColor(String cstr) {
		if (cstr.startsWith("rgb(")) {
			try {
				// The character class strips every r, g, b, ( and ) anywhere in the string; a
				// non-numeric component then makes parseInt throw NumberFormatException, which
				// propagates.
				String value = cstr.replaceAll("[rgb()]", ""); //rgb(0,255,100) -> 0,255,100
				String rgb[] = value.split(","); // => rgb[0]=0, rgb[1] = 255, rgb[2] = 100
				if (rgb.length != 3)
					return null;
				
				// 新しい色を作成
				Color newColor = new Color(styledtext.getDisplay(), Integer.parseInt(rgb[0]),
															Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
				if (this.colorReg == null) // 初回のみ、レジストリを作成
					this.colorReg = new ColorRegistry();
				// Colours are keyed by Color.toString(); the registry's colour, registered on a miss,
				// is returned and the newly made one is disposed.
				Color color = colorReg.get(newColor.toString());
				// On a miss the RGB is registered and read back, so the caller always receives the
				// registry's instance, which lives as long as the registry.
				if (color == null) {
					colorReg.put(newColor.toString(), newColor.getRGB());
					color = colorReg.get(newColor.toString());
				}
				newColor.dispose(); // 新しく作成した色はたまっていくので、レジストリーにあるものを消さない限り
														// 解放せよ。
				return color;
			} catch (PatternSyntaxException e) {
				System.err.println(e.getMessage());
				return null;
			}
		}
		
		return null;
	}
	private int getFontStyle(String cstr) {
		// Tokens are split on single spaces and OR'd together: "italic bold" gives SWT.BOLD |
		// SWT.ITALIC, and unknown tokens such as "normal" add nothing.
		String st[] = cstr.split(" ");
		int stval = 0;
		for (int i = 0; i < st.length; i++) {
			if (st[i].compareTo("bold") == 0) {
				stval |= SWT.BOLD;
			} else if (st[i].compareTo("italic") == 0) {
				stval |= SWT.ITALIC;
			}
		}
		return stval;
	}
	private int getFontSize(String cstr) {
		// Only the first "pt" is removed, so "12pt" gives 12, while a value such as "12px" makes
		// parseInt throw NumberFormatException.
		cstr = cstr.replaceFirst("pt", ""); // 12pt -> 12
		return Integer.parseInt(cstr);
	}
	private String convertAttrToMark(String attr) {
		// 0,1,2種類しかない箇条書きの記号をスタイルとして持つ
		if (attr.equals("circle"))
			return Messages.getString("HTMLReader.11");
		else if (attr.equals("disc"))
			return Messages.getString("HTMLReader.13");
		else if (attr.equals("square"))
			return Messages.getString("HTMLReader.15");
		
		// An unknown or empty list-style-type yields an empty mark, which parseLI still treats as
		// a mark rather than falling back to numbering.
		return "";
	}
	private boolean includeVal(String cstr, String val) {
		// Exact token match, so "underline line-through" contains both "underline" and
		// "line-through".
		String st[] = cstr.split(" ");
		for (int i = 0; i < st.length; i++) {
			if (st[i].compareTo(val) == 0)
				return true;
		}
		return false;
	}
	private boolean isBold(String cstr) {
		return includeVal(cstr, "bold");
	}
	private boolean isUnderline(String cstr) {
		return includeVal(cstr, "underline");
	}
	private boolean isStrikeout(String cstr) {
		return includeVal(cstr, "line-through");
	}
	/**
	 * CSSから、StyleRangeを作成する。
	 */
	private StyleRange getStyleRange(String style){
		// Callers treat null as "no style" and push nothing onto the style stack.
		if (style.length()==0)
			return null;

		StyleRange sr = new StyleRange();
	
		String item[] = style.split(";");
		
		String tfont = null;
		int tstyle = 0;
		// The default size of 10 matters only when a font-family is given, since size is used only
		// to build a Font.
		int tsize = 10;
		boolean isbold = false;
		// Declarations are read in order, so a later duplicate key overrides an earlier one.
		for (int i = 0; i < item.length; i++) {
			String keyval[] = getKeyValue(item[i]);
			if (keyval == null)
				continue;
			
			String key = keyval[0];
			String val = keyval[1];

			if (key.compareTo("color") == 0) {
				sr.foreground = getColor(val);
			} else if (key.compareTo("background") == 0) {
				sr.background = getColor(val);
			} else if (key.compareTo("font-style")==0) {
				tstyle = getFontStyle(val);
			} else if (key.compareTo("font-weight") == 0) {
				// The weight is merged with font-style after the loop; any weight other than bold,
				// such as normal, leaves the bold bit unset.
				isbold =  isBold(val);
			} else if (key.compareTo("font-size") == 0) {
				tsize = getFontSize(val);
			} else if (key.compareTo("font-family") == 0) {
				tfont = val;
				// One leading and one trailing single quote are stripped, e.g. "'Arial'" becomes
				// "Arial".
				if (tfont.length() > 0 && tfont.startsWith("'"))
					tfont = tfont.substring(1);
				if (tfont.length() > 1 && tfont.endsWith("'"))
					tfont = tfont.substring(0, tfont.length()-1);
			} else if (key.compareTo("text-decoration") == 0) {
				sr.underline = isUnderline(val);
				sr.strikeout = isStrikeout(val);
			}
		}
		// from html to style range
		if (isbold) tstyle |= SWT.BOLD;
		if (tfont != null) {
			if (this.fontReg == null)
				this.fontReg = new FontRegistry(styledtext.getDisplay());
			// For "font-family:'Arial';font-size:12pt;font-weight:bold" the key is "Arial-12-"
			// followed by the value of SWT.BOLD.
			String fkey = tfont + "-" + tsize + "-" + tstyle; //$NON-NLS-1$ //$NON-NLS-2$
			if (!fontReg.hasValueFor(fkey))
				fontReg.put(fkey, new FontData[] { new FontData(tfont, tsize, tstyle) });
			sr.font = fontReg.get(fkey);
		} else {
			// Without a family only the style bits are kept, so a font-size given alone has no
			// effect.
			sr.font = null;
			sr.fontStyle = tstyle;
		}
		return sr;
	}
	/**
	 * 行情報
	 */
	private class LineInformation {
		int indent; // インデント（マージン）
		int counter; // 番号
		String mark; // 記号（番号の代用品）
		/**
		 * Only the top of this stack styles appended text; outer styles are not combined with
		 * inner ones.
		 */
		Stack <StyleRange> styles; // スタイルレンジ
		LineInformation () {
			indent = 0;
			counter = 0;
			mark = null;
			styles = new Stack <StyleRange> ();
		}
	}

	/**
	 * CSSから、インデントの値を抜き取る。
	 */
	private int getIndentSize(String style) {
		// The first margin-left wins and "px" is stripped, so "margin-left: 30px" gives 30; other
		// units make parseInt throw.
		if (style.length()==0)
			return 0;
		
		String item[] = style.split(";");
		
		for (int i = 0; i < item.length; i++) {
			String keyval[] = getKeyValue(item[i]);
			if (keyval != null && keyval[0].equals("margin-left")) {
				String kv1 = keyval[1].replace("px", "");
				return Integer.parseInt(kv1);
			}
		}
		return 0;
	}
	/**
	 * list-style-type について、CSSから、ul(箇条書) リストのいずれか
	 * を抜き取る。
	 */
	private String getListStyle(String style) {
		if (style.length() == 0)
			return "";
		
		String item[] = style.split(";");
		
		for (int i = 0; i < item.length; i++) {
			String keyval[] = getKeyValue(item[i]);
			if (keyval != null && keyval[0].equals("list-style-type")) {
				return keyval[1];
			}
		}
		return "";
	}
	/**
	 * ul要素をパースする =>	要素を取得 
	 */
	private void parseUL(Element elemul, LineInformation li) {
		String style = DomImpl.getAttribute(elemul, "style");
		String mk = convertAttrToMark(getListStyle(style)); // 箇条書記号
		
		int oldCounter = li.counter;
		String oldMark = li.mark;
		// A counter of 0 stops parseLI from numbering; with no list-style-type the mark is "", so
		// items get an empty-text bullet instead of numbers.
		li.counter = 0;
		li.mark = mk;
		// The same LineInformation is passed through the whole walk, so counter and mark are
		// restored afterwards for the items after a nested list.
		parseElements(elemul.getChildNodes(), li);
		li.counter = oldCounter;
		li.mark = oldMark;
	}
	/**
	 * ol要素をパースする =>	要素を取得 
	 */
	private void parseOL(Element elemul, LineInformation li) {
		// Saving and restoring lets an outer list resume after a nested one: an outer count at 3
		// continues at 3 after an inner list numbered 1 and 2.
		int oldCounter = li.counter;
		String oldMark = li.mark;
		li.counter = 1; // 番号は1から始める。
		li.mark = null; // ul じゃないので、マークはnull
		parseElements(elemul.getChildNodes(), li);
		li.counter = oldCounter;
		li.mark = oldMark;
	}
	/**
	 * li要素をパースする =>	要素を取得 
	 */
	private void parseLI(Element elemli, LineInformation li) {
		// Captured before the children are parsed, so the bullet lands on the line where the
		// item's text begins, even if the children add line breaks.
		int pos = styledtext.getLineCount() - 1; // 行位置を取得　=> ある行のloopに属していても
														// ときどき、余分に改行される結果、カウントが増えるので用注意
		StyleRange sr;
		String style = DomImpl.getAttribute(elemli, "style");
		sr = getStyleRange(style); // style取得
		if (sr != null)
			li.styles.add(sr); // スタイル適用
		
		int indent = getIndentSize(style);
		
		StyleRange nsr  = new StyleRange();
		nsr.metrics = new GlyphMetrics(0, 0, indent); //インデントサイズを設定
		Bullet blt = new Bullet(ST.BULLET_TEXT, nsr); // text タイプのmark情報を作成する
		/*
		* mark情報があれば => mark情報
		* それ以外で番号が1以上 => 番号
		*/
		if (li.mark != null) {
			blt.text = li.mark;
		} else if (li.counter > 0) {
			blt.text = String.valueOf(li.counter);
			li.counter++; // 次の番号
		}
		parseElements(elemli.getChildNodes(), li);
		if (pos >= 0) {
			styledtext.setLineBullet(pos, 1, blt);
		}
		// Each item ends its line so the next item starts a fresh one.
		styledtext.append(styledtext.getLineDelimiter());
		if (sr != null) 
			li.styles.remove(sr);
	}
	/**
	 * BR要素 => 改行
	 */
	private void parseBR(Element elembr, LineInformation li) {
		styledtext.append(styledtext.getLineDelimiter());
	}
	/**
	 * テキストノードを追加する。
	 */
	private void parseText(Text elemtxt, LineInformation li) {
		String text = elemtxt.getNodeValue();
		// Bare newline or carriage-return nodes, the whitespace between tags, are dropped; any
		// other text, including "\r\n", is kept.
		if (text.equals("\n") || text.equals("\r")) return ; // 特殊処理
		
		if (li.styles.size() > 0) {
			StyleRange sr= li.styles.peek();
			// Start and length are rewritten for each text node, so one pushed range styles every
			// run appended beneath it.
			sr.start = styledtext.getCharCount(); 
			sr.length = text.length();
			styledtext.replaceTextRange(sr.start, 0, text); // テキスト追加
			styledtext.setStyleRange(sr); // スタイル適用
		} else {
			styledtext.append(text);
		}
	}
	/**
	 * 埋め込みオブジェクトのスタイルを設定する
	 */
	private void setStyleRange(EmbeddedObject e, Point sz) {
		// 置換用文字（0xFFFC）をtextに設定する　==> 高々、一文字のみ
		if (styledtext.getCharCount() == e.getOffset())
			styledtext.append("\ufffc"); //$NON-NLS-1$
		else
			styledtext.replaceTextRange(e.getOffset(), 0, "\ufffc"); //$NON-NLS-1$
		
		// The glyph is drawn in the background colour so the placeholder character stays
		// invisible, while the metrics reserve the object's width and height.
		StyleRange style = new StyleRange();
		style.start = e.getOffset();
		style.length = 1;
		style.foreground = styledtext.getBackground();
		if (sz != null) {
			style.metrics = new GlyphMetrics(sz.y, 0, sz.x);
		} else {
			// With no size on the object, the reserved space comes from its image bounds.
			Rectangle rect = e.getImage().getBounds();
			style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
		}
		styledtext.setStyleRange(style);
	}
	/**
	 * <a>タグを要素として取得
	 */
	private void parseA(Element elema, LineInformation li) {
		EmbeddedObject e = EmbeddedObject.createInstance(elema);
		// When no embedded object is created, the element and all its children are skipped.
		if (e == null) return ;
		
		// The offset is the current end of text, so setStyleRange takes its append branch.
		e.setOffset(styledtext.getCharCount());
		setStyleRange(e, e.getSize());
		eobjects.add(e);
	}
	/**
	 * <span></span> -> SPANタグの処理を行う。
	 */
	private void parseSpan(Element elemspan, LineInformation li)  {
		String id = elemspan.getAttribute("id");
		if (id.equals("li")) {
			parseSpanLI(elemspan, li);
		} else if (id.equals("li-title")) {
			// タイトルはparseSpanLIで設定されている
			return; // 子ノードも処理しない
		} else if (id.equals("line")) {
			parseDiv(elemspan, li);
		} else {
			// DOM returns "" for a missing attribute, which getStyleRange turns into null.
			StyleRange sr = getStyleRange(elemspan.getAttribute("style"));
			if (sr != null)
				li.styles.add(sr);
			
			// 子ノードを処理
			parseElements(elemspan.getChildNodes(), li);
			
			if (sr != null)
				li.styles.remove(sr);
		}
	}
	/**
	 * LIに対応するSPANタグを処理する。
	 */
	private void parseSpanLI(Element elemspan, LineInformation li) {
		// Unlike parseLI, no line break is appended and no counter is used; the bullet text comes
		// from the title attribute.
		int pos = styledtext.getLineCount() - 1; // 行情報を取得
		StyleRange sr;
		String style = elemspan.getAttribute("style");
		sr = getStyleRange(style); // 行スタイルを設定
		if (sr != null)
			li.styles.add(sr); // スタイル設定
		
		int indent = getIndentSize(style); // インデント情報を抽出
		
		String title = elemspan.getAttribute("title");// 箇条書き記号を抽出
		
		StyleRange nsr = new StyleRange(); //インデント設定
		nsr.metrics = new GlyphMetrics(0, 0, indent); // metric情報設定
		
		Bullet blt = new Bullet(ST.BULLET_TEXT, nsr); // 箇条書記号を設定
		blt.text = title;
		
		// 子を処理
		parseElements(elemspan.getChildNodes(), li);
		
		if (pos >= 0)
			styledtext.setLineBullet(pos, 1, blt);// 現在のテキストに箇条書きスタイルを設定
		
		if (sr != null)
			li.styles.remove(sr);// スタイルを削除
	}
	/**
	 * H1要素のパース
	 */
	private void parseH1(Element elem, LineInformation li) {
		// The style only sets the line background and is not pushed, so text inside the heading is
		// not styled by it.
		StyleRange sr = getStyleRange(elem.getAttribute("style"));
		int pos = styledtext.getLineCount() - 1; // 行情報を取得
		StyleRange nsr = new StyleRange(); //インデント設定
		nsr.metrics = new GlyphMetrics(1, 0, 0);
		Bullet blt = new Bullet(ST.BULLET_TEXT, nsr);
		blt.text = "";  //$NON-NLS-1$
		parseElements(elem.getChildNodes(), li);
		
		if (pos >= 0) {
		  if (sr != null)
				//line単位でスタイル設定
				styledtext.setLineBackground(pos, 1, sr.background);
		  styledtext.setLineBullet(pos, 1, blt);
		}
		styledtext.append(styledtext.getLineDelimiter());
	}
	/**
	 * Div要素のパース
	 */
	private void parseDiv(Element elem, LineInformation li) {
		String name = DomImpl.getAttribute(elem, "name");
		
		// A line is a div named "line" or, as HTMLWriter writes it, a span with the id "line".
		if (!name.equals("line") && !DomImpl.getAttribute(elem, "id").equals("line")) {
			parseElements(elem.getChildNodes(), li);
		} else {
			int pos = styledtext.getLineCount() - 1; // 行情報を取得
			int indent = getIndentSize(DomImpl.getAttribute(elem, "style"));
			li.indent = indent;
			parseElements(elem.getChildNodes(), li);

			// A zero indent leaves the line without a bullet; a div appends no line break of its
			// own.
			if (pos >= 0 && indent > 0) {
				StyleRange nsr = new StyleRange(); //インデント設定
				nsr.metrics = new GlyphMetrics(0, 0, indent); //metricインデント情報の設定

				Bullet nblt = new Bullet(ST.BULLET_TEXT, nsr); //インデント情報のセット
				nblt.text = "";  //$NON-NLS-1$
				styledtext.setLineBullet(pos, 1, nblt);
			}
		}
	}
	/**
	 * 要素を隙間なく、処理する。
	 */
	private void parseElements(NodeList tags, LineInformation linfo) {
		// Only text and element nodes are handled; comments, CDATA sections and other node types
		// are ignored.
		for (int i = 0; i < tags.getLength(); i++) {
			Node tag = tags.item(i);
			
			short type = tag.getNodeType();
			if (type == Node.TEXT_NODE) {
				parseText((Text)tag, linfo);
			} else if (type == Node.ELEMENT_NODE) {
				// Names are compared case-sensitively, so "LI" falls through to the last branch
				// and only its children are parsed.
				if (tag.getNodeName().compareTo("li") == 0) //$NON-NLS-1$
					parseLI((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("ul") == 0) //$NON-NLS-1$
					parseUL((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("ol") == 0) //$NON-NLS-1$
					parseOL((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("br") == 0) //$NON-NLS-1$
					parseBR((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("a") == 0) //$NON-NLS-1$
					parseA((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("span") == 0) //$NON-NLS-1$
					parseSpan((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("h1") == 0) // h1  //$NON-NLS-1$
					parseH1((Element)tag, linfo);
				else if (tag.getNodeName().compareTo("div") == 0) // div要素に対応  //$NON-NLS-1$
					parseDiv((Element)tag, linfo);
				else
					parseElements(tag.getChildNodes(), linfo); // その他
			}
		}
	}

	public void importFromDocument(Document doc) {
		ArrayList<Element> bs = DomImpl.getElements(doc, "body"); //$NON-NLS-1$
		// Without a body the widget and the object list are left untouched.
		if (bs.size() == 0){
			return ;
		}
		styledtext.setText(""); //$NON-NLS-1$
		eobjects.clear();
		
		// Only the first body element is read.
		Element body = bs.get(0);
		
		// DocumentがもつBodyがあれば、（一度ろくにBodyオブジェクトをNodeListから取得) 属性に基づく設定を行う
		// ここでは、テキストエリアとしてのフォアグランドとバックグランドならびにフォントを変える
		String bodyStyle = body.getAttribute("style"); //$NON-NLS-1$
		// The body style changes the widget's defaults rather than adding a range, so it covers
		// all text not styled otherwise.
		StyleRange bodyStyleRange = bodyStyle.length() > 0 ? getStyleRange(bodyStyle) : null;
		if (bodyStyleRange != null) {
			if (bodyStyleRange.foreground != null)
				styledtext.setForeground(bodyStyleRange.foreground);
			if (bodyStyleRange.background != null)
				styledtext.setBackground(bodyStyleRange.background);
			if (bodyStyleRange.font != null)
				styledtext.setFont(bodyStyleRange.font);
		}
		// A fresh LineInformation starts each import with no counter, mark or pushed styles.
		parseElements(body.getChildNodes(), new LineInformation());
	}
	
}
