/*
 * Keeps one query row's choices consistent with its target combo. Each selection of a target
 * rebuilds the row's parameter choices and sets up its keyword combo. Author, Title, Journal and
 * Keyword get an Include/Exclude parameter and a free-text keyword. Year gets a comparison
 * parameter and a free-text keyword. Publication Type gets Include/Exclude and a read-only keyword
 * list of fixed publication types.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class QueryComposeAreaSelectionListener
    implements SelectionListener
{
    /**
     * The row this listener reconfigures: target is only read, while parameter and keyword are
     * rebuilt, so all three combos must exist before the first selection event arrives.
     */
    final QueryComposeDialog.QueryComposeArea area;
    
    QueryComposeAreaSelectionListener(QueryComposeDialog.QueryComposeArea area)
    {
	this.area = area;
    };
    
    /**
     * Default selection (for example Enter in the combo) changes nothing; only a real item choice
     * reconfigures the row.
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {
    };
    
    public void widgetSelected(SelectionEvent e) {
	// Any text other than the six names, including the blank first entry, matches no branch and
	// leaves the row's parameter and keyword as they were.
	String selectedItem = area.target.getText();
	if (selectedItem.equals("Author") || selectedItem.equals("Title") ||
	    selectedItem.equals("Journal") || selectedItem.equals("Keyword")) {
	    area.parameter.removeAll();
	    area.parameter.add("");
	    area.parameter.add("Include");
	    area.parameter.add("Exclude");
	    // Index 0 is the blank entry, so index 1 preselects "Include" for a newly chosen text
	    // target.
	    area.parameter.select(1);
	    area.parameter.setVisibleItemCount(3);
	    area.keyword.setEditable(true);
	    // Drops every keyword suggestion, such as the fixed publication-type list from an earlier
	    // choice, so typing starts from an empty list; the guard skips the call on an empty list,
	    // where the end index would be -1.
	    if (area.keyword.getItemCount() > 0) area.keyword.remove(0, area.keyword.getItemCount() - 1);
	}
	else if (selectedItem.equals("Year")) {
	    area.parameter.removeAll();
	    area.parameter.add("");
	    area.parameter.add("Larger than");
	    area.parameter.add("Equal to");
	    area.parameter.add("Smaller than");
	    // Index 2 preselects "Equal to", after the blank entry and "Larger than".
	    area.parameter.select(2);
	    area.parameter.setVisibleItemCount(4);
	    area.keyword.setEditable(true);
	    if (area.keyword.getItemCount() > 0) area.keyword.remove(0, area.keyword.getItemCount() - 1);
	}
	else if (selectedItem.equals("Publication Type")) {
	    area.parameter.removeAll();
	    area.parameter.add("");
	    area.parameter.add("Include");
	    area.parameter.add("Exclude");
	    area.parameter.select(1);
	    area.parameter.setVisibleItemCount(3);
	    // The keyword becomes read-only, so only one of the fixed entries added below can be
	    // chosen.
	    area.keyword.setEditable(false);
	    // Unlike the text branches, this clears the whole combo before the fixed list is loaded,
	    // so no earlier suggestion is mixed into it.
	    area.keyword.removeAll();
	    area.keyword.add("Clinical Trial");
	    area.keyword.add("Editorial");
	    area.keyword.add("Letter");
	    area.keyword.add("Meta-Analysis");
	    area.keyword.add("Practice Guideline");
	    area.keyword.add("Randomized Controlled Trial");
	    area.keyword.add("Addresses");
	    area.keyword.add("Bibliography");
	    area.keyword.add("Biography");
	    area.keyword.add("Case Reports");
	    area.keyword.add("Classical Article");
	    area.keyword.add("Clinical Conference");
	    area.keyword.add("Clinical Trial, Phase I");
	    area.keyword.add("Clinical Trial, Phase II");
	    area.keyword.add("Clinical Trial, Phase III");
	    area.keyword.add("Clinical Trial, Phase IV");
	    area.keyword.add("Comment");
	    area.keyword.add("Congresses");
	    area.keyword.add("Consensus Development Conference");
	    area.keyword.add("Consensus Development Conference, NIH");
	    area.keyword.add("Controlled Clinical Trial");
	    area.keyword.add("Corrected and Republished Article");
	    area.keyword.add("Dictionary");
	    area.keyword.add("Directory");
	    area.keyword.add("Duplicate Publication");
	    area.keyword.add("Evaluation Studies");
	    area.keyword.add("Festschrift");
	    area.keyword.add("Government Publications");
	    area.keyword.add("Guideline");
	    area.keyword.add("Historical Article");
	    area.keyword.add("Interview");
	    area.keyword.add("Journal Article");
	    area.keyword.add("Lectures");
	    area.keyword.add("Legal Cases");
	    area.keyword.add("Legislation");
	    area.keyword.add("Multicenter Study");
	    area.keyword.add("News");
	    area.keyword.add("Newspaper Article");
	    area.keyword.add("Overall");
	    area.keyword.add("Patient Education Handout");
	    area.keyword.add("Periodical Index");
	    area.keyword.add("Published Erratum");
	    area.keyword.add("Retracted Publication");
	    area.keyword.add("Retraction of Publication");
	    area.keyword.add("Scientific Integrity Review");
	    // Shows 15 of the 45 entries at once; the rest are reached by scrolling.
	    area.keyword.setVisibleItemCount(15);
	}
    };
}
