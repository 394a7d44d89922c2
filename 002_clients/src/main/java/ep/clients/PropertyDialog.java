/*
 * Modal dialog for editing a document type's modality and study date and time. It is backed by a
 * DoctypeData object that says which parts are editable, which values are allowed and which are
 * the defaults, and that may hold a saved study-date choice. Only the rows whose editable flag is
 * "yes" are built; the dialog then restores the saved StudyDateFieldsDescriptor or applies the
 * defaults. Picking a study-date option fills the date and time widgets through
 * setDateTimeSelected. OK checks the time fields, writes the choices back with fill and hides the
 * dialog, and the caller then reads isOK and the getters.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PropertyDialog extends JDialog 
{
	private static final long serialVersionUID = -7522989995112212542L;
	public static final String STUDYDATE_EMPTY="Empty";
	public static final String STUDYDATE_CURRENT="Current Date";
	public static final String STUDYDATE_SCHEDULED="Scheduled Procedure Date/Study Date";
	/**
	 * The order fixes each option's index (Empty 0, Scheduled 1, Current 2); the combo box and the
	 * saved descriptor both use these indexes, so reordering changes the meaning of stored values.
	 */
	public static final String[] OPTIONS={STUDYDATE_EMPTY,STUDYDATE_SCHEDULED,STUDYDATE_CURRENT};
	private DoctypeData m_docTypedata=null;
	private JComboBox m_modalityBox=null;
	private JCalendarField m_calendarField=null;

	private String m_modalityDefault=null;
	private String m_modalityCurrent=null;

	/**
	 * Used by the scheduled option; the time is read as six characters in HHMMSS form.
	 */
	private String m_scheduledDate="";
	private String m_scheduledTime="";

	/**
	 * Set to true only by the OK button after check passes; closing the dialog any other way
	 * leaves it false.
	 */
	boolean m_isOK=false;

	JComboBox m_studyDateBox=null;
	private JTextField m_hourField=null;
	private JTextField m_minField=null;
	private JTextField m_secField=null;

	/**
	 * Snapshot of the study-date row kept in DoctypeData between openings; m_dtType is an index
	 * into OPTIONS and the time parts are the raw field text.
	 */
	class StudyDateFieldsDescriptor
	{
		public final int m_dtType;
		public final String m_dtDate;
		public final String m_dtHour;
		public final String m_dtMin;
		public final String m_dtSec;
		
		StudyDateFieldsDescriptor(int _studyDateType,
								String _date,
								String _time_hour,
								String _time_min,
								String _time_sec)
		{
			m_dtType=_studyDateType;
			m_dtDate=_date;
			m_dtHour=_time_hour;
			m_dtMin=_time_min;
			m_dtSec=_time_sec;
		}
	}

	JButton m_okButton = new JButton("OK");
	JButton m_resetButton = new JButton("Reset");

	/**
	 * _data must not be null, because createGUI reads it at once.
	 */
	public PropertyDialog(DoctypeData _data,String _scheduledDate,String _scheduledTime)
	{	
		m_docTypedata=_data;
		m_scheduledDate = _scheduledDate;
		m_scheduledTime = _scheduledTime;
		
		createGUI();
	}

	private void createGUI()
	{
		this.setBackground(new Color(0xcc,0xcc,0xcc));				  
		this.setFont(new Font("Tahoma",Font.BOLD,11));
		
		// Application modal, so a caller's setVisible(true) blocks until OK hides the dialog.
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		JPanel parent=new JPanel();
		parent.setLayout(new BorderLayout());		
		parent.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		getContentPane().add(parent);
		this.setTitle("Edit Properties");
		
		JPanel fields = new JPanel();
		JPanel buttons = new JPanel();
		
		parent.add(fields, BorderLayout.CENTER);
		parent.add(buttons, BorderLayout.SOUTH);
		
		fields.setLayout(new BoxLayout(fields, BoxLayout.PAGE_AXIS));

		if("yes".equals(m_docTypedata.getModalityEditable()))
		{
			m_modalityDefault=m_docTypedata.getModalityDefault();
			m_modalityCurrent=m_docTypedata.getModalityCurrent();
					
			JPanel modalityPanel=new JPanel();
			modalityPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			fields.add(modalityPanel);
			modalityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
						
			modalityPanel.add(new JLabel("Modality:"));
			
			String[] elements=m_docTypedata.getModalities();
			m_modalityBox=new JComboBox(elements);
			// Falls back to the first entry when the current modality is not in the list.
			int index=0;
			for(int i=0;i<elements.length;i++)
			{
				if(elements[i].equals(m_modalityCurrent))
				{
					index=i;
					break;
				}						
			}
			
			m_modalityBox.setSelectedIndex(index);
			modalityPanel.add(m_modalityBox);
		}
		
		if("yes".equals(m_docTypedata.getStudyDateEditable()))
		{
			JPanel newPanel=new JPanel();
			newPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			fields.add(newPanel);
			
			newPanel.add(new JLabel("Study Date:"));
			
			m_studyDateBox=new JComboBox(OPTIONS);
			// The listener is added before any selection is made, and each setSelectedIndex fires
			// it even for the item already selected; it rewrites the date and time widgets, so
			// those must exist before the first selection below.
			m_studyDateBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					setDateTimeSelected(m_studyDateBox.getSelectedItem().toString());
				}
			}
			);

			newPanel.add(m_studyDateBox);
			
			newPanel=new JPanel();
			newPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			fields.add(newPanel);
			
			newPanel.add(new JLabel("   "));
			
			m_calendarField = new JCalendarField();
			
			newPanel.add(m_calendarField);
			newPanel.add(new JLabel("  "));
			
			m_hourField = new JTextField(2);
			newPanel.add(m_hourField);
			newPanel.add(new JLabel(":"));
			m_minField = new JTextField(2);
			newPanel.add(m_minField);
			newPanel.add(new JLabel(":"));
			m_secField = new JTextField(2);
			newPanel.add(m_secField);
		
			//reset studyDate if parameters exists
			StudyDateFieldsDescriptor descr=m_docTypedata.getStudyDateFieldsDescriptor();
			// setSelectedIndex fires the listener, which fills the widgets for that option; the
			// saved values then overwrite them, so this order matters.
			if(descr!=null)
			{
				m_studyDateBox.setSelectedIndex(descr.m_dtType);
				m_calendarField.setValue(descr.m_dtDate);
				m_hourField.setText(descr.m_dtHour);
				m_minField.setText(descr.m_dtMin);
				m_secField.setText(descr.m_dtSec);
			}
			else
			{
				// With no saved state, only the default study-date option is applied; the modality
				// was already set from its current value.
				resetToDefault(true,false);
			}
		}
		
		buttons.add(m_okButton);
		m_okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				// When check fails, the bad fields have been cleared and the dialog stays open for
				// correction.
				if(check())
				{
					m_isOK=true;
					fill();
					setVisible(false);				
				}
			}
		}
		);
		
		buttons.add(m_resetButton);
		m_resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Restores both the default study-date option and the default modality.
				resetToDefault(true,true);
			}
		}
		);
	}
	
	/**
	 * Each flag acts only on parts that are editable, because the widgets for the other parts were
	 * never created.
	 */
	public void resetToDefault(boolean studyDate,boolean modality)
	{
		if(studyDate)
		{
			if("yes".equals(m_docTypedata.getStudyDateEditable()))
			{					
				int index=0;
				for(int i=0;i<OPTIONS.length;i++)
				{	
					// An unknown default leaves index 0 (Empty); the call below then passes the
					// same unknown string, which reaches the clearing branch of
					// setDateTimeSelected, so the widgets match Empty.
					if(OPTIONS[i].equals(m_docTypedata.getStudyDateDefault()))
					{
						index=i;
						break;
					}					
				}
				m_studyDateBox.setSelectedIndex(index);
				// setSelectedIndex already fired the listener with the selected label; this
				// repeats the fill with the default string itself.
				setDateTimeSelected(m_docTypedata.getStudyDateDefault());
			}
		}
		
		if(modality)
		{
			if("yes".equals(m_docTypedata.getModalityEditable()))
			{
				String[] elements=m_docTypedata.getModalities();
				int index=0;
				for(int i=0;i<elements.length;i++)
				{
					if(elements[i].equals(m_modalityDefault))
					{
						index=i;
						break;
					}						
				}
				m_modalityBox.setSelectedIndex(index);
			}
		}
	}
	
	/**
	 * Accepts an hour of 0-23 and a minute or second of 0-59, and an empty field passes. Every
	 * field is checked even after an earlier failure, so all bad fields are cleared: hour "24" and
	 * minute "x" both become empty and the result is false. It returns true with no data object or
	 * when the study date is not editable.
	 */
	boolean check()
	{
		boolean ok=true;
		
		if (m_docTypedata==null)
		{
			return true;			
		}

		if("yes".equals(m_docTypedata.getStudyDateEditable()))
		{			
			ok=true;
			
			String time=m_hourField.getText();
			if(time==null)
			{
				ok=false;
			}
			else if(time.equals(""))
			{
				// empty is allowed
			}
			else
			{
				try
				{
					int hour=Integer.parseInt(time);
					if(hour<0 || hour>23)
					{
						m_hourField.setText("");
						ok=false;	
					}						
				}
				catch(Exception e)
				{
					m_hourField.setText("");
					ok=false;
				}				
			}

			time=m_minField.getText();
			if(time==null)
			{
				ok=false;
			}
			else if(time.equals(""))
			{
				// empty is allowed
			}
			else
			{
				try
				{
					int minute=Integer.parseInt(time);
					if(minute<0 || minute>59)
					{
						m_minField.setText("");
						ok=false;	
					}						
				}
				catch(Exception e)
				{
					m_minField.setText("");
					ok=false;
				}				
			}

			time=m_secField.getText();
			if(time==null)
			{
				ok=false;
			}
			else if(time.equals(""))
			{
				// empty is allowed
			}
			else
			{
				try
				{
					int second=Integer.parseInt(time);
					if(second<0 || second>59)
					{
						m_secField.setText("");
						ok=false;	
					}						
				}
				catch(Exception e)
				{
					m_secField.setText("");
					ok=false;
				}				
			}
		}
		
		return ok;
	}
	
	/**
	 * Copies the chosen modality and the study-date row into the data object, so a later dialog on
	 * the same data restores them; the time parts are stored as typed.
	 */
	void fill()
	{		
		if (m_docTypedata==null)
			return;
		
		if("yes".equals(m_docTypedata.getModalityEditable()))
		{
			 m_modalityCurrent=(String) m_modalityBox.getSelectedItem();
			 m_docTypedata.setModalityCurrent(m_modalityCurrent);
			 Scanner.m_debugFrame.append("Final modality is:" + m_modalityDefault);			
		}
		
		if("yes".equals(m_docTypedata.getStudyDateEditable()))
		{
			m_docTypedata.setStudyDateFieldsDescriptor(new StudyDateFieldsDescriptor(
					m_studyDateBox.getSelectedIndex(),
					m_calendarField.getInternalDate(),
					m_hourField.getText(),
					m_minField.getText(),
					m_secField.getText()));
		}
	}
	
	public boolean isOK()
	{
		return m_isOK;
	}
	
	/**
	 * Null when the modality was not editable, since m_modalityCurrent is set only in that case.
	 */
	public String getModality()
	{
		return m_modalityCurrent;
	}


	/**
	 * Requires the study-date row to have been built.
	 */
	public String getStudyDate()
	{
		return m_calendarField.getInternalDate();
	}
	
	/**
	 * Returns "" only when all three fields are empty; otherwise each part goes through
	 * Helper.fillToLength2 and they are joined, so a partly filled time is still combined.
	 */
	public String getStudyTime()
	{
		String hour=m_hourField.getText();
		String minute=m_minField.getText();
		String second=m_secField.getText();
		
		if(hour==null || minute==null || second==null)
			return "";
		
		if("".equals(hour)&&"".equals(minute)&&"".equals(second))
			return "";
		
		return Helper.fillToLength2(hour)+Helper.fillToLength2(minute)+Helper.fillToLength2(second);
	}

	/**
	 * Any label other than the current or scheduled option, including Empty or an unknown string,
	 * clears the date and time.
	 */
	void setDateTimeSelected(String _option)
	{
		if(STUDYDATE_CURRENT.equals(_option))
		{
			GregorianCalendar calendar=new GregorianCalendar();
			// Calendar.MONTH is zero-based (January is 0) and is passed on as is.
			m_calendarField.setValue(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
			m_hourField.setText(Helper.fillToLength2(calendar.get(Calendar.HOUR_OF_DAY)));
			m_minField.setText(Helper.fillToLength2(calendar.get(Calendar.MINUTE)));
			m_secField.setText(Helper.fillToLength2(calendar.get(Calendar.SECOND)));		
		}
		else if(STUDYDATE_SCHEDULED.equals(_option))
		{
			if("".equals(m_scheduledDate))
				m_calendarField.setEmpty();
			else
				m_calendarField.setValue(m_scheduledDate);				
				
	        if("".equals(m_scheduledTime))
	        {
	        	m_hourField.setText("");
	        	m_minField.setText("");
	        	m_secField.setText("");
	        }
	        else
	        {
	        	// Fixed HHMMSS positions: "143005" gives 14, 30 and 05. A shorter string throws
	        	// inside substring and is only logged, and parts set before the throw keep their
	        	// new values: "1430" sets hour 14 and minute 30 and leaves seconds unchanged.
	        	try
	        	{
	        		m_hourField.setText(m_scheduledTime.substring(0,2));
	        		m_minField.setText(m_scheduledTime.substring(2,4));
	        		m_secField.setText(m_scheduledTime.substring(4,6));
	        	}	        			
	        	catch(Exception e)
	        	{
	        		Scanner.m_debugFrame.append("EXCEPTION in setting hour/min/sec, time is:" + m_scheduledTime+ " eception:" + Helper.throwable2String(e));
	        	}
	        		
	        }
			
			
		}
		else
		{
			m_calendarField.setEmpty();
			
        	m_hourField.setText("");
        	m_minField.setText("");
        	m_secField.setText("");			
		}

	}

	/**
	 * Colours the dialog's own components, counting up to the content pane's component count, and
	 * then the dialog itself; when createGUI calls it the content pane is still empty, so only the
	 * superclass call takes effect.
	 */
	public void setBackground(Color _color)
	{
		int c=getContentPane().getComponentCount();
		for(int i=0;i<c;i++)
		{
			getComponent(i).setBackground(_color);
		}
		super.setBackground(_color);
	}
	
	/**
	 * Same pattern as setBackground, applied to the font.
	 */
	public void setFont(Font _font)
	{
		int c=getContentPane().getComponentCount();
		for(int i=0;i<c;i++)
		{
			getComponent(i).setFont(_font);
		}
		super.setFont(_font);
	}
}
