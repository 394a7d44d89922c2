package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

/**
 * A button of a layout, read from its tag with its properties (&lt;tag property="value" .../&gt;),
 * which the macro checks itself.
 */
public abstract class ButtonMacro extends LayoutPart {

    public ButtonMacro(LayoutPart owner) {
        super(owner, null);
    }

    /**
    * Init stuff - first pass, before the properties are checked
    * @exception IMException
    */
    public abstract void init() throws IMException;

    /**
    * Checks the properties, taking their values
    * @exception IMException if one is missing or wrong
    */
    public abstract void checkProperties() throws IMException;

    @Override
    public void check() throws IMException {
        init();
        checkProperties();
    }
}
