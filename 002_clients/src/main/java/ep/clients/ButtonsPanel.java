/*
 * Builds one of three Swing button bars and lets callers enable or toggle buttons afterwards by
 * name. The constructor's type argument picks a single Done button, a single Cancel button, or,
 * for any other value, a titled Tools row. Every button gets a NAME_ constant as both its
 * component name and its fallback label. It reports clicks through the ActionListener with a
 * COMMAND_ action command, except Crop, which reports through the ItemListener. Icons load from
 * the classpath under /ep/images/, and a button falls back to its text label when loading fails;
 * enableButton, enableImageButtons and setToggleState find buttons by scanning child components
 * for a matching name.
 */
package ep.clients;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
   Button Panel containing the tool, done or cancel buttons
*/
public class ButtonsPanel extends JPanel
{
	private static final long serialVersionUID = -6607776305190041303L;
	/**
	 * Action commands set on the buttons, which the ActionListener uses to tell clicks apart; Crop
	 * has none because it reports item events instead.
	 */
	public static final String COMMAND_FLIPX = "command_flipx";
	public static final String COMMAND_FLIPY = "command_flipy";
	public static final String COMMAND_ROTATE90 = "command_rotate90";
	public static final String COMMAND_ROTATE270 = "command_rotate270";
	public static final String COMMAND_INVERT = "command_invert";
	public static final String COMMAND_DELETE = "command_delete";
	public static final String COMMAND_SCAN = "command_scan";
	public static final String COMMAND_DONE = "command_done";
	public static final String COMMAND_CANCEL = "command_cancel";
	public static final String COMMAND_UNCROP= "command_uncrop";
	public static final String COMMAND_RESET= "command_reset";
	public static final String COMMAND_SAVE= "command_save";
	public static final String COMMAND_PROPS = "command_props";

	/**
	 * Each value serves as the text label when no icon loads and as the component name that
	 * enableButton and setToggleState look up, so each must stay unique within one panel.
	 */
	public static final String NAME_FLIPX = "Flip X";
	public static final String NAME_FLIPY = "Flip Y";
	public static final String NAME_ROTATE90 = "Rotate Right";
	public static final String NAME_ROTATE270 = "Rotate Left";
	public static final String NAME_INVERT = "Invert";
	public static final String NAME_DELETE = "Delete";
	public static final String NAME_DONE = "Done";
	public static final String NAME_CANCEL = "Cancel";
	public static final String NAME_RESET = "Reset";
	public static final String NAME_CROP = "Crop";
	public static final String NAME_SCAN = "Scan More Images";
	public static final String NAME_UNCROP= "Uncrop";
	public static final String NAME_SAVE = "Save";
	public static final String NAME_PROPERTY = "Show Properties";

	/**
	 * Values for the constructor's type argument; only TYPE_DONE and TYPE_CANCEL are tested, so
	 * TYPE_TOP, any other string or null all select the tool bar.
	 */
	public static final String TYPE_TOP = "top";
	public static final String TYPE_DONE = "done";
	public static final String TYPE_CANCEL = "cancel";
	public static final int BOTTOM_YSIZE = 50;

    ButtonsPanel(ActionListener actionListener, ItemListener itemListener, boolean showSave, String type)
    {
		super();
		if (TYPE_DONE.equals(type))
		{
			setLayout(new GridLayout(1,1,5,5));
			// Done is created disabled and only becomes clickable after enableButton(NAME_DONE,
			// true), while Cancel below starts enabled.
			addButton(actionListener, NAME_DONE,
						 "Submit images to server and exit scanning GUI",
						 COMMAND_DONE,
						 false,"done.png");
		}		
		else if (TYPE_CANCEL.equals(type))
		{
			setLayout(new GridLayout(1,1,5,5));
			addButton(actionListener, NAME_CANCEL,
					 "Cancel scanning",
					 COMMAND_CANCEL,
					 true,"cancel.png");			
		}
		else 
		{
			// With the row count fixed at one, GridLayout derives the columns from the number of
			// children, so the 11 or 12 tool buttons all land in a single row.
			setLayout(new GridLayout(1,11,5,5));
			setBorder(BorderFactory.createTitledBorder("Tools"));		
			// Every tool starts disabled; enableImageButtons turns on all but Uncrop, Scan More
			// Images and Show Properties, which need enableButton called directly.
			addButton(actionListener, NAME_FLIPX,
						 "Flip image along vertical axis",
						 COMMAND_FLIPX,
						 false,"flipvertical.png");
			addButton(actionListener, NAME_FLIPY,
						 "Flip image along horizontal axis",
						 COMMAND_FLIPY,
						 false,"fliphoriztonal.png");		
			addButton(actionListener, NAME_ROTATE90,
						 "Rotate image 90 degrees clockwise",
						 COMMAND_ROTATE90,
						 false,"rotateright.png");
			addButton(actionListener, NAME_ROTATE270,
						 "Rotate image 90 degrees counter-clockwise",
						 COMMAND_ROTATE270,
						 false,"rotateleft.png");		
			addButton(actionListener, NAME_INVERT,
						 "Grayscale invert image",
						 COMMAND_INVERT,
						 false,"invert.png");		
			addToggleButton(itemListener, NAME_CROP,
							   "Start crop mode",
							   false,"crop.png");
			addButton(actionListener, NAME_UNCROP,
						   "Restore cropped image",
						   COMMAND_UNCROP,
						   false,"undocrop.png");
			addButton(actionListener, NAME_RESET,
						 "Reset image to original",
						 COMMAND_RESET,
						 false,"resetscan.png");
			addButton(actionListener, NAME_DELETE,
						 "Delete the selected image",
						 COMMAND_DELETE,
						 false,"deletescan.png");		
			addButton(actionListener, NAME_SCAN,
						 "Scan another image",
						 COMMAND_SCAN,
						 false,"addscan.png");
			// Without showSave no Save button exists, so enableButton(NAME_SAVE, ...) from
			// enableImageButtons matches nothing and has no effect.
			if (showSave)
			{
				addButton(actionListener, NAME_SAVE,
								"Submit images to server",
								COMMAND_SAVE,
								false,"savescan.png");
			}
			addButton(actionListener, NAME_PROPERTY,
						 "Edit properties",
						 COMMAND_PROPS,
						 false,"edit.png");		
		}
	      
	    
    }   
    
    public void enableImageButtons(boolean value)
    {
		enableButton(NAME_DELETE, value);
		enableButton(NAME_SAVE, value);
		enableButton(NAME_FLIPX,value);
		enableButton(NAME_FLIPY,value);
		enableButton(NAME_INVERT,value);
		enableButton(NAME_RESET,value);
		enableButton(NAME_ROTATE90,value);
		enableButton(NAME_ROTATE270,value);
		enableButton(NAME_CROP,value);
    }

    /**
     * Applies value to every child whose name equals name, so a name with no match is skipped
     * quietly and a null name throws NullPointerException.
     */
    public void enableButton(String name,boolean value)
    {
		Component[] components = getComponents();
		for (int i=0; i< components.length;i++)
		{
			if (name.equals(components[i].getName()))
			{
				components[i].setEnabled(value);
			}
		}
    }
	
    public void addButton(ActionListener actionListener,
							 String name,
							 String toolTip,
							 String commandName)
    {
		// A null icon location makes createIcon return null, so this overload always yields an
		// enabled text-only button.
		addButton(actionListener,name,toolTip,commandName,true,null);
    }

	/**
	 * Returns null instead of throwing when location is null, the resource is missing, reading
	 * throws, or ImageIO finds no reader. Every case but the first logs to Scanner.m_debugFrame,
	 * and the callers then fall back to a text label.
	 */
	public ImageIcon createIcon(String location)
	{
		ImageIcon imageIcon = null;
		if (location != null)
		{
			BufferedImage image = null;
			// The leading slash makes the path absolute on the classpath, so for example crop.png
			// resolves to /ep/images/crop.png.
			final URL iconURL = getClass().getResource("/ep/images/"+location);
			if (iconURL == null)
			{
				Scanner.m_debugFrame.append("Created image URL for button is NULL!!! - name:"+location);
				return null;
			}
			try
			{			
				image = ImageIO.read(iconURL);
			}
			catch (IOException ioex)
			{
				Scanner.m_debugFrame.append("Exception in image creation:"+ Helper.throwable2String(ioex));
				return null;
			}
			if (image == null)
			{
				Scanner.m_debugFrame.append("Created image for button is NULL!!! - name:"+location);
				return null;
			}						
			imageIcon = new ImageIcon(image);
		}
		return imageIcon;
	}
    
    

	public void addButton(ActionListener actionListener,
						  String name,
						  String toolTip,
						  String commandName,
						  boolean isEnabled,
						  String iconLocation)
	{
		ImageIcon imageIcon = createIcon(iconLocation);
		JButton button = null;
		if (imageIcon != null)		
		{
			button = new JButton(imageIcon);
		}
		else
		{
			button = new JButton(name);
		}
		// The name is set even on icon-only buttons, because the lookup methods match on it and
		// not on the visible label.
		button.setName(name);
		button.setToolTipText(toolTip);
		button.setActionCommand(commandName);
		button.addActionListener(actionListener);
		button.setEnabled(isEnabled);
		add(button);
	}

    /**
     * Builds the Crop mode switch, which reports selection changes as item events and so carries
     * no action command.
     */
    void addToggleButton(ItemListener itemListener,
						 String name,
						 String toolTip,
						 boolean isEnabled,
						 String iconLocation)
    {
		ImageIcon imageIcon = createIcon(iconLocation);
		JToggleButton button = null;
		if (imageIcon != null)
		{
			button = new JToggleButton(imageIcon);
		}
		else
		{
			button = new JToggleButton(name);
		}
		button.setName(name);
		button.setToolTipText(toolTip);
		button.addItemListener(itemListener);
		button.setEnabled(isEnabled);
		add(button);
	}

    /**
     * Each matching child is cast to JToggleButton, so name must belong to a toggle such as
     * NAME_CROP, since a plain JButton with that name throws ClassCastException. Changing the
     * selection this way also fires the button's ItemListener.
     */
    void setToggleState(String name,boolean isSelected)
    {
		Component[] components = getComponents();
		for (int i=0; i< components.length; i++)
		{
			if (name.equals(components[i].getName()))
			{
				((JToggleButton)components[i]).setSelected(isSelected);
			}
		}	
    }
}
