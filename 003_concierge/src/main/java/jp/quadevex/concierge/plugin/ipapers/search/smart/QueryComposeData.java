/*
 * Fills the SWT combo boxes of one query-builder row. When the user picks a search target,
 * setParameterItems fills the parameter combo with Include/Exclude or numeric comparators. It
 * fills the keyword combo from the fixed publication-type list or from journals, authors or
 * keywords that ConciergeAdapter supplies. Every member is static, and the option arrays are
 * shared by all rows.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.util.Set;

import jp.quadevex.concierge.plugin.ipapers.ConciergeAdapter;

import org.eclipse.swt.custom.CCombo;

public class QueryComposeData{
    /**
     * These strings must match the literals tested in setParameterItems exactly. The leading empty
     * entry matches no branch, so choosing it leaves both combos untouched.
     */
    public static String[] targetData = new String[]{
        "",
        "Author",
        "Title",
        "Journal",
        "Keyword",
        "Year",
        "Publication Type"
    };

    /**
     * Index 1, "Include", is the default that setContainRangeItems selects.
     */
    private static String[] rangeData = {"", "Include", "Exclude"};

    /**
     * Index 2, "Equal to", is the default that setNumericalRangeItems selects.
     */
    private static String[] numericalRangeData = {"", "Larger than", "Equal to", "Smaller than"};

    private static String[] publicationTypeData = {
        "Clinical Trial",
        "Editorial",
        "Letter",
        "Meta-Analysis",
        "Practice Guideline",
        "Randomized Controlled Trial",
        "Addresses",
        "Bibliography",
        "Biography",
        "Case Reports",
        "Classical Article",
        "Clinical Conference",
        "Clinical Trial, Phase I",
        "Clinical Trial, Phase II",
        "Clinical Trial, Phase III",
        "Clinical Trial, Phase IV",
        "Comment",
        "Congresses",
        "Consensus Development Conference",
        "Consensus Development Conference, NIH",
        "Controlled Clinical Trial",
        "Corrected and Republished Article",
        "Dictionary",
        "Directory",
        "Duplicate Publication",
        "Evaluation Studies",
        "Festschrift",
        "Government Publications",
        "Guideline",
        "Historical Article",
        "Interview",
        "Journal Article",
        "Lectures",
        "Legal Cases",
        "Legislation",
        "Multicenter Study",
        "News",
        "Newspaper Article",
        "Overall",
        "Patient Education Handout",
        "Periodical Index",
        "Published Erratum",
        "Retracted Publication",
        "Retraction of Publication",
        "Scientific Integrity Review"
    };

    /**
     * Caps the visible rows for lists loaded from ConciergeAdapter. The fixed publication-type
     * list uses 15 rows instead.
     */
    private static int MAX_OF_ITEMS = 10;

    /**
     * Clearing first prevents duplicates when the target changes. A visible count of 3 shows every
     * option without scrolling.
     */
    static void setContainRangeItems(CCombo ccombo){
        ccombo.removeAll();
        for(String t:rangeData)
            ccombo.add(t);
        ccombo.select(1);
        ccombo.setVisibleItemCount(rangeData.length);
    }

    private static void setNumericalRangeItems(CCombo ccombo){
        ccombo.removeAll();
        for(String t:numericalRangeData)
            ccombo.add(t);
        ccombo.select(2);
        ccombo.setVisibleItemCount(numericalRangeData.length);
    }

    /**
     * Read-only, so only the 45 listed types can be chosen. With 15 visible rows the list scrolls,
     * and no entry is preselected.
     */
    private static void setPublicationType(CCombo ccombo){
        ccombo.setEditable(false);
        ccombo.removeAll();
        for(String t:publicationTypeData)
            ccombo.add(t);

        ccombo.setVisibleItemCount(15);
    }

    /**
     * Matching is exact and case-sensitive, so an unknown target, including "", changes nothing,
     * and a null target throws NullPointerException. Title clears the keyword list for free
     * typing. Year switches the parameter to comparators and lets a year be typed.
     */
    public static void setParameterItems(String selectedItem, CCombo parameter, CCombo keyword){
        if(selectedItem.equals("Journal")){
            setContainRangeItems(parameter);
            setJournals(keyword);
        }else if(selectedItem.equals("Author")){
            setContainRangeItems(parameter);
            setAuthors(keyword);
        }else if (selectedItem.equals("Keyword")){
            setContainRangeItems(parameter);
            setKeywords(keyword);
        }else if (selectedItem.equals("Title")){
            setContainRangeItems(parameter);
            keyword.setEditable(true);
            keyword.removeAll();
        }else if(selectedItem.equals("Year")){
            setNumericalRangeItems(parameter);
            keyword.setEditable(true);
        }else if(selectedItem.equals("Publication Type")){
            setContainRangeItems(parameter);
            setPublicationType(keyword);
        }
    }

    private static void setJournals(CCombo ccombo){
        // Entries are added in the order the returned Set iterates.
        Set<String> journals = ConciergeAdapter.journalInConcierge();
        ccombo.removeAll();
        for(String journal:journals)
            ccombo.add(journal);
        // This is min(size, 10): for example, 25 journals show 10 rows and scroll, 4 journals show
        // 4, and an empty set gives 0.
        ccombo.setVisibleItemCount((journals.size() > MAX_OF_ITEMS)?MAX_OF_ITEMS:journals.size());
    }

    /**
     * Same refill-and-cap steps as setJournals, using the author set.
     */
    private static void setAuthors(CCombo ccombo){
        Set<String> authors = ConciergeAdapter.authorsInConcierge();
        ccombo.removeAll();
        for(String author:authors)
            ccombo.add(author);
        ccombo.setVisibleItemCount((authors.size() > MAX_OF_ITEMS)?MAX_OF_ITEMS:authors.size());
    }

    /**
     * Same refill-and-cap steps as setJournals, using the keyword set.
     */
    private static void setKeywords(CCombo ccombo){
        Set<String> keywords = ConciergeAdapter.keywordsInConcierge();
        ccombo.removeAll();
        for(String keyword:keywords)
            ccombo.add(keyword);
        ccombo.setVisibleItemCount((keywords.size() > MAX_OF_ITEMS)?MAX_OF_ITEMS:keywords.size());
    }
}
