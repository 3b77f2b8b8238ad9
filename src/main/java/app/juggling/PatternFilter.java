/*
 * Selects record store entries by decoding each record as a Pattern and comparing one field
 * against the value given at construction. The type constant chooses which field.
 */
package app.juggling;

import javax.microedition.rms.RecordFilter;

public class PatternFilter implements RecordFilter
{
    private int filterType;
    private Object filterValue;

    public PatternFilter(Object value, int type)
    {
        filterType = type;
        filterValue = value;
    }

    public boolean matches(byte[] candidate)
    {
        boolean rc = false;
        Pattern pat = null;

        try
        {
            pat = Pattern.parse(candidate);
        }
        catch (Exception e)
        {
            System.out.println("Unable to filter record");
            // Records that cannot be decoded never match.
            return false;
        }

        if (filterType == Pattern.FILTER_GLOBAL_ID)
        {
            rc = (pat.globalId == ((Integer) filterValue).intValue());
        }
        else if (filterType == Pattern.FILTER_ALWAYS)
        {
            // Matches every decodable record when the value is an Integer equal to FILTER_ALWAYS,
            // and none otherwise. The record's contents are not consulted.
            rc = (Pattern.FILTER_ALWAYS == ((Integer) filterValue)
                    .intValue());
        }
        else if (filterType == Pattern.FILTER_SITESWAP)
        {
            rc = pat.siteswap.equals(filterValue);
        }
        else if (filterType == Pattern.FILTER_NAME)
        {
            rc = pat.patternName.equals(filterValue);
        }
        else
        {
            rc = false;
        }

        return rc;
    }
}
