/*
 * Handles clicks on table column headers. Each click installs a fresh sorter for the clicked
 * column, shows that column and its arrow in the table header, then refreshes the table.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TableColumn;

final class ColumnSortListener implements SelectionListener {
	final iBooks books;


	ColumnSortListener( iBooks books) {
		super();
		this.books = books;
	}

	public void widgetSelected(SelectionEvent e) {

		TableColumn column = (TableColumn) e.getSource();
		int colNum = books.tableViewer.getTable().indexOf(column);

		// Clicking a column reverses the current sort order
		iBooks.BookSorter newSorter = new iBooks.BookSorter( books );
		iBooks.BookSorter nowSorter = (iBooks.BookSorter) books.tableViewer.getSorter();

		// With no sorter yet, the new sorter keeps its own default direction.
		if( nowSorter != null ) {
			newSorter.setSortUp( ! nowSorter.getSortUp() );
		}
		newSorter.setColumnIndex(colNum);
		books.tableViewer.setSorter(newSorter);

		books.tableViewer.getTable().setSortColumn(column);


			// The header arrow follows the sorter: UP when sorting up, otherwise DOWN.
			int direction = SWT.DOWN;
			if (newSorter.getSortUp()) {
				direction = SWT.UP;
			}
			books.tableViewer.getTable().setSortDirection(direction);


		books.refreshCheckTableViewer();

	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}
};
