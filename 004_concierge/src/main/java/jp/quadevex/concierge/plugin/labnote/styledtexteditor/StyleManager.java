/*
 * Keeps text styling for one StyledText: it reads font and color settings from the plugin
 * preference store, applies them as the widget defaults, and restyles heading lines and chosen
 * ranges. Fonts and colors are shared through this instance's FontRegistry and ColorRegistry,
 * keyed by the FontData or Color string form, so equal settings reuse one resource and each
 * temporary Font or Color made for the lookup is disposed. Range edits go through
 * setNewStyleAtRange, which splits a range into styled and unstyled runs and merges the requested
 * attributes into each via applyStyle, chosen by StyleConstant bit flags. Heading lines are found
 * by a line bullet whose GlyphMetrics ascent is 1, the marker getDummyBullet creates.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.plugin.labnote.utils.LineUtils;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;

/**
 * One instance serves the one StyledText given to its constructor; the default font and colors it
 * records stay null until updateStyle() or LoadPrefNormalStyle() has run.
 */
public class StyleManager {

	/**
	 * リストの横方向の個々のアイテムに付加するスペース
	 */
	public static final int LISTINDENTSIZE=25;

	/**
	 * デフォルトのインデントの長さ
	 */
	private static final int DEFAULTINDENTRATIO=5;

	/**
	 * フォントレジストリ
	 */
	private FontRegistry fregistry=new FontRegistry();

	/**
	 * 色レジストリ
	 */
	private ColorRegistry colorReg=new ColorRegistry();

	/**
	 * standard style - font
	 */
	private Font defaultFont;

	/**
	 * standard style - background color
	 */
	private Color defaultBackground;

	/**
	 * standard style - forground color
	 */
	private Color defaultForeground;

	/**
	 * StyledText
	 */
	private StyledText styledtext=null;

	/**
	 * ダミーのBulletかどうかを判断する
	 * @param aBullet Bulletクラスのインスタンス
	 * @return ダミーのBulletかどうか
	 */
	public static boolean isDummyBullet(Bullet aBullet) {
	
		// null ならダミーではない 
		if (aBullet == null) {
			return false;
		}
		// スタイルが null ならダミーではない
		if (aBullet.style == null) {
			return false;
		}
		// スタイルのメトリックが null ならダミーではない
		if (aBullet.style.metrics == null) {
			return false;
		}
		// 上位ascent プロパティが1ならダミー
		if (aBullet.style.metrics.ascent == 1) {
			// An ascent of exactly 1 is the marker that getDummyBullet sets and that both
			// updateStyle methods test to find heading lines.
			return true;
		}
		// 1以外の場合ダミーではない
		return false;
	}

	/**
	 * 色オブジェクトの新規登録
	 */
	public Color newColor(Device device,int red,int green,int blue){

		Color newColor = new Color(device,red,green,blue);	
		// Lookup is keyed by the new color's string form. The temporary color is disposed and the
		// registry's instance, registered on a miss, is returned instead.
		Color color=colorReg.get(newColor.toString());
		if(color==null){
			// Only the RGB is stored, and the registry builds its own Color from it on the
			// following get, so the returned object is never the one created above.
			colorReg.put(newColor.toString(),newColor.getRGB());
			color=colorReg.get(newColor.toString());
		}
		// The temporary color is disposed on both paths, after its key has been read; the color
		// handed back belongs to the registry.
		newColor.dispose();
		newColor=color;

		return newColor;
	}

	/**
	 * コンストラクタ
	 * @param st StyledText
	 */
	public StyleManager(StyledText st){
		// Every other instance method reads or writes this widget's styles, so they fail with a
		// NullPointerException if st was null.
		styledtext=st;
	}

	/**
	 * 範囲指定に関するスタイルが存在するかどうかを返す
	 * @param range スタイル取得の範囲
	 * @param style スタイル
	 * @param update 取得方法
	 */
	public boolean isApplyed(Point range, StyleRange style,int update){

		// Scans offsets from range.x up to but not including range.y and answers true at the first
		// offset whose style shows the requested attribute; an empty range or offsets with no
		// style give false. update is compared by equality in the switch, unlike applyStyle, which
		// tests bits, so a combined value matches only if it equals one of the constants.
		for(int i=range.x;i<range.y;i++){
			// The widget returns null for offsets that carry no style, and those offsets are
			// skipped.
			StyleRange sr=styledtext.getStyleRangeAtOffset(i);
			if(sr!=null){
				switch(update){
					case StyleConstant.FOREGROUND:
					case StyleConstant.BACKGROUND:{
						// For the color flags (FOREGROUND and BACKGROUND), the first styled offset ends the search
						// with false.
						return false;
					}
					case StyleConstant.STYLE:{
						// Bold or italic may be kept in fontStyle when no font is set, or in the
						// first FontData of the font; both are tested against the bits of
						// style.fontStyle, so a bold font checked with SWT.BOLD gives true.
						if(sr.font==null){
							if((sr.fontStyle&style.fontStyle)!=0){
								return true;
							}
						}else{
							if((sr.font.getFontData()[0].getStyle()&style.fontStyle)!=0){
								return true;
							}
						}
						break;
					}
					case StyleConstant.FONT:{
						if(sr.font!=null){
							// Font.equals compares the underlying resource, so a match needs the
							// same font object, such as one shared through fregistry.
							if(sr.font.equals(style.font)){
								return true;
							}
						}
						break;
					}
					// Each flag is checked in its own case
					case StyleConstant.STRIKEOUT:{
						if(sr.strikeout==true){
							return true;
						}
						break;
					}
					case StyleConstant.UNDERLINE:{
						if(sr.underline==true){
							return true;
						}
						break;
					}
					case StyleConstant.RIZE:{
						return false;
					}

					default:{
						break;
					}
				}
			}
		}

		// Reached when no offset matched, including when every styled offset fell into a case that
		// only breaks.
		return false;
	}

	/**
	 * スタイルの適用
	 * @param newsr 新しいスタイルRange
	 * @param style 適用するスタイル
	 * @param update 更新モード
	 */
	public void applyStyle(StyleRange newsr,StyleRange style,int update){

		// update is a bit mask: each flag present copies one attribute from style into newsr, and
		// attributes whose flag is absent keep newsr's values; for example BACKGROUND|FONT copies
		// only the background and the font.
		if((update&StyleConstant.BACKGROUND)!=0){
			newsr.background=style.background;
		}

		if((update&StyleConstant.FOREGROUND)!=0){
			newsr.foreground=style.foreground;
		}

		if((update&StyleConstant.FONT)!=0){
			newsr.font=style.font;
		}

		if((update&StyleConstant.RIZE)!=0){
			newsr.rise=style.rise;
		}

		if((update&StyleConstant.UNDERLINE)!=0){
			newsr.underline=style.underline;
		}
		if((update&StyleConstant.STRIKEOUT)!=0){
			newsr.strikeout=style.strikeout;
		}

		if((update&StyleConstant.METRICS)!=0){
			newsr.metrics=style.metrics;
		}

		if((update&StyleConstant.STYLE)!=0){
			// STYLE merges bold and italic instead of copying them: without a font on newsr the
			// bits go into fontStyle, and with a font they are written into its first FontData and
			// the font is swapped for the matching registry font.
			if(newsr.font==null){
				// Only the exact values NORMAL, BOLD, ITALIC and the complements of BOLD and
				// ITALIC have cases; a combined value such as BOLD|ITALIC (3) matches none and
				// leaves fontStyle unchanged.
				switch(style.fontStyle){
					case SWT.NORMAL:{
						break;
					}
					case SWT.BOLD:{
						// Setting and OR-ing give the same bits when fontStyle is 0; a fontStyle
						// of BOLD (1) with style ITALIC (2) becomes 3, bold italic.
						if(newsr.fontStyle==0){
							newsr.fontStyle=style.fontStyle;
						}else{
							newsr.fontStyle|=style.fontStyle;		
						}
						break;
					}
					case SWT.ITALIC:{
						if(newsr.fontStyle==0){
							newsr.fontStyle=style.fontStyle;
						}else{
							newsr.fontStyle|=style.fontStyle;		
						}
						break;
					}
					// A complement clears one bit: fontStyle 3 ANDed with ~BOLD leaves 2, italic
					// only.
					case ~SWT.BOLD:
					case ~SWT.ITALIC:{
						newsr.fontStyle&=style.fontStyle;
						break;
					}
				}
			}else{
				// Only the first FontData entry of the current font is read and restyled.
				FontData fd=newsr.font.getFontData()[0];
				int fdstyle=fd.getStyle();

				switch(style.fontStyle){
					case SWT.NORMAL:{
						break;
					}
					case SWT.BOLD:{
						if(fdstyle==0){
							fdstyle=style.fontStyle;
						}else{
							fdstyle|=style.fontStyle;		
						}
						break;
					}
					case SWT.ITALIC:{
						if(fdstyle==0){
							fdstyle=style.fontStyle;
						}else{
							fdstyle|=style.fontStyle;		
						}
						break;
					}
					case ~SWT.BOLD:
					case ~SWT.ITALIC:{
						fdstyle&=style.fontStyle;
						break;
					}
				}

				// The restyled font comes from the registry when one with the same FontData string
				// exists. Otherwise it is registered first and then taken from the registry.
				fd.setStyle(fdstyle);
				if(fregistry.hasValueFor(fd.toString())){
					newsr.font=fregistry.get(fd.toString());
				}else{
					fregistry.put(fd.toString(),new FontData[]{fd});
					newsr.font=fregistry.get(fd.toString());
				}
			}
		}
	}

	/**
	 * スタイル配列から目的のスタイルが存在していれば返す
	 * @param srs スタイル配列
	 * @param offset スタイルを検索するオブジェクトオフセット
	 */
	public StyleRange getStyleRangeAtOffset(StyleRange[] srs,int offset){
		// Linear search for the first range whose half-open span [start, start+length) holds
		// offset; a range with start 4 and length 3 covers 4 to 6, so offset 7 is outside. Gives
		// null when none matches, including for an empty array.
		for(int i=0;i<srs.length;i++){
			if(srs[i].start<=offset&&offset<srs[i].start+srs[i].length){
				return srs[i];
			}
		}

		return null;
	}

	/**
	 * 範囲指定に任意のスタイルのセット
	 * @param range スタイルを設定する範囲
	 * @param style スタイル
	 * @param update 更新モード
	 */
	public void setNewStyleAtRange(Point range,StyleRange style,int update){

		// start marks where the run being built begins, and length counts the unstyled offsets
		// seen since start.
		int start=range.x;
		int length=0;
		// Passing true asks for the start and length of each range, which the offset search below
		// needs.
		StyleRange[] srs=styledtext.getStyleRanges(range.x,range.y-range.x,true);		
		ArrayList srsal=new ArrayList();
		// Unstyled offsets only grow length; a styled offset first flushes the pending unstyled
		// run and then emits the whole style run at once, so start always equals i when a style is
		// found.
		for(int i=range.x;i<range.y;i++){

			StyleRange sr=getStyleRangeAtOffset(srs,i);
			if(sr!=null){

				// OFFSETが変更された場合、スタイルがなかった区間を追加する
				if(length>0){
					// The unstyled gap becomes a new range with no colors and normal style, and
					// then receives the requested attributes.
					StyleRange nsr=new StyleRange(start,length,null ,null,SWT.NORMAL  );
					applyStyle(nsr,style,update);
					srsal.add(nsr);
					start+=length;
				}

				// オフセット位置の文字を取得
				String s=styledtext.getText(i,i);

				// オブジェクト置換文字の区間は前景色を背景色に合わせる
				length=sr.start+sr.length-start;
				// length now spans from start to the end of the found run; a run at 10 of length 5
				// reached with start 10 gives 5. Only the character at i, the run's first offset,
				// is tested for U+FFFC, the object replacement character, and the widget
				// background is used when the run has none.
				if(s.compareTo("\uFFFC")==0){
					StyleRange nsr=(StyleRange)sr.clone();
					nsr.start=start;
					nsr.length=length;
					applyStyle(nsr,style,update);

					nsr.foreground=nsr.background!=null?nsr.background:styledtext.getBackground();

					srsal.add(nsr);
				}else{
					StyleRange nsr=(StyleRange)sr.clone();
					nsr.start=start;
					nsr.length=length;
					applyStyle(nsr,style,update);

					srsal.add(nsr);
				}

				// Jumps past the run: start moves to its end and i is set one lower because the
				// loop's i++ follows; with start 10 and length 5, i becomes 14 and the next offset
				// examined is 15.
				start=i+length;
				i=start-1;
				length=0;
			}else{
				length++;
			}
		}

		// Flushes an unstyled tail that reached range.y without meeting another style run.
		if(length>0){
			StyleRange nsr=new StyleRange(start,length,null ,null,SWT.NORMAL  );
			applyStyle(nsr,style,update);
			srsal.add(nsr);
		}

		StyleRange[] srsarr=new StyleRange[srsal.size()];
		for(int i=0;i<srsarr.length;i++){
			srsarr[i]=(StyleRange)srsal.get(i);
		}

		if(srsarr.length>0){
			// The span is first cleared by writing a single empty StyleRange over it, then the
			// rebuilt runs replace it; nothing changes when no run was built, as for an empty
			// range.
			styledtext.replaceStyleRanges(range.x,range.y-range.x,new StyleRange[]{new StyleRange()});
			styledtext.replaceStyleRanges(range.x,range.y-range.x,srsarr);
		}
	}

	/**
	 * @return GlyphMetricsの1で指定されたダミーのBulletクラス
	 */
	public Bullet getDummyBullet(){

		// Ascent 1 is the heading marker, while width 0 and empty text give a bullet that takes no
		// horizontal space.
		StyleRange sr=new StyleRange();
		sr.metrics=new GlyphMetrics(1,0,0);

		Bullet blt=new Bullet(ST.BULLET_TEXT,sr);
		blt.text="";

		return blt;
	}

	/**
	 * インデントのみのBulletを返す
	 * @param indent インデントの長さ
	 * @return GlyphMetricsの0で指定されたダミーのBulletクラス
	 */
	public Bullet getIndentBullet(int indent){

		StyleRange sr=new StyleRange();
		// Ascent 0 keeps isDummyBullet false for this bullet; its width is indent times
		// DEFAULTINDENTRATIO pixels, so an indent of 4 gives 20.
		sr.metrics=new GlyphMetrics(0,0,indent*DEFAULTINDENTRATIO);
		Bullet blt=new Bullet(ST.BULLET_TEXT,sr);
		blt.text="";

		return blt;
	}

	/**
	 * a normal style update from preference
	 */
	public void updateStyle(){

		// フォント設定の変更
		String fontname=LabNotePlugin.getDefault().getPreferenceStore().getString("fontname");
		int fontsize=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontsize");
		int fontstyle=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontstyle");

		// An empty font name gives null, and setFont(null) returns the widget to its default font.
		Font font=fontname.length()==0?null:new Font(styledtext.getDisplay(),fontname,fontsize,fontstyle);

		// The font built here only supplies a key: its first FontData string looks up the
		// registry, the temporary font is disposed, and the shared registry font is used, so
		// repeated loads of the same settings reuse one font.
		if(font!=null){
			FontData fd=font.getFontData()[0];
			if(fregistry.hasValueFor(fd.toString())){
				font.dispose();
				font=fregistry.get(fd.toString());
			}else{
				fregistry.put(fd.toString(),font.getFontData());	
				font.dispose();
				font=fregistry.get(fd.toString());
			}
		}

		// a normal font update
		styledtext.setFont(font);
		// Read back from the widget so that, when no font name was set, the recorded default is
		// the font the widget actually uses.
		defaultFont=styledtext.getFont();


		// テキストの色の変更
		int red=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorred");
		int green=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorgreen");
		int blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorblue");

		Color color=this.newColor(styledtext.getDisplay(),red,green,blue);

		// a normal foreground color update
		styledtext.setForeground(color);
		defaultForeground=color;

		// テキストの背景色の変更
		red=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorred");
		green=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorgreen");
		blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorblue");

		color=this.newColor(styledtext.getDisplay(),red,green,blue);

		// a normal background color update
		styledtext.setBackground(color);
		defaultBackground=color;

		/*
		 * the heading font style update
		 */
		int headNumber=0;
		Color foreColor=null;
		{
			red=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorred"+headNumber);
			green=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorgreen"+headNumber);
			blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorblue"+headNumber);

			foreColor=this.newColor(styledtext.getDisplay(),red,green,blue);
		}

		Color backColor=null;
		Color lineColor=null;
		{
			red=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorred"+headNumber);
			green=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorgreen"+headNumber);
			blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorblue"+headNumber);

			backColor=this.newColor(styledtext.getDisplay(),red,green,blue);
			// The whole-line background is the same color as the heading text background.
			lineColor=backColor;
		}

		String fontname1=LabNotePlugin.getDefault().getPreferenceStore().getString("fontname"+headNumber);
		int fontsize1=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontsize"+headNumber);
		int fontstyle1=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontstyle"+headNumber);
		boolean underline=LabNotePlugin.getDefault().getPreferenceStore().getBoolean("underline"+headNumber);

		int count=styledtext.getLineCount();
		// Lines whose bullet has ascent 1 are restyled as headings; lines without a bullet, or
		// with any other bullet, keep their styles.
		for(int i=0;i<count;i++){
			Bullet blt=styledtext.getLineBullet(i);
			if(blt!=null){
				if(blt.style.metrics.ascent==1){

					// style for heading line (underline, heading)
					this.setHeadStyle(i,fontname1,fontsize1,fontstyle1,underline,foreColor,backColor);

					// Line background color update
					styledtext.setLineBackground(i,1,lineColor);
				}
			}
		}
		// Redraws once after the loop so the new defaults and heading styles appear together.
		styledtext.redraw();
	}

	/**
	 * bullet設定が変更された場合のスタイル変更
	 * @param line 設定された行
	 */
	public void updateStyle(int line){

		// 指定行のbulletを取得
		Bullet blt=styledtext.getLineBullet(line);
		// Returns early unless the line carries the heading marker bullet, so only heading lines
		// are restyled here.
		if(blt==null){
			return;
		}
		if(blt.style.metrics.ascent!=1){
			return;
		}

		// Reads the same suffix-0 heading keys as updateStyle() and applies them to this one line.
		int headNumber=0;
		Color foreColor=null;
		{
			int red=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorred"+headNumber);
			int green=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorgreen"+headNumber);
			int blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorblue"+headNumber);

			foreColor=this.newColor(styledtext.getDisplay(),red,green,blue);
		}

		Color backColor=null;
		Color lineColor=null;
		{
			int red=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorred"+headNumber);
			int green=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorgreen"+headNumber);
			int blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorblue"+headNumber);

			backColor=this.newColor(styledtext.getDisplay(),red,green,blue);
			lineColor=backColor;
		}

		String fontname=LabNotePlugin.getDefault().getPreferenceStore().getString("fontname"+headNumber);
		int fontsize=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontsize"+headNumber);
		int fontstyle=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontstyle"+headNumber);
		boolean underline=LabNotePlugin.getDefault().getPreferenceStore().getBoolean("underline"+headNumber);

		setHeadStyle(line,fontname,fontsize,fontstyle,underline,foreColor,backColor);

		// Line background color update
		styledtext.setLineBackground(line,1,lineColor);
	}


	/**
	 * ノーマルスタイルの設定
	 */
	public void LoadPrefNormalStyle(){

		// フォント設定の変更
		String fontname=LabNotePlugin.getDefault().getPreferenceStore().getString("fontname");
		int fontsize=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontsize");
		int fontstyle=LabNotePlugin.getDefault().getPreferenceStore().getInt("fontstyle");

		// Loads the normal font and colors as updateStyle() does, but heading lines are left
		// untouched and no redraw is requested.
		Font font=fontname.length()==0?null:new Font(styledtext.getDisplay(),fontname,fontsize,fontstyle);

		if(font!=null){
			FontData fd=font.getFontData()[0];
			if(fregistry.hasValueFor(fd.toString())){
				font.dispose();
				font=fregistry.get(fd.toString());
			}else{
				fregistry.put(fd.toString(),font.getFontData());
				font.dispose();
				font=fregistry.get(fd.toString());
			}
		}

		// a normal font update
		styledtext.setFont(font);

		defaultFont=styledtext.getFont();

		// テキストの色の変更
		int red=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorred");
		int green=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorgreen");
		int blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("forecolorblue");

		Color color=this.newColor(styledtext.getDisplay(),red,green,blue);

		// a normal foreground color update
		styledtext.setForeground(color);

		// The default colors are read back from the widget after being set.
		defaultForeground=styledtext.getForeground();

		// テキストの背景色の変更
		red=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorred");
		green=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorgreen");
		blue=LabNotePlugin.getDefault().getPreferenceStore().getInt("backcolorblue");

		color=this.newColor(styledtext.getDisplay(),red,green,blue);

		// a normal background color update
		styledtext.setBackground(color);

		defaultBackground=styledtext.getBackground();
	}

	/**
	 * 行に対して見出しのスタイルを設定する。 行のみを指定して設定するため、段落分割なく行分割で設定することができる。
	 * @param sl 行の位置
	 * @param fontname フォント
	 * @param fontsize フォントサイズ
	 * @param style フォントのスタイル
	 * @param ul underline
	 * @param foreColor フォントの前景色
	 * @param backColor フォントの後景色
	 */
	public void setHeadStyle(int sl,String fontname,int fontsize,int style,boolean ul,Color foreColor,Color backColor){

		StyleRange newstyle=new StyleRange();

		// An empty font name leaves font null, and because setNewStyleAtRange is called with FONT,
		// that null is copied and clears any font on the line's runs.
		newstyle.font=fontname.length()==0?null:new Font(styledtext.getDisplay(),fontname,fontsize,style);
		newstyle.underline=ul;
		newstyle.foreground=foreColor;
		newstyle.background=backColor;

		// フォントレジストリ
		if(newstyle.font!=null){
			FontData fd=newstyle.font.getFontData()[0];
			if(fregistry.hasValueFor(fd.toString())){
				newstyle.font.dispose();
				newstyle.font=fregistry.get(fd.toString());
			}else{
				fregistry.put(fd.toString(),newstyle.font.getFontData());	// フォントレジストリ
				newstyle.font.dispose();
				newstyle.font=fregistry.get(fd.toString());
			}
		}

		// The span runs from the line's first offset to one past the offset LineUtils gives as the
		// line's last. STYLE and RIZE are not among the flags passed, so bold, italic and rise
		// already on the line are kept.
		Point pt=new Point(0,0);

		// 行頭オフセットを取得
		pt.x=styledtext.getOffsetAtLine(sl);

		// 行末オフセットの取得
		pt.y=LineUtils.getLastOffsetAtLine(styledtext,sl)+1;

		// 選択範囲に対しスタイル指定（背景色、前景色、フォント、下線）
		this.setNewStyleAtRange(pt,newstyle,StyleConstant.BACKGROUND | StyleConstant.FOREGROUND | StyleConstant.FONT | StyleConstant.UNDERLINE);
	}

	/**
	 * @return 標準のフォント
	 */
	public Font getDefaultFont(){
		// Null until updateStyle() or LoadPrefNormalStyle() has run.
		return defaultFont;
	}

	/**
	 * @return 標準の前景色
	 */
	public Color getDefaultForeground(){
		return defaultForeground;
	}

	/**
	 * @return 標準の後景色
	 */
	public Color getDefaultBackground(){
		return defaultBackground;
	}
}
