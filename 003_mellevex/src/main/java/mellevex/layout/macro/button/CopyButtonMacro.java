package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/**
 * Button that sends the form for a refresh (refreshType=button) naming itself and a record of its
 * table (property "table"), so that the validator copies values of that record (DBValidator.getRefreshingRecords).
 * No layout of this build shows one.
 */
public abstract class CopyButtonMacro extends ButtonMacro {

    protected CopyButtonMacro(LayoutPart lp) {
        super(lp);
    }
}
