/*
 * Builds XPath 1.0 predicate strings that match XML element text or attributes against search
 * values. Each text-matching predicate lowercases A–Z on the document side with translate(). The
 * search value is folded the same way in Java by foldAscii and then quoted by literal, so matches
 * ignore ASCII case only. Range predicates splice their bounds in unquoted. The list overloads
 * join single predicates with AND or OR and can wrap the whole result in not().
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

public class XPathString{

    /**
     * Joiners for the list overloads; the surrounding spaces keep the operator apart from the
     * predicates on either side.
     */
    public static final String AND = " and ";
    public static final String OR = " or ";

    /**
     * Only A–Z are folded on the document side. The searched value is folded the same way,
     * so other characters must match exactly.
     */
    private final static String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final static String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";

    // Folds only A-Z, matching translate() with UPPERCASE and LOWERCASE
    public static String foldAscii(String val)
    {
        StringBuilder sb = new StringBuilder(val.length());
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            sb.append(c >= 'A' && c <= 'Z' ? (char)(c + ('a' - 'A')) : c);
        }
        return sb.toString();
    }

    // XPath 1.0 has no escape for quotes inside a literal, so a value holding both kinds is built with concat()
    private static String literal(String val)
    {
        if (val.indexOf('\'') < 0)
            return "'" + val + "'";
        if (val.indexOf('"') < 0)
            return "\"" + val + "\"";
        return "concat('" + val.replace("'", "', \"'\", '") + "')";
    }

    /**
     * With descendant set, translate() is given the node-set descendant-or-self::node() instead of
     * the context node. Example: "Foo" gives contains(translate(.,'ABC…', 'abc…'), 'foo').
     */
    public static String getElementContainsPredicate(String val, boolean descendant)
    {
        String item = ".";
        if (descendant)
            item = "descendant-or-self::node()";
        return "contains(translate("+item+",'"+UPPERCASE+"', '"+LOWERCASE+"'), "+literal(foldAscii(val))+")";
    }

    public static String getElementStartsWithPredicate(String val)
    {
        return "starts-with(translate(.,'"+UPPERCASE+"', '"+LOWERCASE+"'), "+literal(foldAscii(val))+")";
    }

    public static String getElementEqualsPredicate(String val)
    {
        return "translate(.,'"+UPPERCASE+"', '"+LOWERCASE+"')="+literal(foldAscii(val));
    }

    public static String getAttributeContainsPredicate(String attr, String val)
    {
        String item = "@" + attr; // maybe @attr skip descendantflag
        return "contains(translate("+item+",'"+UPPERCASE+"', '"+LOWERCASE+"'), "+literal(foldAscii(val))+")";
    }

    public static String getAttributeStartsWithPredicate(String attr, String val)
    {
        String item = "@" + attr; // maybe @attr skip descendantflag
        return "starts-with(translate("+item+",'"+UPPERCASE+"', '"+LOWERCASE+"'), "+literal(foldAscii(val))+")";
    }

    public static String getAttributeEqualsPredicate(String attr, String val)
    {
        String item = "@" + attr; // maybe @attr skip descendantflag
        return "translate("+item+",'"+UPPERCASE+"', '"+LOWERCASE+"')="+literal(foldAscii(val));
    }

    /**
     * val2 is the lower bound and val1 the upper, both inserted unquoted. Example: ("10", "5")
     * gives 5<=. and .<=10.
     */
    public static String getElementBetweenPredicate(String val1, String val2)
    {
        return val2 + "<=. and .<=" + val1;
    }
    
    public static String getElementLEPredicate(String val1)
    {
        return ".<=" + val1;
    }
    
    public static String getElementGEPredicate(String val1)
    {
        return val1 + "<=.";
    }

    public static String getAttributeBetweenPredicate(String attr, String val1, String val2)
    {
        return val2 + "<=@" + attr +" and @" + attr + "<=" + val1;
    }
    
    public static String getAttributeLEPredicate(String attr, String val1)
    {
        return "@" + attr + "<=" + val1;
    }

    public static String getAttributeGEPredicate(String attr, String val1)
    {
        return val1 + "<=@" + attr;
    }

    /**
     * Joins one contains term per value with con, usually AND or OR, and puts not() around the
     * whole join, so not negates the combination rather than each term. Example: ["a","b"], OR,
     * true gives not(contains(…,'a') or contains(…,'b')). The assert only runs with assertions
     * enabled; otherwise an empty list fails at get(0).
     */
    public static String getElementContainsPredicate(ArrayList<String> vals, String con, boolean descendant, boolean not)
    {
        assert(vals.size()>0);
        String val = getElementContainsPredicate(vals.get(0), descendant);
        for(int i=1;i<vals.size();i++)
            val += con + getElementContainsPredicate(vals.get(i), descendant);
        val = not ? "not(" + val + ")" : val;
        return val;
    }

    /**
     * Unlike the contains overload, the terms here are always joined with OR.
     */
    public static String getElementStartsWithPredicate(ArrayList<String> vals, boolean not)
    {
        assert(vals.size()>0);
        String val = getElementStartsWithPredicate(vals.get(0));
        for(int i=1;i<vals.size();i++)
            val += OR +  getElementStartsWithPredicate(vals.get(i));
        val = not ? "not(" + val + ")" : val;
        return val;
    }

    public static String getElementEqualsPredicate(ArrayList<String> vals, boolean not)
    {
        assert(vals.size()>0);
        String val = getElementEqualsPredicate(vals.get(0));
        for(int i=1;i<vals.size();i++)
            val += OR +  getElementEqualsPredicate(vals.get(i));
        val = not ? "not(" + val + ")" : val;
        return val;
    }

    /**
     * Attribute form of the list contains predicate: con joins the terms and not wraps all of them
     * together.
     */
    public static String getAttributeContainsPredicate(String attr, ArrayList<String> vals, String con, boolean not)
    {
        assert(vals.size()>0);
        String val = getAttributeContainsPredicate(attr, vals.get(0));
        for(int i=1;i<vals.size();i++)
            val += con + getAttributeContainsPredicate(attr, vals.get(i));
        val = not ? "not(" + val + ")" : val;
        return val;
    }

    public static String getAttributeStartsWithPredicate(String attr, ArrayList<String> vals, boolean not)
    {
        assert(vals.size()>0);
        String val = getAttributeStartsWithPredicate(attr, vals.get(0));
        for(int i=1;i<vals.size();i++)
            val += OR +  getAttributeStartsWithPredicate(attr, vals.get(i));
        val = not ? "not(" + val + ")" : val;
        return val;
    }

    /**
     * Terms are always joined with OR, so the result matches an attribute equal, ignoring A–Z
     * case, to any listed value; with not, to none of them.
     */
    public static String getAttributeEqualsPredicate(String attr, ArrayList<String> vals, boolean not)
    {
        assert(vals.size()>0);
        String val = getAttributeEqualsPredicate(attr, vals.get(0));
        for(int i=1;i<vals.size();i++)
            val += OR +  getAttributeEqualsPredicate(attr, vals.get(i));
        val = not ? "not(" + val + ")" : val;
        return val;
    }

}
