package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * The buttons of the pages: an image button and a text button with a localized label,
 * each placed inside the caller's link.
 */
public class JSHelper
{
    /** The image /images/buttons/&lt;icon&gt;.gif with alt as its alternative text and tooltip (one button set for all sessions). */
    public static String getJsButton(IMSession session, String icon, String alt)
    {
        String text = Helper.htmlEncode(alt);
        return "<IMG SRC=\"/images/buttons/" + icon + ".gif\" ALT=\"" + text + "\" TITLE=\"" + text
               + "\" BORDER=0 ALIGN=absmiddle>";
    }

    /** A text button labelled with the key's text, its tooltip the title key's text (none for BUTTON_NULL); disabled greys it. */
    public static String getJsLocalizedButton(String key, String titleKey, boolean disabled)
    {
        String title = "BUTTON_NULL".equals(titleKey) ? "" : LocalizedMessage.getSimpleMessage(titleKey);
        return "<SPAN class=" + (disabled ? "ButtonDisabled" : "Button")
               + (title.length() > 0 ? " TITLE=\"" + Helper.htmlEncode(title) + "\"" : "") + ">&nbsp;"
               + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key), true) + "&nbsp;</SPAN>";
    }
}
