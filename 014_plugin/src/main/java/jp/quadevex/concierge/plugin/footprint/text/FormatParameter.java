/*
 * Holds one heading's font settings as public fields: a name, a size, SWT style bits and an
 * underline flag. FormatDialog reads these fields and overwrites them in place.
 */
package jp.quadevex.concierge.plugin.footprint.text;

public class FormatParameter
{
    public String name;
    public int size;
    public int style;
    public boolean underline;
    
    public FormatParameter(String name_, int size_, int style_, boolean underline_)
    {
        name = name_;
        size = size_;
        style = style_;
        underline = underline_;
    }
}
