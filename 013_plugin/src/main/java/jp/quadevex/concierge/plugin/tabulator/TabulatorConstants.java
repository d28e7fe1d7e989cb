/*
 * Holds the keys under which table columns store their data, such as the parser, and the two
 * sort-type codes.
 */
package jp.quadevex.concierge.plugin.tabulator;

public class TabulatorConstants {
    /**
     * The key under which ItemLabelProvider reads each column's ITypeParser.
     */
    public static final String PARSERDATASTR = "parser";
    public static final String ELEMENTDATASTR = "element";
    public static final String SORTTYPEDATASTR = "sorttype";
    public static final String COMPARATORDATASTR = "comparator";
    public static final String SORTDIRECTION = "sortdirection";

    /**
     * INTTYPE and STRTYPE are Integer objects holding 0 and 1.
     */
    public static final Integer INTTYPE = Integer.valueOf("0");
    public static final Integer STRTYPE = Integer.valueOf("1");
}
