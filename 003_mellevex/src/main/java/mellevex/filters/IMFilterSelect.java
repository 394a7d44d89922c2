/*
 * Produces and evaluates a multi-select filter for one field. selectBox renders a checkbox that
 * activates the filter, a multiple SELECT of the configured options and a NOT checkbox, all named
 * after f<fieldName>sel; IMFilterSearchSelect reuses it. input parses the previous filter value
 * into the options to preselect and wraps selectBox in a table row. process records the strictness
 * in the field Properties, and process2 turns the submitted selections back into a select-style
 * filter string through IMFilterString, reading exactly the widget names selectBox writes.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IMFilterSelect extends IMFilter {
    /**
     * Copied into the isStrict property by process; false makes process2 mark each selection as a
     * contains match.
     */
    private boolean m_bIsStrict = true;

    public IMFilterSelect( int mode) {
        super( mode);
    }

    static String selectBox( String fieldName, String typeName, String[] option, List<String> selectedOptionsList) {
        int    j;
        boolean IsActive = false;
        String NotChecked = "";
        String tfn, onFocusPart;
        StringBuffer html;

        // A leading ! on the first entry encodes global negation: it checks the NOT box and is
        // stripped from the caller's list in place, so the contains test below matches the bare
        // label. Any other non-empty list checks the activating box instead.
        if ( selectedOptionsList!=null && !selectedOptionsList.isEmpty()) {
            String s = selectedOptionsList.get(0);
            if ( s.startsWith("!")) {
                NotChecked = " CHECKED";
                selectedOptionsList.set(0, s.substring(1));
            } else IsActive = true;
        }
        // For field color this gives the select fcolorsel and the checkboxes fcolorselCB and
        // fcolorselNOT; process2 looks for exactly these request keys.
        tfn = "f" + fieldName + "sel";
        onFocusPart = getCBonFocusPart(fieldName);
        html = new StringBuffer("<table border = 0>\n<tr><td nowrap>\n");
        html.append("<INPUT type=checkbox name=\""+tfn+"CB\" id=\""+tfn+"CB\"")
            .append( (IsActive?" CHECKED":"")+ onFocusPart + ">" + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHIS"));
        html.append("</td>\n<td rowspan=2>");
        html.append("<SELECT name=\""+tfn+"\" MULTIPLE size=3 onFocus='activatedFilter(\""+fieldName+"\", false)'>\n");
        if ( option!=null)
            for ( j=0; j<option.length; j++){
                String label = option[j];
                // The submitted value is the html-encoded raw label, the visible text comes from
                // the field's type, and preselection compares against the raw label.
                String displayText = IMType.getTypeFor(fieldName, typeName).displayText( option[j]);
                String value = Helper.htmlEncode(label);
                html.append (" <OPTION value=\"" + value + "\"" +
                                ((selectedOptionsList!=null && selectedOptionsList.contains(label))  ? " SELECTED" : "") +
                                "> " + displayText + "\n");
            }
        html.append( "</SELECT></td></tr>\n");
        html.append("<tr><td nowrap><INPUT type=checkbox name=\"" + tfn + "NOT\" id=\"" + tfn + "NOT\"")
            .append( NotChecked + onFocusPart + ">" +
                     LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHISNOT") );
        html.append("</td></tr>\n");
        html.append( "</table>\n" );
        return( html.toString() );
    }

    public String input( String fieldName,
                         String typeName,
                         String oldInput,
                         Properties df)
    {
        String     fieldDisplayName;
        List<String>     selectedOptionsList = null;
        int        i, numberOfOptions;
        String[]   option;
        String     counter;
        StringBuilder html;

        // parse the old input:
        if ( oldInput != null  ) {
            selectedOptionsList = new ArrayList<String>();
            IMFilterString ifs = new IMFilterString();
            try {
                ifs.parseFilterString( oldInput);
                IMFilterStringPart[] fps = ifs.getFilterStringParts();
                if (fps.length > 0) {
                    // Per-part negation is lost with raw content; global negation rides on the
                    // first entry as !.
                    selectedOptionsList.add((ifs.isNegated()?"!":"")+fps[0].getContent( true, false));
                    for (i=1; i < fps.length; i++) {
                        selectedOptionsList.add(fps[i].getContent( true, false));
                    }
                }
            } catch(IMException e) { // parsing error
                // try old style: split at ;
                IMStringTokenizer st = new IMStringTokenizer( oldInput, ';');
                while (st.hasMoreTokens()) selectedOptionsList.add( st.nextToken());
            }
        }

        // get the select data:
        counter = df.getProperty("OptionsCounter");

        try {
            // A missing or non-numeric OptionsCounter gives zero options, so the SELECT is
            // rendered with no entries.
            numberOfOptions = Integer.parseInt( counter);
        } catch(Throwable th) {
            // illegal counter value (empty etc.) set to 0
            numberOfOptions = 0;
        }
        option = new String[numberOfOptions];
        for (i=0; i<numberOfOptions; i++) {
            option[i] = df.getProperty( "Option_"+String.valueOf(i), "");
        }

        // create the input html:
        html = new StringBuilder();
        fieldDisplayName = Helper.htmlEncode(df.getProperty("UIName"), true);

        html.append("\n<TR>\n<TD class=BgContrast>&nbsp;&nbsp;").append( fieldDisplayName).append(" </TD>\n  ");
        // colspan=3 makes this row as wide as the four-cell row of IMFilterSearchSelect (label,
        // search, or, select).
        html.append("<TD class=BgShadow colspan=3 nowrap>\n");
        html.append(selectBox( fieldName, typeName, option, selectedOptionsList)).append(getRegisterFilterScript(fieldName)).append("</TD>\n</TR>\n");

        return( html.toString());
    }

    /**
     * Static: strictness comes only from the isStrict property of df, which counts as strict when
     * absent and as non-strict for any text other than true.
     */
    public static String process2( String fieldName,
                           Map<String, String[]> request,
                           Properties     df)
    {
        String tfn;
        String[]  selections;
        boolean isStrict;

        // get relevant request and attributes
        tfn = "f" + fieldName + "sel";
        isStrict = "true".equals(df.getProperty( "isStrict", "true"));

        // check if an input was made at all
        if ((!request.containsKey(tfn+"CB")) && (!request.containsKey(tfn+"NOT")))  return("");

        // create output
        selections = request.get(tfn);
        // Ticking a box without selecting any option also yields no filter.
        if ( selections == null || selections.length==0)  return("");
        else {
            // create filterstring from the selected options:
            IMFilterString ifs = new IMFilterString();
            // Only the NOT box decides negation; the activating checkbox merely has to be present.
            ifs.setNegated( request.containsKey(tfn+"NOT"));
            for (int i=0; i<selections.length; i++) {
                IMFilterStringPart ifsp = new IMFilterStringPart( ifs);
                // Non-strict adds ~, which setContent turns into a contains match, so red becomes
                // *red*; strict keeps the bare value. A selection that itself starts with !
                // negates just that part.
                ifsp.setContent( (isStrict?"":"~")+selections[i]);
                ifs.addFilterStringPart( ifsp);
            }
            // The new IMFilterString defaults to select style, so the result is an optional !
            // followed by the quoted parts joined with ;.
            return( ifs.generateFilterString());
        }
    }

    public String process( String fieldName,
                           Map<String, String[]> request,
                           Properties df)
    {
        // Writes into the caller's Properties, so the value stays in df for any later reader of
        // the same object.
        df.setProperty( "isStrict", ""+m_bIsStrict);
        return (process2( fieldName, request, df));
    }

    public void setNonStrict() {
        m_bIsStrict = false;
    }
}
