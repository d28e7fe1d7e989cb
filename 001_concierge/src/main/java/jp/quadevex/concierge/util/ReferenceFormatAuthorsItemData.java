/*
 * Holds one author-name style choice for a reference format sample item, as an index into a fixed
 * table of fourteen name patterns for a drop-down list. setIndex keeps the index inside that
 * table, so getIndex returns a valid row of items unless a subclass writes the protected field
 * directly.
 */
package jp.quadevex.concierge.util;

// 著者名の書き方を定義するデータのクラス
public class ReferenceFormatAuthorsItemData extends ReferenceFormatSampleData {
	public static final String[] items = {
											"A(Last, F.M.), B(Last, F.M.) & C(Last, F.M.)",
											"A(Last, F.M.), B(Last, F.M.) and C(Last, F.M.)",
											"A(LAST, F.M.), B(LAST, F.M.) & C(LAST, F.M.)",
											"A(LAST, F.M.), B(LAST, F.M.) and C(LAST, F.M.)",
											"A(Last, F. M.), B(Last, F. M.) & C(Last, F. M.)",
											"A(Last, F. M.), B(Last, F. M.) and C(Last, F. M.)",
											"A(Last, F M), B(Last, F M) and C(Last, F M)",				// 6
											"A(Last, F. M.), B(F. M. Last) and C(F. M. Last).",			// 7
											"A(Last FM), B(Last FM), C(Last FM)",						// 8
											"A(Last FM), B(Last FM), C(Last FM).",						// 9
											"A(Last FM), B(Last FM) & C(Last FM)",						// 10
											"A(Last FM), B(Last FM) & C(Last FM).",						// 11
											"A(Last FM), B(Last FM) and C(Last FM)",					// 12
											"A(Last FM), B(Last FM) and C(Last FM)."					// 13
										};
	protected int index = 0;	// ドロップダウンリストの番号
	
	public ReferenceFormatAuthorsItemData(final String itemname){
		super(itemname);
	}
	public ReferenceFormatAuthorsItemData(final String itemname, final boolean bold, final boolean italic, final boolean underline){
		super(itemname, bold, italic, underline);
	}
	
	public int getIndex(){
		return index;
	}
	public void setIndex(final int index){
		// Out-of-range input resets to the first pattern rather than keeping the old choice. For
		// example, setIndex(14) and setIndex(-1) both give 0, since the table has rows 0 to 13.
		if(index < 0 || index >= items.length){
			this.index = 0;
		}else{
			this.index = index;
		}
	}
}
