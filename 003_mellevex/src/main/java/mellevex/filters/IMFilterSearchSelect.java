/*
 * Renders and evaluates a combined filter row for one field: a free-text search box and, when the
 * field definition lists options, a multi-select box, joined by a localized "or". input decides
 * which widget receives the previous filter value. Search-style values go to the search box, and
 * select-style values are parsed into the list of options to preselect. process hands the same
 * field name, request and Properties to an IMFilterSelect and an IMFilterSearch and concatenates
 * their filter strings, select part first.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IMFilterSearchSelect extends IMFilter {
    private final IMFilterSearch m_searchFilter;
    private final IMFilterSelect m_selectFilter;

    public IMFilterSearchSelect(int mode) {
        super(mode);
        m_searchFilter = new IMFilterSearch(mode);
        // The select half always runs in normal mode, whatever mode the row was built with, and is
        // never switched to non-strict here, so its selections are never wrapped in wildcards.
        m_selectFilter = new IMFilterSelect(FILTER_MODE_NORMAL);
    }

    public String input(String fieldName, String typeName, String oldInput,  Properties df) {
        String     fieldDisplayName;
        List<String> selectedOptionsList = null;
        int        numberOfOptions;
        int        i;
        String[]   option;
        String     counter;
        boolean    doSelect;
        StringBuffer tmp;

        // Only non-empty select-style values are split here; null, empty or search-style values
        // (starting with ~, ^ or the searchfilter wrapper, optionally after !) stay with the
        // search box.
        if (oldInput != null && !IMFilterString.isFilterSearchStyle(oldInput)) { // we got select style
            selectedOptionsList = new ArrayList<String>();
            IMFilterString ifs = new IMFilterString();
            try {
                ifs.parseFilterString(oldInput);
                IMFilterStringPart[] fps = ifs.getFilterStringParts();
                if (fps.length > 0) {
                    // Raw content drops each part's own negation; only the global negation
                    // survives, as a leading ! on the first entry, which selectBox turns into a
                    // checked NOT box. For a negated value with parts red and blue the list is
                    // [!red, blue].
                    selectedOptionsList.add((ifs.isNegated()?"!":"")+fps[0].getContent(true,false));
                    for (i=1; i < fps.length; i++) {
                        selectedOptionsList.add(fps[i].getContent(true,false));
                    }
                }
            } catch(IMException e) { // parsing error
                // try old style: split at ;
                IMStringTokenizer st = new IMStringTokenizer( oldInput, ';');
                while (st.hasMoreTokens()) selectedOptionsList.add( st.nextToken());
            }
            oldInput = null; // IMFilterSearch should not be initialized to old input
        }

        // get the select data:
        counter = df.getProperty("OptionsCounter");
        try {
            // A missing OptionsCounter makes parseInt fail on null; that and any non-numeric text
            // give zero options, which hides the select half of the row.
            numberOfOptions = Integer.parseInt( counter);
        } catch(Throwable th) {
            // illegal counter value (empty etc.) set to 0
            numberOfOptions = 0;
        }
        option = new String[numberOfOptions];
        for (i=0; i<numberOfOptions; i++) {
            // Options are read as Option_0 up to Option_(n-1); a missing key in that range yields
            // an empty-string option rather than a shorter list.
            option[i] = df.getProperty( "Option_"+String.valueOf(i), "");
        }
        doSelect = ( numberOfOptions > 0);

        // create the input html:
        fieldDisplayName = Helper.htmlEncode(df.getProperty("UIName"), true);
        tmp = new StringBuffer();
        tmp.append( "\n<TR>\n  ");
        // The filter-registration script is emitted in the label cell here, whereas
        // IMFilterSelect.input appends it after the select box.
        tmp.append("<TD class=BgContrast>&nbsp;&nbsp;" ).append( fieldDisplayName + getRegisterFilterScript(fieldName) ).append( " </TD>\n  ");
        tmp.append("<TD class=BgShadow nowrap>\n  ");
        tmp.append( IMFilterSearch.searchBox( fieldName, oldInput, m_filterMode));
        tmp.append( "</TD>\n");

        // Without options the row has only the label and search cells.
        if ( doSelect) {
            tmp.append("<TD class=BgLight width=20 align=center><I>" +
                       LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_OR") + "</I></TD>\n  ");
            tmp.append("<TD class=BgShadow nowrap>\n  ");
            tmp.append( IMFilterSelect.selectBox( fieldName, typeName, option, selectedOptionsList));
            tmp.append("</TD>\n");
        }

        tmp.append( "</TR>\n" );
        return( tmp.toString());
    }

    public String process( String fieldName,
                           Map<String, String[]> request,
                           Properties     df)
    {
        // The select filter's process writes isStrict=true into df before the search filter reads
        // the same df. The two strings are joined without a separator, so an empty select result
        // leaves just the search result.
        return( m_selectFilter.process( fieldName, request, df) + m_searchFilter.process( fieldName, request, df));
    }
}
