/*
 * Orders XooNIpsSimpleItem rows in a JFace viewer by the column set with setColumnIndex, in the
 * direction set with setSortUp. Column numbers are matched against constants of
 * SimpleItemTableViewLabelProvider. Every text and date column goes through compareNullable, so
 * nulls are handled without an exception; IDs use subtraction. Descending order swaps the
 * operands. Pairs that are not both simple items and unknown columns give 0.
 */
package jp.quadevex.concierge.plugin;

import java.util.Calendar;

import jp.quadevex.xoonips.XooNIpsItemType;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * XooNIpsSimpleItemをソートする為のクラス<br>
 * 
 */
public class XooNIpsSimpleItemSorter extends ViewerSorter {

	private int sortKey_ = 0;
	private boolean sortUp_ = true;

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

			// If either element is not a XooNIpsSimpleItem, the result stays 0.
			if ((e1 instanceof XooNIpsSimpleItem)
					&& (e2 instanceof XooNIpsSimpleItem)) {

				XooNIpsSimpleItem xnp1 = (XooNIpsSimpleItem) e1;
				XooNIpsSimpleItem xnp2 = (XooNIpsSimpleItem) e2;

				switch (sortKey_) {
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_TYPE_INDEX: {
					/*
					 * ItemTypeのタイトルによるソート
					 */
					String value1 = "";
					String value2 = "";

					// A missing item type leaves "", while a type whose title is null passes null
					// on to compareNullable.
					XooNIpsItemType xnpItemType = xnp1.getItemType();
					if (xnpItemType != null) {
						value1 = xnpItemType.getTitle();
					}

					xnpItemType = xnp2.getItemType();
					if (xnpItemType != null) {
						value2 = xnpItemType.getTitle();
					}

					if (sortUp_) {
						rc = compareNullable(value1, value2);
					} else {
						// Swapping the arguments also flips where nulls go, so in descending order
						// null values come last.
						rc = compareNullable(value2, value1);
					}
				}
					break;
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_TITLE_INDEX: {
					/*
					 * SimpleItemのタイトルによるソート
					 */
					String value1 = xnp1.getTitle();
					String value2 = xnp2.getTitle();
					if (sortUp_) {
						rc = compareNullable(value1, value2);
					} else {
						rc = compareNullable(value2, value1);
					}
				}
					break;
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_CONTRIBUTOR_INDEX: {
					/*
					 * SimpleItemの登録者のソート
					 */
					String value1 = xnp1.getUsername();
					String value2 = xnp2.getUsername();
					if (sortUp_) {
						rc = compareNullable(value1, value2);
					} else {
						rc = compareNullable(value2, value1);
					}

				}
					break;
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_LASTUPDATEDDATE_INDEX: {
					/*
					 * SimpleItemの更新日によるソート
					 */
					Calendar cal1 = xnp1.getLastUpdatedDate();
					// Calendar compares by its time in milliseconds, so these columns sort
					// chronologically.
					Calendar cal2 = xnp2.getLastUpdatedDate();

					if (sortUp_) {
						rc = compareNullable(cal1, cal2);
					} else {
						rc = compareNullable(cal2, cal1);
					}
				}
					break;
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_REGISTRATIONDATE_INDEX: {
					/*
					 * SimpleItemの登録日がらのソート
					 */
					Calendar cal1 = xnp1.getRegistrationDate();
					Calendar cal2 = xnp2.getRegistrationDate();

					if (sortUp_) {
						rc = compareNullable(cal1, cal2);
					} else {
						rc = compareNullable(cal2, cal1);
					}
				}
					break;
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_ID_INDEX: {
					/*
					 * SimpleItemのID値によるソート
					 */
					if (sortUp_) {
						// For example, IDs 12 and 5 give 7 in ascending order and -7 in descending
						// order.
						rc = xnp1.getItemID() - xnp2.getItemID();

					} else {
						rc = xnp2.getItemID() - xnp1.getItemID();
					}

				}
					break;
				case SimpleItemTableViewLabelProvider.XNP_SIMPLE_ITEM_DESCRIPTION_INDEX: {
					/*
					 * SimpleIremのテキストによるソート
					 */
					String value1 = xnp1.getText();
					String value2 = xnp2.getText();

					if (sortUp_) {
						rc = compareNullable(value1, value2);
					} else {
						rc = compareNullable(value2, value1);
					}
				}
					break;
				default: {
				}
				}
			}
		} catch (Exception e) {
			// Other failures make the pair compare equal, and the viewer sort goes
			// on. Null fields sort before non-null values.
			rc = 0;
		}
		return rc;
	}

	/**
	 * Null goes before any value and two nulls are equal; for example, (null, "a") gives -1, ("a",
	 * null) gives 1, and otherwise the type's own compareTo decides.
	 */
	private static <T extends Comparable<T>> int compareNullable(T v1, T v2) {
		if (v1 == null) {
			return (v2 == null) ? 0 : -1;
		}
		if (v2 == null) {
			return 1;
		}
		return v1.compareTo(v2);
	}

}
