/*
 * Orders XooNIpsItem rows in a JFace viewer by the column chosen with setColumnIndex, ascending or
 * descending as set by setSortUp; compare reads both settings on every call. Column numbers are
 * matched against constants of ItemTableViewLabelProvider. Text columns use String.compareTo,
 * dates use milliseconds and IDs use subtraction. Descending order swaps the operands instead of
 * negating the result. Pairs that are not both XooNIpsItem, unknown column numbers and any thrown
 * exception all give 0.
 */
package jp.quadevex.concierge.plugin;

import java.util.Calendar;

import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * XooNIpsItemをソートする為のクラス<br>
 * 
 */
public class XooNIpsItemSorter extends ViewerSorter {

	/**
	 * Starts at 0 and is compared with the label provider's column constants; a value that matches
	 * none of them leaves every pair equal.
	 */
	private int sortKey_ = 0;
	private boolean sortUp_ = true;

	public XooNIpsItemSorter() {

	}

	/**
	 * 昇順かどうかを返す
	 * 
	 * @return
	 */
	public boolean getSortUp() {

		return sortUp_;
	}

	/**
	 * ソートの順番を指定する
	 * 
	 * @param sortUp
	 */
	public void setSortUp(boolean sortUp) {
		sortUp_ = sortUp;
	}

	/**
	 * ソートするカラム番号を指定する
	 * 
	 * @param sortKey
	 */
	public void setColumnIndex(int sortKey) {

		sortKey_ = sortKey;
	}

	/**
	 * オーバーライド　（ソート実行メソッド）
	 */
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {

		int rc = 0;

		try {

			// Mixed or non-item elements skip the switch and compare as equal.
			if ((e1 instanceof XooNIpsItem) && (e2 instanceof XooNIpsItem)) {

				XooNIpsItem xnp1 = (XooNIpsItem) e1;
				XooNIpsItem xnp2 = (XooNIpsItem) e2;

				switch (sortKey_) {
				case ItemTableViewLabelProvider.XNP_ITEM_ID_INDEX: {
					/*
					 * XooNIpsItemのID値によるソート
					 */
					if (sortUp_) {
						// Ascending order gives a negative result when the first ID is smaller;
						// for example, IDs 3 and 7 give -4.
						rc = xnp1.getItemID() - xnp2.getItemID();
					} else {
						rc = xnp2.getItemID() - xnp1.getItemID();
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_TITLE_INDEX: {
					/*
					 * XooNIpsItemのタイトルによるソート
					 */
					String title1 = "";
					// Multiple titles are joined with single spaces before comparing, so {"A",
					// "B"} becomes "A B"; a null title array compares as "".
					String[] titles = xnp1.getTitles();
					if (titles != null) {
						for (int i = 0; i < titles.length; i++) {
							if (title1.length() > 0) {
								title1 += " ";
							}
							title1 += titles[i];

						}
					}

					String title2 = "";
					String[] titles2 = xnp2.getTitles();
					if (titles2 != null) {
						for (int i = 0; i < titles2.length; i++) {
							if (title2.length() > 0) {
								title2 += " ";
							}
							title2 += titles2[i];

						}
					}

					if (sortUp_) {
						rc = title1.compareTo(title2);
					} else {
						rc = title2.compareTo(title1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_CONTRIBUTOR_INDEX: {
					/*
					 * XooNIpsItemの登録者によるソート
					 */
					String contributor1 = xnp1.getContributor() == null ? "" : xnp1.getContributor();
					String contributor2 = xnp2.getContributor() == null ? "" : xnp2.getContributor();
					if (sortUp_) {
						// A null contributor sorts as an empty string, as do a null comment,
						// language and URL.
						rc = contributor1.compareTo(contributor2);
					} else {
						rc = contributor2.compareTo(contributor1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_TYPE_INDEX: {
					/*
					 * XooNIpsItemのタイプ出のソート
					 */
					String typeTitle1 = "";
					String typeTitle2 = "";
					// An item with no type compares by the empty string, so it comes first in
					// ascending order.
					XooNIpsItemType xnpItemType = xnp1.getItemType();
					if (xnpItemType != null) {
						typeTitle1 = xnpItemType.getTitle();
					}
					xnpItemType = xnp2.getItemType();
					if (xnpItemType != null) {
						typeTitle2 = xnpItemType.getTitle();
					}
					if (sortUp_) {
						rc = typeTitle1.compareTo(typeTitle2);
					} else {
						rc = typeTitle2.compareTo(typeTitle1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_COMMENT_INDEX: {
					/*
					 * XooNIpsItemのコメントによるソート
					 */
					String comment1 = xnp1.getComment() == null ? "" : xnp1.getComment();
					String comment2 = xnp2.getComment() == null ? "" : xnp2.getComment();
					if (sortUp_) {
						rc = comment1.compareTo(comment2);
					} else {
						rc = comment2.compareTo(comment1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_LASTUPDATE_DATE_INDEX: {
					/*
					 * XooNIpsItemの更新日によるソート
					 */
					long time1 = 0;
					long time2 = 0;
					// A missing date counts as 0 ms, so it sorts before any later date in
					// ascending order.
					Calendar calendar = xnp1.getLastUpdateDate();
					if (calendar != null) {
						time1 = calendar.getTimeInMillis();
					}
					calendar = xnp2.getLastUpdateDate();
					if (calendar != null) {
						time2 = calendar.getTimeInMillis();
					}
					if (sortUp_) {
						// Long.compare keeps the result in int range without subtracting the two
						// long millisecond values.
						rc = Long.compare(time1, time2);
					} else {
						rc = Long.compare(time2, time1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_REGISTRATION_DATE_INDEX: {
					/*
					 * XooNIpsItemの登録日によるソート
					 */
					long time1 = 0;
					long time2 = 0;
					Calendar calendar = xnp1.getRegistrationDate();
					if (calendar != null) {
						time1 = calendar.getTimeInMillis();
					}
					calendar = xnp2.getRegistrationDate();
					if (calendar != null) {
						time2 = calendar.getTimeInMillis();
					}
					if (sortUp_) {
						rc = Long.compare(time1, time2);
					} else {
						rc = Long.compare(time2, time1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_LANG_INDEX: {
					/*
					 * XooNIpsItemの言語によるソート
					 */
					String lang1 = xnp1.getLang() == null ? "" : xnp1.getLang();
					String lang2 = xnp2.getLang() == null ? "" : xnp2.getLang();
					if (sortUp_) {
						rc = lang1.compareTo(lang2);
					} else {
						rc = lang2.compareTo(lang1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_CREATION_DATE_INDEX: {
					/*
					 * XooNIpsItemの作成日によるソート
					 */
					String creation1 = xnp1.getCreationDate();
					String creation2 = xnp2.getCreationDate();
					if (sortUp_) {
						rc = creation1.compareTo(creation2);
					} else {
						rc = creation2.compareTo(creation1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_EXT_ID_INDEX: {
					/*
					 * XooNIpsItemのextIDによるソート
					 */
					String extID1 = xnp1.getExt_id();
					// Unlike the guarded columns, ext IDs go straight to compareTo, so a null here
					// ends in the catch below.
					String extID2 = xnp2.getExt_id();
					if (sortUp_) {
						rc = extID1.compareTo(extID2);
					} else {
						rc = extID2.compareTo(extID1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_KEYWORD_INDEX: {
					/*
					 * XooNIpsItemのキーワードによるソート
					 */
					String keyword1 = "";
					String keyword2 = "";

					// Keywords are joined with ", " before comparing, so {"x", "y"} becomes "x,
					// y"; a null array compares as "".
					String[] keywords = xnp1.getKeywords();
					if (keywords != null) {
						for (int i = 0; i < keywords.length; i++) {
							if (keyword1.length() > 0) {
								keyword1 += ", ";
							}
							keyword1 += keywords[i];
						}
					}
					keywords = xnp2.getKeywords();
					if (keywords != null) {
						for (int i = 0; i < keywords.length; i++) {
							if (keyword2.length() > 0) {
								keyword2 += ", ";
							}
							keyword2 += keywords[i];
						}
					}
					if (sortUp_) {
						rc = keyword1.compareTo(keyword2);
					} else {
						rc = keyword2.compareTo(keyword1);
					}
				}
					break;
				case ItemTableViewLabelProvider.XNP_ITEM_URL_INDEX: {
					/*
					 * XooNIpsItemのURLによるソート
					 */
					String url1 = xnp1.getUrl() == null ? "" : xnp1.getUrl();
					String url2 = xnp2.getUrl() == null ? "" : xnp2.getUrl();
					if (sortUp_) {
						rc = url1.compareTo(url2);
					} else {
						rc = url2.compareTo(url1);
					}
				}
					break;

				// Any other column number leaves rc at 0.
				default: {

				}
				}
			}

		} catch (Exception e) {

			// Any exception from a getter or a compareTo, such as a null creation date, makes the
			// pair compare as equal.
			rc = 0;
		}

		return rc;
	}

}
