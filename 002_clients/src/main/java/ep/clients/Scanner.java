package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * Applet for scanning, editing and uploading pages. In "fast", "source" and "defaults" mode it
 * shows only a progress card. In "normal" and "test" mode it adds thumbnails, settings and an
 * image panel for editing before upload.
 */
public class Scanner extends JApplet implements PropertyChangeListener, ActionListener, 
  MouseListener, MouseMotionListener, ItemListener {

  private static final long serialVersionUID = -8313955890823292441L;
  
  // scan modes
  public static final String MODE_FAST="fast";
  public static final String MODE_NORMAL="normal";
  public static final String MODE_SOURCE="source";
  public static final String MODE_DEFAULTS="defaults";
  public static final String MODE_TEST="test";  
  
  // names prefix for temporary files
  public static final String DLL_TEMPFILE_PREFIX="temp_eRadScanDLL_twain";
  public static final String LOCATION_FILE_NAME="eRadScanLocation.txt";
  
  public static final float m_aspectRatio=1.4142135f;
  public static final int MINLEFTSIZE=350;
  public static final int MINIMAGEWIDTH=200;  
  public static final float ZOOMFACTOR=0.005f;
  
  // image save modes (prefixes of names)
  private static final String IMAGEMODE_JPG="JPG"; 
  private static final String IMAGEMODE_PDF="PDF";
  
  /**
   * Prefixes of radio-button action commands, so actionPerformed can tell doctype and settings
   * selections apart from each other and from other commands.
   */
  private static final String DOCUMENT_TYPES="DOCUMENT_TYPES_";
  private static final String SETTINGS="SETTINGS_";
  
  /**
   * Static so that static helpers such as zoomImageToSize can log. It is created in
   * initGUIAndDownloadDLL and exists even when debug is off.
   */
  public static DebugFrame m_debugFrame=null;
  
  ProgressPanel m_progressPanel;
  CardLayout m_mainPanel;
  GridBagLayout m_gridbagLayout;
  
  // the debug mode is on or off
  boolean m_debug;
  // url of the scanning DLL
  String m_dllurl;
  // visibility of the interface of the scanner
  boolean m_interfaceVisible;
  
  // task for downloading DLL
  DownloadTask m_downloadTask=null;
  // temporary file where DLL has been saved
  File m_tempFile;
  
  // task for scanning images
  ScanTask m_scanTask=null;
  
  // the parameters for uploading task
  Properties m_uploadParams=new Properties();
  // task for uploading images (one for every file to upload)
  UploadTask m_uploadTask=null;
  
  // url to upload one image
  String m_uploadURL;
  // url to upload documents of the 'Image' category
  String m_imageUploadURL;
  // url to redirect to at end of scanning session
  String m_redirURL;
  // url for close
  String m_closeURL;
  
  // url to fetch list of document types 
  String m_docTypeURL;
  // url to fetch list of demographics values 
  String m_demogURL;
  
  // actual file name for uploading
  String m_scannedFileName;
  // extension for actual file
  String m_scannedFileExt;
  // number of pages in actual transfer (for scanning or uploading image parts)
  int m_numPages;
  // actual transferred image number
  int m_actPageNum;
  // redirect at the end?
  boolean m_redirAtEnd;

  ScanDefaultsTask m_scanDefaultsTask=null;
  // task for changing scan source
  ScanSourceTask m_scanSourceTask=null;
  // task for loading images from scanner
  LoadImagesTask m_loadImagesTask=null;
  // task for saving and/or compressing images
  SaveImagesTask m_saveImagesTask=null;
  
  // scan mode (fast/normal)
  String m_scanmode=MODE_FAST;
  // list of modalities
  String[] m_modalities;
  
  // the panel for document demographics
  JPanel m_demographicsPanel;
  // the panel with the buttons on the top of the image panel
  ButtonsPanel m_buttonsPanel;
  // the panel with the Done button
  ButtonsPanel m_buttonsDonePanel;
  // the panel with the Cancel button
  ButtonsPanel m_buttonsCancelPanel;
  // thumbnails of scanned images
  ThumbnailsPanel m_thumbnailsPanel;
  // the scroll pane for the thumbnails panel
  ThumbnailsScrollPane m_thumbnailsScrollPane;
  // the main image panel which shows the selected image
  ImagePanel m_imagePanel;
  // values panel
  JPanel m_valuesPanel;
  // image mode panel
  JPanel m_modePanel;
  // document types panel
  JPanel m_doctypePanel;
  // scanner settings panel
  JPanel m_scannerSettingsPanel;
  // bottom panel
  JPanel m_bottomPanel;
  
  // the scanned images
  PlanarImage m_images[]=null;
  // the original scanned images
  PlanarImage m_origImages[]=null;
  // the image which may be uncropped
  PlanarImage m_uncroppedImage=null;
  // the index of the image which may be uncropped
  int m_uncroppedIndex=-1;
  // actual image number (0 is first)
  int m_actImageNum=-1;
  // the width of the image in pixels
  int m_imageXSize=1;
  // the height of the image in pixels
  int m_imageYSize=1;
  
  // save mode
  public String m_imageMode=IMAGEMODE_JPG;
  // crop is on?
  boolean m_cropMode=false;
  // zoom is on?
  boolean m_zoomMode=false;
  // pan is on?
  boolean m_panMode=false;
  
  // the actual rectangle for cropping, relative to panel!!!
  Rectangle m_cropRect=null;
  
  // the width of the applet in pixels
  int m_appletWidth=1;
  // the height of the applet in pixels
  int m_appletHeight=1;
  
  // the y coord of the mouse pointer when user started zooming
  int m_zoomClickedY=0;
  
  // the x coord (in the image) of the point which should not be zoomed
  float m_zoomStartX=0;
  // the y coord (in the image) of the point which should not be zoomed
  float m_zoomStartY=0;
  
  // the source image of the zoomed image
  RenderedImage m_zoomSourceImage=null;
  // the source image of the panned image
  RenderedImage m_panSourceImage=null;
  
  // the index of the selected document type
  int m_docType=0;
  
  // information for all document types
  DoctypeData m_doctypeData[]=null;
  
  // the name of the default document type (can be null)
  String m_doctypeDefaultName=null;
  
  // is there any editable property?
  boolean m_editableProperty=false;
  
  // are the buttons disabled?
  boolean m_noButtons=true;
  
  // dragging on?
  boolean m_dragMode=false;
  
  // the index of the last thumbnail entered under drag
  int m_lastDragIndex=-1;
  
  // translation x parameter when starting to pan
  int m_panX=0;
  
  // translation y parameter when starting to pan
  int m_panY=0;
  
  // save pressed
  boolean m_savePressed=false;
  
  // is name (for save as) needed?
  boolean m_isNameNeeded=false;
  
  // save as button is display?
  boolean m_isSaveButton=false;
  
  // url to check for the existence of a filename
  String m_checkExistURL=null;
  
  // upload problem?
  boolean m_uploadProblem=false;
  
  // the large main panel to hold all splitpanes and other panels
  JPanel m_bigMainPanel=new JPanel();
  
  // whether init is finished
  boolean m_GUIInited=false;
  
  // the temporary directory
  String m_tempdir=null;
  
  // is this an image file?
  boolean m_isImage=false;
  // the modality (actual)
  String m_modality=null;
  // the study date (actual)
  String m_studyDate=null;
  // the study time (actual)
  String m_studyTime=null;  
  
  // the date of the scheduled procedure or empty
  String m_scheduledDate="";
  
  // the time of the scheduled procedure or empty
  String m_scheduledTime="";
  
  // are the categories 'Image' disabled?
  boolean m_imagesDisabled=false;
  
  // whether this is a PACS order or not
  boolean m_isPACSOrder=false;

  // init function
  public void init() {
    
    m_dllurl=this.getParameter("dllurl");
    // Boolean parameters count only when they are exactly "true" (or "yes" below). Anything else,
    // including a missing parameter, means false.
    m_debug="true".equals(this.getParameter("debug"));
    m_interfaceVisible="true".equals(this.getParameter("ScanInterfaceVisible"));
    m_uploadURL=this.getParameter("UploadURL");
      
    m_redirURL=this.getParameter("redirURL");
    m_closeURL=this.getParameter("closeURL");
    m_actPageNum=0;  
    
    m_redirAtEnd="true".equals(this.getParameter("redirectAtEnd"));
    
    m_scanmode=this.getParameter("scanmode");
    
    // the modality list is passed as a URL-encoded parameter
    m_modalities=Helper.URLDecode(this.getParameter("ModalityList")).split("\n");
    
    m_docTypeURL=this.getParameter("doctypeURL");
    
    m_demogURL=this.getParameter("demogURL");
    
    m_checkExistURL=this.getParameter("checkexistURL");
    
    m_imageUploadURL=this.getParameter("ImageUploadURL");
    
    // A missing scheduled date or time becomes empty, so these values are never null later.
    m_scheduledDate=this.getParameter("cScheduledDate");
    if (m_scheduledDate==null) m_scheduledDate="";
    m_scheduledTime=this.getParameter("cScheduledTime");
    if (m_scheduledTime==null) m_scheduledTime="";
    
    if ("true".equals(this.getParameter("cPDF")))
      m_imageMode=IMAGEMODE_PDF;
      
    m_isNameNeeded="yes".equals(this.getParameter("nameNeeded"));
    
    m_isSaveButton="yes".equals(this.getParameter("saveButton"));    
     
    m_imagesDisabled="true".equals(this.getParameter("cImagesDisabled"));
    
    // the default document type name
    m_doctypeDefaultName=this.getParameter("cDoctypeDefault");
    
    m_isPACSOrder="true".equals(this.getParameter("PACSorder"));
    
    // try to initialize the gui and to execute other tasks
    try {
      // The GUI is built on the event thread, and init waits for it. Errors inside arrive wrapped
      // and are only logged.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          initGUIAndDownloadDLL();
        }
      });
    } catch (Exception e) {
      System.err.println("initGUIAndDownloadDLL didn't successfully complete:"+Helper.throwable2String(e));
    }
  }
  
  // Function to initialize the GUI and get the DLL (scan mode)
  void initGUIAndDownloadDLL() {
    m_debugFrame=new DebugFrame();
    if (m_debug)
      m_debugFrame.setVisible(true);
    
    m_debugFrame.append("VERSION: 10");
    m_debugFrame.append("MODE:"+m_scanmode);
    m_debugFrame.append("Scheduled date:"+m_scheduledDate+" time:"+m_scheduledTime);
    if (m_doctypeDefaultName!=null)
      m_debugFrame.append("Default doctype:"+m_doctypeDefaultName);
    // get the temp directory for the system
    m_tempdir=System.getProperties().getProperty("java.io.tmpdir");
    m_debugFrame.append("tempdir:"+m_tempdir);
        
    // save actual measures of the applet
    m_appletWidth=this.getSize().width;
    m_appletHeight=this.getSize().height;
    
    m_debugFrame.append("applet width:"+m_appletWidth+" height:"+m_appletHeight);
       
    
    try {
      // the full scan mode
      if (!MODE_NORMAL.equals(m_scanmode) &&
          !MODE_TEST.equals(m_scanmode)) {
        
        // Any other mode, including a missing scanmode parameter, gets only the progress card: the
        // full scan runs without editing.
        m_mainPanel=new CardLayout();
        this.setLayout(m_mainPanel);
        
        // progress panel to show progression of the downloading and scanning 
        // and possible error messages
        m_progressPanel=new ProgressPanel("Downloading dll",0,100);
        add(m_progressPanel,"PROGRESS");
                
        // a border is needed when the progress panel is shown since before being 
        // resized, the applet is not seen
        this.getRootPane().setBorder(new LineBorder(Color.BLACK,1));
        
      }
      // this is the minimal advanced mode (non-advanced mode is the download-only scan mode)
      else {
        
        // read document types!!
        String res="";
        if (m_docTypeURL!=null) {
          m_debugFrame.append("document types url:"+m_docTypeURL);
          res=Helper.readFromURL(new URL(m_docTypeURL));
          m_debugFrame.append("document type data read:"+res);
        }
        
        // Left to right: the settings column first, then the image panel added later by
        // createImagePanel.
        BoxLayout boxLay=new BoxLayout(this.getContentPane(),BoxLayout.LINE_AXIS);
        this.getContentPane().setLayout(boxLay);
    
        m_gridbagLayout=new GridBagLayout();
        GridBagConstraints c=new GridBagConstraints();
    
        // apply this font to all subcomponents
        this.setFont(new Font("Helvetica", Font.PLAIN, 14));
          
        // add all the other panels to the big
        m_bigMainPanel.setLayout(m_gridbagLayout);
        // make the big panel always at top (otherwise it positions itself at centre)
        m_bigMainPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        // Everything below goes in one grid column. gridy gives the row and weighty shares the
        // height among the rows.
        this.getContentPane().add(m_bigMainPanel);
        
        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        c.weighty=.06;
        
        // buttons
        m_buttonsPanel=new ButtonsPanel(this,this,m_isSaveButton,"top");
        m_gridbagLayout.setConstraints(m_buttonsPanel,c);
        m_bigMainPanel.add(m_buttonsPanel);
        
        // thumbnails
        c.gridy = 1;
        c.weighty = .1;
        m_thumbnailsPanel=new ThumbnailsPanel(this,this);
        m_thumbnailsPanel.setBorder(BorderFactory.createTitledBorder("Thumbnails"));
        m_thumbnailsScrollPane=new ThumbnailsScrollPane(m_thumbnailsPanel);
        m_gridbagLayout.setConstraints(m_thumbnailsScrollPane,c);
        m_bigMainPanel.add(m_thumbnailsScrollPane);
        
        c.gridy=2;
        c.weighty=1.0;
        
        // demographics values panel
        m_demographicsPanel=new JPanel();
        m_demographicsPanel.setLayout(new BoxLayout(m_demographicsPanel,BoxLayout.PAGE_AXIS));
        m_demographicsPanel.setBorder(BorderFactory.createTitledBorder("Demographics"));
        m_gridbagLayout.setConstraints(m_demographicsPanel,c);
        m_bigMainPanel.add(m_demographicsPanel);
        
        // get demographics data
        if (m_demogURL!=null) {
          m_debugFrame.append("Demog URL:"+m_demogURL);
          String demog=Helper.readFromURL(new URL(m_demogURL));
          if (demog==null) {
            m_debugFrame.append("ERROR: demographics read is null!");
          }
          // the demographics may be null
          else {
            List labels=new ArrayList();
            List values=new ArrayList();
            
            // Several "#Labels:" or "#Values:" lines add to the same lists. Fields are
            // tab-separated.
            StringTokenizer tok2=new StringTokenizer(demog,"\n");
            while (tok2.hasMoreTokens()) {
              String line=tok2.nextToken();
              if (!"".equals(line)) {
                String label="#Labels:";
                String value="#Values:";
                if (line.startsWith(label)) {
                  String labels1=line.substring(label.length());
                  IMStringTokenizer tk=new IMStringTokenizer(labels1,'\t');
                  while (tk.hasMoreTokens()) {
                    labels.add(tk.nextToken());
                  }
                }
                else if (line.startsWith(value)) {
                  String values1=line.substring(value.length());
                  IMStringTokenizer tk=new IMStringTokenizer(values1,'\t');
                  while (tk.hasMoreTokens()) {
                    values.add(tk.nextToken());
                  }
                }
              }
            }
            
            if (labels!=null & values!=null) {
              // Labels and values are paired by position, up to the shorter list. A pair with an
              // empty label is skipped.
              for (int i=0;i<labels.size() && i<values.size();i++) {
                if (!"".equals((String)labels.get(i))) {
                  DemographicsTextPanel demogPanel=new DemographicsTextPanel((String)labels.get(i)+":",(String)values.get(i));
                  m_demographicsPanel.add(demogPanel);
                }
              }
            }
            
          }
        }
        
        // bottom
        c.gridy=3;
        c.weighty=.4;
        m_valuesPanel=new JPanel();
        m_valuesPanel.setLayout(new GridLayout(1,0,5,0));
        m_valuesPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
        m_gridbagLayout.setConstraints(m_valuesPanel,c);
        m_bigMainPanel.add(m_valuesPanel);
        
        // document type panel
        m_doctypePanel=new JPanel();        
        m_doctypePanel.setLayout(new GridLayout(0,1,5,0));
        m_doctypePanel.setBorder(BorderFactory.createTitledBorder("Document Type"));        
       
        // now we assemble document types data
        List list=new ArrayList();        
        DoctypeData rec=null;
        // Lines are trimmed and blank lines skipped. An empty or missing response leaves
        // m_doctypeData null and shows no doctype buttons.
        StringTokenizer tok2=new StringTokenizer(res,"\n");
        while (tok2.hasMoreTokens()) {
          String line=tok2.nextToken().trim();
          if (!"".equals(line)) {
            String doctype="Doctype=";
            String category="Category=";
            String modalityEdit="ModalityEdit=";
            String modalityDefault="ModalityDefault=";
            String studyDateEdit="StudyDateEdit=";
            String studyDateDefault="StudyDateDefault=";
            // A "Doctype=" line starts a new record. Attribute lines before the first one are
            // ignored, and the last record is added after the loop.
            if (line.startsWith(doctype)) {
              // add record to list
              if (rec!=null) list.add(rec);
              // create new record
              String value=line.substring(doctype.length());
              rec=new DoctypeData(value,m_modalities);
            }
            else if (line.startsWith(category)) {
              String value=line.substring(category.length());
              if (rec!=null) rec.setBehavior(value);
            }
            else if (line.startsWith(modalityEdit)) {
              String value=line.substring(modalityEdit.length());
              if (rec!=null) {
                rec.setModalityEditable(value);
                if ("yes".equals(value)) rec.setAnyEditable(true);
              }
            }
            else if (line.startsWith(modalityDefault)) {
              String value=line.substring(modalityDefault.length());
              if (rec!=null) rec.setModalityDefault(value);
            }
            else if (line.startsWith(studyDateEdit)) {
              String value=line.substring(studyDateEdit.length());
              if (rec!=null) {
                rec.setStudyDateEditable(value);
                if ("yes".equals(value)) rec.setAnyEditable(true);
              }
            }
            else if (line.startsWith(studyDateDefault)) {
              String value=line.substring(studyDateDefault.length());
              if (rec!=null) rec.setStudyDateDefault(value);
            }
          }
        } 
        // add record to list (for the last element)
        if (rec!=null) list.add(rec);
        
        // fill doctypes array and assign doctype names
        if (!list.isEmpty()) {
          // we will select the first doctype
          m_docType=0;
          m_doctypeData=(DoctypeData[])list.toArray(new DoctypeData[0]);
          String labels[]=new String[m_doctypeData.length];
          String tooltips[]=new String[m_doctypeData.length];
          boolean enabled[]=new boolean[m_doctypeData.length];
          for (int i=0;i<m_doctypeData.length;i++) {
            labels[i]=m_doctypeData[i].getName();
            // if doctype default name is the actual doctype 
            if (m_doctypeDefaultName!=null && m_doctypeDefaultName.equals(labels[i])) m_docType=i;
            // With several matches of the default name, the last one is selected. With none, the
            // first doctype stays selected.
            tooltips[i]="Set document type sent to server to "+m_doctypeData[i].getName();
            // if doctype name is Image and disabled is on, no Image doctype available
            enabled[i]=("Image".equals(m_doctypeData[i].getBehavior()))&&m_imagesDisabled?false:true;
          }
          
          // When images are disabled, Image doctypes get disabled radio buttons, but a default
          // that names one is still selected.
          Helper.addRadioButtons(m_doctypePanel,this,labels,DOCUMENT_TYPES,tooltips,m_doctypeData[m_docType].getName(),enabled);
        }
        
        m_valuesPanel.add(m_doctypePanel);
        
        // if actual doctype is an 'Image'
        if (m_doctypeData!=null && "Image".equals(m_doctypeData[m_docType].getBehavior())) {
          // set enabled the properties button
          m_buttonsPanel.enableButton("Show Properties",true);
          // apply the default doctype's modality, date and time, as its radio button does
          m_isImage=true;
          m_modality=m_doctypeData[m_docType].getModalityDefault();
          m_studyDate=getStudyDateValue(m_doctypeData[m_docType].getStudyDateDefault(),m_scheduledDate);
          m_studyTime=getStudyTimeValue(m_doctypeData[m_docType].getStudyDateDefault(),m_scheduledTime);
        }
        
        // image mode panel
        m_modePanel=new JPanel();
        m_modePanel.setLayout(new GridLayout(0,1,5,0));
        m_modePanel.setBorder(BorderFactory.createTitledBorder("Image Format"));      
        String[] labels=new String[2];
        labels[0]=IMAGEMODE_JPG;
        labels[1]=IMAGEMODE_PDF;
        String[] tooltips=new String[2];
        tooltips[0]="Set image format sent to the server to JPG";
        tooltips[1]="Set image format sent to the server to PDF"; 
        // An empty prefix makes the action command the bare label, which actionPerformed matches
        // as "JPG" or "PDF".
        Helper.addRadioButtons(m_modePanel,this,labels,"",tooltips,m_imageMode,null);
        m_valuesPanel.add(m_modePanel);
        
        // scanner settings panel
        m_scannerSettingsPanel=new JPanel();
        m_scannerSettingsPanel.setLayout(new GridLayout(0,1,5,0));
        m_scannerSettingsPanel.setBorder(BorderFactory.createTitledBorder("Scanner Settings Page"));      
        labels=new String[2];
        labels[0]="Show";
        labels[1]="Hide";
        
        tooltips=new String[2];
        tooltips[0]="Show scanner's settings page";
        tooltips[1]="Don't show scanner's settings page"; 
        Helper.addRadioButtons(m_scannerSettingsPanel,this,labels,SETTINGS,tooltips,m_interfaceVisible?"Show":"Hide",null);
        m_valuesPanel.add(m_scannerSettingsPanel);
        
        // text panel bottom
        c.weighty=.05;
        c.gridy=4;
        m_bottomPanel=new JPanel();
        m_bottomPanel.setLayout(new GridLayout(1,0,10,0));
        m_gridbagLayout.setConstraints(m_bottomPanel,c);
        m_bigMainPanel.add(m_bottomPanel);
        
        m_buttonsDonePanel=new ButtonsPanel(this,this,false,"done");
        m_bottomPanel.add(m_buttonsDonePanel);
        
        m_buttonsCancelPanel=new ButtonsPanel(this,this,false,"cancel");
        m_bottomPanel.add(m_buttonsCancelPanel);
        
        m_progressPanel=new ProgressPanel("Downloading dll",0,100);
        m_progressPanel.setBorder(BorderFactory.createTitledBorder("Status"));        
        m_bottomPanel.add(m_progressPanel);
        
        // calculate the size of the applet and these panels
        // we have to calc image size!
        createImagePanel();
        // first calculate the image panel required size!
        calcBigMainPanel();
      }
    } catch (Throwable e) {
      m_debugFrame.append("Exception in initializing:"+Helper.throwable2String(e));
    }
    m_GUIInited=true;    
        
    // fill parameters object for later uploads
    String paramsList[]={"mytype","id","name","savename","cAdmin","cStudyIUID",
      "cSeriesID","cSeriesUID","cPDF","PACSorder","isUID","cObjType"};   
    for (int i=0;i<paramsList.length;i++) {
      String name=paramsList[i];
      String value=this.getParameter(name);
      if (value!=null && value.length()>0) {
        // The page parameter "mytype" is uploaded as "type". Missing or empty parameters are not
        // sent.
        if ("mytype".equals(name)) name="type";
        m_uploadParams.setProperty(name,value);
        m_debugFrame.append("upload param:"+name+" value:"+value);
      }
    }
    
    try {
      // for test mode, there is no DLL download
      if ("test".equals(m_scanmode)) {
        // Test mode loads a fixed file from the temp directory. Its "_0" suffix follows the page
        // naming the upload loop relies on.
        m_scannedFileName=new File(m_tempdir,"eRadScanTest_0").getPath(); m_scannedFileExt="jpg";
        startLoadingImages();
      }
      else {
        // delete prior eRad temp files, if any
	    if (m_tempdir!=null) {
	  	  m_debugFrame.append("deleting old dlls from tempdir:"+m_tempdir);
	      // Files left from earlier runs with the DLL prefix are deleted before a new download.
	      Helper.deleteFiles(m_tempdir,DLL_TEMPFILE_PREFIX);
	    }  
      
	    m_debugFrame.append("DLL url:" + m_dllurl);
		m_debugFrame.append("DLL download started");
	          
	    // start downloading the dll
	    m_downloadTask=new DownloadTask(m_dllurl,null,DLL_TEMPFILE_PREFIX);
	    // The rest of the flow (load, scan, upload) continues in propertyChange when each task
	    // finishes.
	    m_downloadTask.addPropertyChangeListener(this);
	    m_downloadTask.execute();
      }
    } catch (Exception ex) {
      m_debugFrame.append("Exception in downloading:"+Helper.throwable2String(ex));
    }
  }
  
  // calc the size of the big main panel
  public void calcBigMainPanel() {
    // The settings column takes whatever width the image panel leaves. Maximum, preferred and
    // current size are all set so the box layout does not widen it.
    int minWidth=m_appletWidth-m_imagePanel.getCompWidth();
    
    m_bigMainPanel.setMaximumSize(new Dimension(minWidth,m_appletHeight));
    m_bigMainPanel.setPreferredSize(new Dimension(minWidth,m_appletHeight));
    m_bigMainPanel.setSize(new Dimension(minWidth,m_appletHeight));
    
    m_bigMainPanel.revalidate();
  }
  
  // zooms an image to get into the panel
  public PlanarImage zoomImageToPanel(PlanarImage img) throws Exception {
    return zoomImageToSize(img,m_imageXSize,m_imageYSize);
  }
  
  // zooms planar image to get into a size
  public static PlanarImage zoomImageToSize(PlanarImage img,int xSize,int ySize) throws Exception {
    
    // Uses the static debug frame, so initGUIAndDownloadDLL must have run first. A zero width or
    // height throws instead of dividing by zero.
    int width=img.getWidth();
    int height=img.getHeight();
    if (width!=0 && height!=0) {
      Interpolation interpolation=Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
      ParameterBlock pb=new ParameterBlock();
      pb.addSource(img);
      // Both axes use the smaller factor, so the whole image fits and keeps its shape. 2480x3508
      // into 500x707 gives 0.20161 and 0.20154, uses 0.20154 and yields about 500x707.
      float scaleX=(float)xSize/(float)width;
      float scaleY=(float)ySize/(float)height;
      m_debugFrame.append("scale x:"+scaleX+" y:"+scaleY);
      if (scaleX<scaleY) {
        pb.add(scaleX);
        pb.add(scaleX);
      }
      else {
        pb.add(scaleY);
        pb.add(scaleY);        
      }      
      pb.add(0.0f);
      pb.add(0.0f);
      pb.add(interpolation);
      
      return(JAI.create("scale",pb)); 
    }
    else {
      throw new Exception("original x or y size is 0!");
    }
  }

  // the function goes like that:
  // -we are taking the actual point of the original image
  // -writing to a stream
  // -saving the stream as a seekable one
  // -constructing the seekable one
  // -and after all, translating the new image to the original point
  
  // this function clones an image by encoding it as JPEG and reading it back
  public PlanarImage cloneImage(RenderedImage img) {

    // Encodes the image to JPEG in memory and decodes it again. The result depends only on those
    // bytes, not on the chain of earlier operations. Each call recompresses, so repeated edits
    // each go through one more JPEG round trip.
    float X0=img.getMinX();
	float Y0=img.getMinY();

    ByteArrayOutputStream baos=new ByteArrayOutputStream();

    ParameterBlock pb=new ParameterBlock();
    pb.addSource(img);
    pb.add(baos);
    pb.add("JPEG");
    pb.add(new JPEGEncodeParam());
    // The bytes are read back only after the encode operation has run, so the buffer already holds
    // the whole JPEG here.
    JAI.create("encode",pb); 

    ByteArrayInputStream bais=new ByteArrayInputStream(baos.toByteArray());
    // The true flag lets the wrapped stream seek backwards, which decoding from a plain input
    // stream needs.
    RenderedOp p=JAI.create("stream",SeekableStream.wrapInputStream(bais,true));
    // A decoded stream starts at 0,0. Translating by the original min x/y puts the copy where the
    // source was.
    pb=new ParameterBlock();
    pb.addSource(p);
    pb.add(X0);
    pb.add(Y0);
    // move back to the original point
    return JAI.create("translate",pb);
 
  }

  // creates the image panel (which holds the image), and adds the panel to the applet
  public void createImagePanel() {
    m_imagePanel=new ImagePanel(this,this,m_appletWidth,m_appletHeight);
    this.getContentPane().add(m_imagePanel);
    validate();
  }

  // start loading images in a background task
  public void startLoadingImages() {
    // Editing stays blocked while loading, and the buttons are enabled again when the load task
    // finishes.
    m_noButtons=true;
    // change image-related buttons to disabled
    m_buttonsPanel.enableImageButtons(false);
    // and the Done button
    m_buttonsDonePanel.enableButton("Done",false);
    
    // set progress to loading images
    m_progressPanel.setLabel("Loading images");
    // start loading images
    m_loadImagesTask=new LoadImagesTask(m_debugFrame,MODE_TEST.equals(m_scanmode),m_scannedFileName,m_scannedFileExt,m_numPages);
    m_loadImagesTask.addPropertyChangeListener(this);
    m_loadImagesTask.execute();
  }

  // starts uploading the actual file with the collected parameters
  private void startUploadTask() {
    try {
      if (IMAGEMODE_PDF.equals(m_imageMode))
        m_uploadParams.setProperty("cPDF","true");
      else
        m_uploadParams.setProperty("cPDF","false");
      if (m_doctypeData!=null)
        m_uploadParams.setProperty("cDocType",m_doctypeData[m_docType].getName());
      
      // a non-image upload goes to UploadURL without the image fields of an earlier one
      m_uploadURL=this.getParameter("UploadURL");
      // Image-only fields from an earlier upload are dropped, so a non-image upload never carries
      // a stale modality or date.
      m_uploadParams.keySet().removeAll(List.of("cIsImage","cModality","cStudyDate","cStudyTime"));
      // if this is an image file
      if (m_isImage && !"test".equals(m_uploadParams.getProperty("cObjType"))) {
        // change upload URL
        m_uploadURL=m_imageUploadURL;
        m_uploadParams.setProperty("cIsImage","true");
        // add image modality
        if (m_modality!=null) m_uploadParams.setProperty("cModality",m_modality);
        // add image study date
        if (m_studyDate!=null) m_uploadParams.setProperty("cStudyDate",m_studyDate);
        // add image study time
        if (m_studyTime!=null) m_uploadParams.setProperty("cStudyTime",m_studyTime);
      }
      
      m_debugFrame.append("starting upload task file:"+m_scannedFileName+"."+m_scannedFileExt);
      m_uploadProblem=false;
      // The uploaded file path is "<name>.<ext>", and it is sent in the form field "userfile"
      // together with all collected parameters.
      m_uploadTask=new UploadTask(m_uploadURL,m_scannedFileName+"."+m_scannedFileExt,m_debugFrame,"userfile",m_uploadParams);
      m_uploadTask.addPropertyChangeListener(this);
      m_uploadTask.execute();
    } catch (Exception ex) {
      m_debugFrame.append("Exception in uploading:"+Helper.throwable2String(ex));
    }
  }
  
  // ending of scanning: the 'global release' of the scanner
  private void endOfScanning() {
    if (!MODE_TEST.equals(m_scanmode)) ScannerInterface.globalRelease();
    m_debugFrame.append("global release ok");
  }
  
  // cancel of scanning
  private void cancelScanning() throws java.net.MalformedURLException {
    endOfScanning();
    // if this is a PACS order then the close URL gets an extra parameter
    if (m_isPACSOrder) {
    	// the image PACS order status is handled by the close URL
    	if (m_isImage) m_closeURL=m_closeURL+"&cIsImage=yes";
    }
    // For a PACS order with an Image doctype, the close URL gets "&cIsImage=yes", which assumes it
    // already has a query string.
    m_debugFrame.append("redirecting to close (abnormal):"+m_closeURL);
    this.getAppletContext().showDocument(new URL(m_closeURL));
  }  
  
  // start the scanning itself
  private void startScanning() {
    // set progress to scanning
    m_progressPanel.setLabel("Scanning");
    
    // start scanning itself
    try {
      m_scanTask=new ScanTask(m_interfaceVisible,m_debugFrame);
      m_scanTask.addPropertyChangeListener(this);
      m_scanTask.execute();
    } catch (Exception ex) {
      m_debugFrame.append("Exception in scanning:"+Helper.throwable2String(ex));
    }    
  }
  
  // shows a problem in red, optionally followed by a wait task
  public void showProblem(String labelText,int wait) {
    // red color
    m_progressPanel.setLabel(labelText,Color.RED);
    // wait for some time
    if (wait>0) {
      // The WaitTask reports back through propertyChange. A wait of 0 or less only shows the
      // message.
      WaitTask waitTask=new WaitTask(wait);
      waitTask.addPropertyChangeListener(this);
      waitTask.execute();
    }
  }    
  
  // changes the image in the image panel and in the thumbnail panel
  public void changeActualImage(PlanarImage img) throws Exception {
    changeActualImage(img,true);
  }
  
  // changes the image in the image panel and in the thumbnail panel
  public void changeActualImage(PlanarImage img,boolean copy) throws Exception {
    
    // clone the image if requested
    if (copy)
      m_images[m_actImageNum]=cloneImage(img);
    else
      m_images[m_actImageNum]=img;
    // The array keeps the full-size image. The panel gets a copy scaled to the current image box.
    m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
    m_thumbnailsPanel.changeImage(m_images[m_actImageNum],m_actImageNum,true);
  }  
  
  // changes the image in the image panel: this is for selection only
  public void changeActualImageSelection(int selectedNum) throws Exception {
    m_actImageNum=selectedNum;
    m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
  }  

  // unselect the uncroppable image
  public void endUncrop() {
    if (m_uncroppedImage!=null) {
      m_uncroppedImage=null;
      m_uncroppedIndex=-1;
      // change enabled state of the uncrop button
      m_buttonsPanel.enableButton("Uncrop",false);
    }
  }
  
  // ends the pan mode
  public void endPan() {
    m_panMode=false;
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
  }
  
  // moves an image from one position to another
  public void changeOrder(int fromIndex,int toIndex) throws Exception {
    PlanarImage oldImg=m_images[fromIndex];
    PlanarImage oldOrigImg=m_origImages[fromIndex];
     
    int delta=(toIndex>fromIndex)?+1:-1;
    // the uncroppable image index follows the moved images
    if (m_uncroppedIndex==fromIndex) {
    	// The uncrop index follows its image. In the example above, an uncrop index of 2 (C)
    	// becomes 1.
    	m_uncroppedIndex=toIndex;
    }
    else if (delta>0 && m_uncroppedIndex>fromIndex && m_uncroppedIndex<=toIndex) {
    	m_uncroppedIndex--;
    }
    else if (delta<0 && m_uncroppedIndex<fromIndex && m_uncroppedIndex>=toIndex) {
    	m_uncroppedIndex++;      
    }

    int i=fromIndex;
    while (i!=toIndex) {
      m_images[i]=m_images[i+delta];
      m_origImages[i]=m_origImages[i+delta];
      m_thumbnailsPanel.changeImage(m_images[i],i,false);
      i+=delta;
    }
      
    m_images[toIndex]=oldImg;
    m_origImages[toIndex]=oldOrigImg;
    m_thumbnailsPanel.changeImage(m_images[toIndex],toIndex,true);
    
    // The moved image stays the selected one, so the big panel needs no redraw during a drag.
    m_actImageNum=toIndex;
  }
  
  // sets the cursor from an image
  public void setImageCursor(String imgName,int halfX,int halfY) throws IOException {
    Toolkit toolkit=Toolkit.getDefaultToolkit();
    BufferedImage cursorImg=null;
      // A missing resource or an unreadable image keeps the current cursor. halfX/halfY set the
      // hotspot.
      URL url=this.getClass().getResource("/ep/images/"+imgName);
      // may be null
      if (url==null) {
        m_debugFrame.append("Created image URL for cursor is NULL!!! - name:"+imgName);
        return;
      }
      cursorImg=ImageIO.read(url);
      // may be null
      if (cursorImg==null) {
        m_debugFrame.append("Created image cursor is NULL!!! - name:"+imgName);
        return;
      }
    Cursor cursor=toolkit.createCustomCursor(
      cursorImg,
      new Point(halfX,halfY),
      imgName);
    this.setCursor(cursor);
  }
  
  public boolean leftAndRightMouseIsOn(MouseEvent e) {
    // True only while both left and right are held. Other modifier keys are ignored.
    return (e.getModifiersEx()&(MouseEvent.BUTTON1_DOWN_MASK|MouseEvent.BUTTON3_DOWN_MASK))
      ==(MouseEvent.BUTTON1_DOWN_MASK|MouseEvent.BUTTON3_DOWN_MASK);
  }
  
  // check whether a file exists, reading the response of the server
  private boolean checkIfExists(String savename) {
    try {
      String reqStr=m_checkExistURL+"&savename="+URLEncoder.encode(savename,"UTF-8");
      String res=Helper.readFromURL(new URL(reqStr));
      m_debugFrame.append("exist resp:["+res+"]");
      // Only a response starting with YES counts as existing. A null response or a bad URL counts
      // as free.
      return((res!=null)&&(res.trim().startsWith("YES")));
    } catch (MalformedURLException ex) {
      m_debugFrame.append("ERROR: incorrect check exist URL:"+m_checkExistURL);
      return(false);
    } catch (UnsupportedEncodingException ex) {
      m_debugFrame.append("ERROR: cannot encode savename:"+savename);
      return(false);
    }
  }
  
  private void startSaving() {

    // if name is needed (for save as)
    if (m_isNameNeeded && !m_isImage) {
      m_debugFrame.append("Name is needed!");
      // a dialog to get the filename
      FilenameDialog dlg=new FilenameDialog(false,null);

      dlg.setLocationRelativeTo(this);
      dlg.pack();
      dlg.setVisible(true);
    
      if (!dlg.m_success) {
        m_debugFrame.append("No filename, no saving!");
        m_progressPanel.setLabel("No filename, no saving!");
        return;
      }
      else {
        String origFilename=dlg.getFilename();
        boolean exists=true;
        String filename=origFilename;
        // The extension is appended to the name typed by the user on each pass. A name is reused
        // only after the server says it is free or the user chooses overwrite.
        while (exists) {
          if (IMAGEMODE_PDF.equals(m_imageMode)) filename+=".pdf";
          else if (IMAGEMODE_JPG.equals(m_imageMode)) filename+=".jpg";
          m_debugFrame.append("savename:"+filename);
          // Set before the check, so the upload sends exactly the name that was checked.
          m_uploadParams.setProperty("savename",filename);
          
          exists=checkIfExists(filename);
          m_debugFrame.append("exists result:"+(exists?"YES":"NO"));
          // if exists then request to overwrite
          if (exists) {
            dlg=new FilenameDialog(true,origFilename);
            dlg.setLocationRelativeTo(this);
            dlg.pack();
            // move focus to the save as panel
            dlg.m_saveAsPanel.requestFocusInWindow();
            dlg.m_filenameField.requestFocusInWindow();

            dlg.setVisible(true);
        
            if (!dlg.m_success) {
              // Closing the overwrite dialog leaves exists true, which stops the save below.
              break;
            }
            else {          
              // overwrite is chosen: no more check needs to be done
              if (dlg.m_overwrite) {
                exists=false;
                break;
              }
              origFilename=dlg.getFilename();
              // A new name goes around the loop again and is checked like the first one.
              filename=origFilename;
            }
          }
        }
        
        if (exists) {
          m_debugFrame.append("No saving");
          m_progressPanel.setLabel("No saving");
          return;
        }
      }
    }
    
    // set up the number of pages
    m_numPages=m_images.length;
    
    // set image buttons to disabled
    m_buttonsPanel.enableImageButtons(false);
    m_buttonsPanel.enableButton("Scan More Images",false);
    // and the Done button
    m_buttonsDonePanel.enableButton("Done",false);
    
    // set progress to 'compressing'
    m_progressPanel.setLabel("Compressing");
    
    // start saving images
    m_saveImagesTask=new SaveImagesTask(m_debugFrame,m_scannedFileName,m_scannedFileExt,m_images);
    m_saveImagesTask.addPropertyChangeListener(this);
    m_saveImagesTask.execute();  
  }
  
  // calculates the image size in pixels
  public void calcImageSize() {
    // The panel's border insets are excluded, so an image never covers them.
    m_imageYSize=m_imagePanel.getHeight()-m_imagePanel.getInsets().top-m_imagePanel.getInsets().bottom;
    // The width is the height divided by 1.4142135: a height of 1000 gives 707. The resulting box
    // is what zoomImageToSize fits images into.
    m_imageXSize=(int)(m_imageYSize/m_aspectRatio);
    m_debugFrame.append("calculated image X:"+m_imageXSize+" y:"+m_imageYSize);
  } 
  
  // find study date value from the default behavior
  public String getStudyDateValue(String behavior,String scheduledDate) {
    // "Current Date" gives today and the scheduled-procedure behavior gives the scheduled value
    // (possibly empty). Any other behavior, including null, gives an empty string.
    if ("Current Date".equals(behavior)) {
      GregorianCalendar now=new GregorianCalendar();
      return(Helper.calcDayStr(now));
    }
    else if ("Scheduled Procedure Date/Study Date".equals(behavior)) {
      return(scheduledDate);
    }
    else {
      return("");
    }
  }

  // find study time value from the default behavior
  public String getStudyTimeValue(String behavior,String scheduledTime) {
    // The same behaviors as for the date, but they yield a time.
    if ("Current Date".equals(behavior)) {
      GregorianCalendar now=new GregorianCalendar();
      return(Helper.calcTimeStr(now));
    }
    else if ("Scheduled Procedure Date/Study Date".equals(behavior)) {
      return(scheduledTime);
    }
    return("");
  }
  
  /**
   * Opens the property dialog for the selected doctype. On OK only the editable fields are taken
   * over, and the study date editable flag governs both date and time.
   */
  public void editProperties() {
    PropertyDialog propDialog=new PropertyDialog(m_doctypeData[m_docType],m_scheduledDate,m_scheduledTime);
    propDialog.setLocationRelativeTo(this);
    propDialog.pack();
    propDialog.setVisible(true);

    if (propDialog.isOK()) {
      // read each property if and only if this property is editable for the actual doctype
      if ("yes".equals(m_doctypeData[m_docType].getModalityEditable())) {
        m_modality=propDialog.getModality();
        m_debugFrame.append("Modality read:"+m_modality);
      }
      if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable())) {
        m_studyDate=propDialog.getStudyDate();
        m_debugFrame.append("Study date read:"+m_studyDate);
        m_studyTime=propDialog.getStudyTime();
        m_debugFrame.append("Study time read:"+m_studyTime);
      }
    }
    
  }
  
  // automatic entry function for progression related events
  public void propertyChange(PropertyChangeEvent evt) {
     
    m_debugFrame.append("Property Changed: "+evt.getPropertyName());
    // SwingWorker fires "progress" with values 0 to 100, which go straight to the progress bar.
    if ("progress" == evt.getPropertyName()) {
        // still loading!!!
      int progress = (Integer) evt.getNewValue();
      m_debugFrame.append("    Progress: "+progress);
      m_progressPanel.setProgress(progress);
    } 
    else if ("state" == evt.getPropertyName()) {
      SwingWorker.StateValue stateValue=(SwingWorker.StateValue)evt.getNewValue();
      // Each task is handled once, when it reaches DONE. Earlier state changes are ignored.
      if (stateValue!=SwingWorker.StateValue.DONE) return;
      Object source=evt.getSource();
                   
      try {          
        if (source instanceof DownloadTask) {
            m_debugFrame.append("download task finished");
            // get the temporary file
            m_tempFile=m_downloadTask.get();
            m_debugFrame.append("temp file name:"+m_tempFile.getAbsolutePath());
            // load the DLL file
            System.load(m_tempFile.getAbsolutePath());
            
            m_debugFrame.append("dll loaded");
  
            // DLL should now be loaded, let's communicate
            // call DLL function globalInit
            ScannerInterface.globalInit();
            m_debugFrame.append("global init ok");
            // call DLL function isDriverValid
            long driverres=ScannerInterface.isDriverValid();
            // no scanner found or scanner driver doesn't work
            if (driverres==0) {
              // In fast mode, showProblem with a wait starts a WaitTask, and its completion
              // cancels the session and goes to the close URL.
              m_debugFrame.append("driver not valid!!!");
              showProblem("No scanner available or scanner driver is not working!",4000);
            }
            else {
              // set scan defaults
              if (MODE_DEFAULTS.equals(m_scanmode)) {
                m_progressPanel.setLabel("Set scan defaults");
                try {
                  m_scanDefaultsTask=new ScanDefaultsTask(m_debugFrame);
                  m_scanDefaultsTask.addPropertyChangeListener(this);
                  m_scanDefaultsTask.execute();
                } catch (Exception ex) {
                  m_debugFrame.append("Exception in scan defaults:"+Helper.throwable2String(ex));
                }
              }
              else if (MODE_SOURCE.equals(m_scanmode)) {
                m_progressPanel.setLabel("Set scan source");
                try {
                  m_scanSourceTask=new ScanSourceTask(m_debugFrame);
                  m_scanSourceTask.addPropertyChangeListener(this);
                  m_scanSourceTask.execute();
                } catch (Exception ex) {
                  m_debugFrame.append("Exception in scan source:"+Helper.throwable2String(ex));
                }
              }
              // if everything's ok, start scanning
              else {
                startScanning();
              }
            }          
        }
        // automatic entry function for the result of the scanned image(s)
        else if (source instanceof ScanTask) {
          m_debugFrame.append("scan task finished");
          ScanResult sres=m_scanTask.get();
          m_scannedFileName=sres.getFilename();
          m_scannedFileExt=sres.getFileext();
          m_numPages=sres.getNum();
          m_debugFrame.append("Filename saved:"+sres.getFilename()+"."+sres.getFileext());
          m_debugFrame.append("Number of pages (2):"+sres.getNum());
          
          // in normal mode the scanned images are loaded for editing
          if (MODE_NORMAL.equals(m_scanmode)) {
            // In normal mode the scanned files are loaded for editing before any upload. Other
            // modes upload them straight away.
            startLoadingImages();
          }
          else {
            if (m_numPages==0) {
              showProblem("No image could be scanned!",4000);
              // The button panels exist only in the editing layout, hence the null checks in paths
              // fast mode also reaches.
              if (m_buttonsPanel!=null) m_buttonsPanel.enableButton("Scan More Images",true);
              if (m_buttonsDonePanel!=null) m_buttonsDonePanel.enableButton("Done",true);
            }
            else {
              m_uploadParams.setProperty("numpages",""+sres.getNum());
              m_progressPanel.setLabel("Uploading");
              startUploadTask();
            }        
          }
        }
        // upload task finished: 'normal' processing
        else if (source instanceof UploadTask) {
            m_debugFrame.append("upload task finished");
            // A null result from the upload task marks a problem, but the remaining pages are
            // still uploaded. The problem is reported once, after the last page.
            if (m_uploadTask.get()==null) m_uploadProblem=true;
            m_actPageNum++;            
            if (m_numPages>m_actPageNum) {
              // Page files share a base name ending in "_<page>". Only the number after the last
              // underscore is replaced: "scan_0" becomes "scan_1" for the second page. Without an
              // underscore the remaining pages are not uploaded.
              int pos=m_scannedFileName.lastIndexOf("_");
              if (pos!=-1) {
                // there is a "_": replace the page number after it
                String newFileName=m_scannedFileName.substring(0,pos+1);			
                newFileName+=m_actPageNum;
                m_scannedFileName=newFileName;
                m_progressPanel.setLabel("Uploading page "+(m_actPageNum+1));
                startUploadTask();
              }
              else m_debugFrame.append("PROBLEM: no _ found in scanned file name:"+m_scannedFileName);
            }
            else {
              // The counter and the file suffix both go back to page 0, so a later save of a new
              // batch starts numbering from the first page again.
              m_actPageNum=0;
              // the next upload starts again at page 0
              m_scannedFileName=m_scannedFileName.substring(0,m_scannedFileName.lastIndexOf("_")+1)+0;

              if (m_uploadProblem) {
              	showProblem("One or more files may not have been saved!",0);
                
                // restore image upload-related buttons
                if (m_buttonsPanel!=null) m_buttonsPanel.enableImageButtons(true);
                
                // set scan more images button to enabled
                if (m_buttonsPanel!=null) m_buttonsPanel.enableButton("Scan More Images",true);
                // and the Done button
                if (m_buttonsDonePanel!=null) m_buttonsDonePanel.enableButton("Done",true);
              }
              else {              
                // Save keeps the session open and clears the edited images for the next batch.
                // Done releases the scanner and leaves the page.
                if (m_savePressed) {
                  remove(m_imagePanel);
                  createImagePanel();
                  repaint();
                  m_actImageNum=-1;
                  m_images=null;
                  m_origImages=null;
                  // reset uncropping
                  endUncrop();
                  m_thumbnailsPanel.deleteAllImages();
                  
                  // set scan more images button to enabled
                  m_buttonsPanel.enableButton("Scan More Images",true);
                  // and the Done button
                  m_buttonsDonePanel.enableButton("Done",true);
                }
                else {
                  endOfScanning();
                  if (m_redirAtEnd) {
                    if (m_redirURL!=null && m_redirURL.length()>0) {
                      // The flag is added with '?' or '&', depending on whether the redirect URL
                      // already has a query string.
                      if (IMAGEMODE_PDF.equals(m_imageMode)) {
                        // the URL may already have parameters
                        if (m_redirURL.indexOf('?')!=-1)
                          m_redirURL+="&";
                        else
                          m_redirURL+="?";
                        m_redirURL+="cPDF=true";
                      }
                      m_debugFrame.append("redirecting to:"+m_redirURL);
                      this.getAppletContext().showDocument(new URL(m_redirURL));
                    }
                    else if (m_closeURL!=null && m_closeURL.length()>0) {
                      // if this is a PACS order then the close URL gets an extra parameter
                      if (m_isPACSOrder) {
                        // the image PACS order status is handled by the close URL
                        if (m_isImage) m_closeURL=m_closeURL+"&cIsImage=yes";
                      }
                      m_debugFrame.append("redirecting to close:"+m_closeURL);
                      this.getAppletContext().showDocument(new URL(m_closeURL));
                    }
                  }
                }
              }
            }          
        }
        else if (source instanceof WaitTask) {
          // Only fast mode ends the session after a shown problem. Edit mode stays open so the
          // user can retry.
          if (MODE_FAST.equals(m_scanmode)) {
            cancelScanning();
          }
        }
        // redirect at the end of setting defaults - if needed
        else if (source instanceof ScanDefaultsTask || source instanceof ScanSourceTask) {
          m_debugFrame.append("scan defaults/source task ok");
          if (m_redirAtEnd && m_closeURL!=null && m_closeURL.length()>0) {
            m_debugFrame.append("redirecting to close:"+m_closeURL);
            this.getAppletContext().showDocument(new URL(m_closeURL));
          }
        }
        // load images task ended?
        else if (source instanceof LoadImagesTask) {
          m_debugFrame.append("load images task finished");
          m_progressPanel.setLabel("Ready");
          // set progress back to 0 (important in test mode, for example)
          m_progressPanel.setProgress(0);
          
          // Mouse, crop and uncrop actions stay blocked until the first load finishes.
          m_noButtons=false;
          
          // restore image upload-related buttons (important in test mode, for example)
          m_buttonsPanel.enableImageButtons(true);
          
          // set scan more images button to enabled
          m_buttonsPanel.enableButton("Scan More Images",true);
          // and the Done button
          m_buttonsDonePanel.enableButton("Done",true);
          
          PlanarImage[] newImages=m_loadImagesTask.get();
          
          if (newImages==null || newImages.length==0) {
            m_debugFrame.append("new images is null or empty!!!");
          }
          // we proceed
          else {
            // The first load makes m_origImages a parallel array of the same images. Edits replace
            // slots in m_images only, so m_origImages keeps the unedited version for Reset.
            if (m_images==null) {
              m_images=newImages;
              m_origImages=new PlanarImage[newImages.length];
              for (int i=0;i<newImages.length;i++) {
                m_origImages[i]=newImages[i];
              }
              
              m_actImageNum=0;
              m_thumbnailsPanel.initImages(m_images,0,0);
              // calculate new image size and then send to image panel
              calcImageSize();
              m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));            
            }
            // new images are added to the old ones
            else {
              // Both arrays grow together so that index i still pairs an image with its original.
              PlanarImage[] imgs=new PlanarImage[m_images.length+newImages.length];
              PlanarImage[] origs=new PlanarImage[m_images.length+newImages.length];
              // first the old images - copy from the already existing array
              for (int i=0;i<m_images.length;i++) {
                imgs[i]=m_images[i];
                origs[i]=m_origImages[i];
              }
              // add the new images to the end
              for (int i=0;i<newImages.length;i++) {
                imgs[m_images.length+i]=newImages[i];
                origs[m_images.length+i]=newImages[i];
              }
              // Appended images take thumbnail slots starting after the existing ones. The
              // selected image does not change.
              m_thumbnailsPanel.initImages(newImages,m_images.length,0);
              m_images=imgs;
              m_origImages=origs;
            }
          }
        }
        // save images task finished?
        else if (source instanceof SaveImagesTask) {
          m_debugFrame.append("save images task finished");

          // if no image has actually been saved
          if (m_saveImagesTask.get().intValue()==0) {
            // Saving nothing re-enables the buttons startSaving disabled, so the user can carry
            // on.
            m_debugFrame.append("no images saved");
            showProblem("No images found, no uploading",4000);
            // the buttons that startSaving disabled
            m_buttonsPanel.enableImageButtons(true);
            m_buttonsPanel.enableButton("Scan More Images",true);
            m_buttonsDonePanel.enableButton("Done",true);
          }
          // upload now!!!!
          else {
            // The page count was set from the image array when saving started.
            m_uploadParams.setProperty("numpages",""+m_numPages);
            m_progressPanel.setLabel("Uploading");
            startUploadTask();
          }
        }
      } catch (Exception | UnsatisfiedLinkError ex) {
        m_debugFrame.append("EXCEPTION: "+ex.toString());
        showProblem("ERROR: "+ex,0);
      }
    }

  }
  
  // function for all button and combo button clicks
  public void actionPerformed(ActionEvent e) {
    try {
      if ("command_flipx".equals(e.getActionCommand())) {
        m_debugFrame.append("flip x command");
        if (m_images!=null) {
          ParameterBlock pb=new ParameterBlock();
          pb.addSource(m_images[m_actImageNum]);
          pb.add(TransposeDescriptor.FLIP_HORIZONTAL);
          
          changeActualImage(JAI.create("transpose",pb));
        }       
      }
      else if ("command_flipy".equals(e.getActionCommand())) {
        m_debugFrame.append("flip y command");
        if (m_images!=null) {
          ParameterBlock pb=new ParameterBlock();
          pb.addSource(m_images[m_actImageNum]);
          pb.add(TransposeDescriptor.FLIP_VERTICAL);
          
          changeActualImage(JAI.create("transpose",pb));
        }
        
      }
      else if ("command_rotate90".equals(e.getActionCommand())) {
        m_debugFrame.append("rotate 90 command");
        if (m_images!=null) {
          ParameterBlock pb=new ParameterBlock();
          pb.addSource(m_images[m_actImageNum]);
          pb.add(TransposeDescriptor.ROTATE_90);
          
          changeActualImage(JAI.create("transpose",pb));
        }
        
      }
      else if ("command_rotate270".equals(e.getActionCommand())) {
        m_debugFrame.append("rotate 270 command");
        if (m_images!=null) {
          ParameterBlock pb=new ParameterBlock();
          pb.addSource(m_images[m_actImageNum]);
          pb.add(TransposeDescriptor.ROTATE_270);
          
          changeActualImage(JAI.create("transpose",pb));
        }
      }
      else if ("command_invert".equals(e.getActionCommand())) {
        m_debugFrame.append("invert command");
        if (m_images!=null) {
          ParameterBlock pb=new ParameterBlock();
          pb.addSource(m_images[m_actImageNum]);
          
          changeActualImage(JAI.create("invert",pb));
        }
      }
      else if ("command_delete".equals(e.getActionCommand())) {
        m_debugFrame.append("delete command");
        if (m_images != null) {
          int length = m_images.length;
          // delete the only image - 1 image is there
          if (length == 1) {
            // Deleting the only image rebuilds an empty image panel and returns to the "no image"
            // state (index -1, null arrays).
            remove(m_imagePanel);
            createImagePanel();
            repaint();
            // important!!! no actual image in the panel
            m_actImageNum = -1;
            m_images = null;
            m_origImages = null;
            endUncrop();
          }
          else {
            // if the uncroppable image is deleted or before the selected
            if (m_actImageNum == m_uncroppedIndex) {
              // Deleting the uncroppable image drops the uncrop. Deleting an earlier image shifts
              // its index down by one.
              endUncrop();
            }
            else if (m_uncroppedIndex > m_actImageNum) {
              m_uncroppedIndex--;
            }
            PlanarImage[] images = new PlanarImage[length - 1];
            PlanarImage[] origImages = new PlanarImage[length - 1];
            // If the last image is deleted, the previous one becomes selected. Deleting index 2 of
            // 3 selects index 1, otherwise the same index now shows the next image.
            int selected = m_actImageNum;
            if (selected == length - 1) {
              selected--;
            }
            for (int i = 0; i < length - 1; i++) {
              // up to the selection: no change
              if (i < m_actImageNum) {
                images[i] = m_images[i];
                origImages[i] = m_origImages[i];
                // if the previous closest image is selected
                if (i == selected) {
                  // Only reached when the deleted image was the last one, so its left neighbour
                  // gets the selection mark.
                  m_thumbnailsPanel.setSelection(i, true);
                }
              }
              else {
                images[i] = m_images[i + 1];
                origImages[i] = m_origImages[i + 1];
                m_thumbnailsPanel.changeImage(images[i], i, (i == selected));
              }
            }

            m_images = images;
            m_origImages = origImages;
            // we need to select another image
            changeActualImageSelection(selected);
          }
          // Contents were shifted left, so the surplus thumbnail is always the last one.
          m_thumbnailsPanel.deleteImage(length - 1);
        }
      }
      else if ("command_scan".equals(e.getActionCommand())) {
        m_debugFrame.append("scan command");
        // disable the button
        m_buttonsPanel.enableButton("Scan More Images",false);
        m_buttonsDonePanel.enableButton("Done",false);
        // Test mode reloads the test file instead of scanning.
        if (MODE_TEST.equals(m_scanmode)) {
          startLoadingImages();
        }
        else
          startScanning();
      }
      else if ("command_cancel".equals(e.getActionCommand())) {
        m_debugFrame.append("cancel command");
        
        cancelScanning();
      }
      else if ("command_uncrop".equals(e.getActionCommand())) {
        m_debugFrame.append("uncrop command");
        
        // there must not be any operation on the buttons: uncrop is not allowed
        if (m_noButtons) {
          m_debugFrame.append("this button is not allowed during loading");
        }
        else {
          // The index may be past the end after deletions, so it is checked against the current
          // length.
          if (m_uncroppedImage!=null && m_uncroppedIndex!=-1 && m_uncroppedIndex<m_images.length) {
            // the uncroppable image is selected => this changes the displayed image
            if (m_uncroppedIndex==m_actImageNum)
              changeActualImage(m_uncroppedImage);
            else {
              // Restoring a non-selected image only refreshes its thumbnail, which stays
              // unselected.
              m_images[m_uncroppedIndex]=m_uncroppedImage;
              m_thumbnailsPanel.changeImage(m_images[m_uncroppedIndex],m_uncroppedIndex,false);
            }
            endUncrop();
          }
        }
       }
      else if ("command_done".equals(e.getActionCommand())) {
        m_debugFrame.append("done command");
        
        m_savePressed=false;
        
        // Done with no images behaves like Cancel.
        if (m_images==null) {
          cancelScanning();
        }
        else {
          try {
            startSaving();
          } catch (Exception ex) {
            m_debugFrame.append("PROBLEM in Save Images:"+Helper.throwable2String(ex));
            showProblem(Helper.throwable2String(ex),5000);
          }
        }
      }
      else if ("command_save".equals(e.getActionCommand())) {
        m_debugFrame.append("save command");

        // here we save
        m_savePressed=true;
        
        if (m_images!=null) {
          try {
            startSaving();
          } catch (Exception ex) {
            m_debugFrame.append("PROBLEM in Save Images:"+Helper.throwable2String(ex));
            showProblem(Helper.throwable2String(ex),5000);
          }
        }
      }
      else if ("command_props".equals(e.getActionCommand())) {
        m_debugFrame.append("edit props command");
        
        editProperties();
      }
      
      else if (IMAGEMODE_JPG.equals(e.getActionCommand())) {
        m_debugFrame.append("JPG selected");
        
        m_imageMode=IMAGEMODE_JPG;
      }
      else if (IMAGEMODE_PDF.equals(e.getActionCommand())) {
        m_debugFrame.append("PDF selected");
        
        m_imageMode=IMAGEMODE_PDF;
      }
      else if ("command_reset".equals(e.getActionCommand())) {
        m_debugFrame.append("reset command");
        
        if (m_images!=null)
          changeActualImage(m_origImages[m_actImageNum]);        
      }
      else if (e.getActionCommand()!=null && e.getActionCommand().startsWith(DOCUMENT_TYPES)) {
        String actionName=e.getActionCommand().substring(DOCUMENT_TYPES.length());
        if (m_doctypeData!=null) {
          // find document type
          for (int i=0;i<m_doctypeData.length;i++) {
            // A name that matches no doctype keeps the previous selection.
            if (actionName.equals(m_doctypeData[i].getName())) {
              m_docType=i;
              break;
            }
          }
        }
        m_debugFrame.append("document type changed to:"+actionName);
        m_debugFrame.append("behavior:"+m_doctypeData[m_docType].getBehavior());
        m_debugFrame.append("mod def:"+m_doctypeData[m_docType].getModalityDefault());
        m_debugFrame.append("mod edit:"+m_doctypeData[m_docType].getModalityEditable());
        m_debugFrame.append("date def:"+m_doctypeData[m_docType].getStudyDateDefault());
        m_debugFrame.append("date edit:"+m_doctypeData[m_docType].getStudyDateEditable());
        
        // The defaults are applied on every switch to an Image doctype, replacing values edited
        // for another doctype. A non-Image doctype leaves them set, but they are not uploaded.
        m_isImage="Image".equals(m_doctypeData[m_docType].getBehavior());
        // if it has Image category
        if (m_isImage) {
          // set enabled the properties button
          m_buttonsPanel.enableButton("Show Properties",true);
          // apply default modality
          m_modality=m_doctypeData[m_docType].getModalityDefault();
          // apply default date and time
          m_studyDate=getStudyDateValue(m_doctypeData[m_docType].getStudyDateDefault(),m_scheduledDate);
          m_studyTime=getStudyTimeValue(m_doctypeData[m_docType].getStudyDateDefault(),m_scheduledTime);
          // start onto the edit
          if (m_doctypeData[m_docType].isAnyEditable()) {
            // The dialog opens right away only when the doctype has at least one editable field.
            editProperties();
          }
        }
        else m_buttonsPanel.enableButton("Show Properties",false);
      }
      else if (e.getActionCommand()!=null && e.getActionCommand().startsWith(SETTINGS)) {
        String actionName=e.getActionCommand().substring(SETTINGS.length());
        m_debugFrame.append("settings changed to:"+actionName);
        
        // Takes effect at the next scan, when ScanTask is created with this flag.
        m_interfaceVisible="Show".equals(actionName);
      }
    } catch (Exception ex) {
      m_debugFrame.append("Exception in action handling:"+Helper.throwable2String(ex));
      showProblem("ERROR: "+ex,0);
    }
  }

  public void mouseClicked(MouseEvent e) {
    
  }
  
  // dragging occurs?
  public void mouseEntered(MouseEvent e) {
    // if dragging and we are over a thumbnails-containing component
    if (m_dragMode) {
      Component comp=e.getComponent();
      if (comp!=null) {
        
        String name=comp.getName();
        m_debugFrame.append("Entering comp name:"+name);
        
        // Thumbnails are named "ThumbnailComponent<index>". A suffix that is not a number is
        // caught and ignored.
        if (name!=null && name.startsWith("ThumbnailComponent")) {
          String sNum=name.substring("ThumbnailComponent".length());
          try {
            int num=Integer.parseInt(sNum);
            m_debugFrame.append("Dragging found:"+num);
			
            if (num!=m_lastDragIndex) {
              m_debugFrame.append("Change from:"+m_lastDragIndex+" to:"+num);

              // Each step moves the dragged image from where it is now to the thumbnail entered.
              // Updating m_lastDragIndex keeps later steps starting from its new position.
              changeOrder(m_lastDragIndex,num);
              // !!! set the new index of course
              m_lastDragIndex=num;			  
            }
          } catch (Exception ex) {
            m_debugFrame.append("EXCEPTION in mouseEntered (dragging):"+Helper.throwable2String(ex));
          }
        }
      }
    }
  }

  public void mouseExited(MouseEvent e) {
    
  }

  // activate the draggable or the crop rectangle
  public void mousePressed(MouseEvent e) {
    
    // there must not be any operation on the buttons during loading!!!
    if (m_noButtons) {
      m_debugFrame.append("button presses not allowed (loading)");
    }
    else {
      String compName=e.getComponent().getName();
      m_debugFrame.append("component name:"+compName);
      // the main image panel
      if (m_images!=null && "ImageComponent".equals(compName) && m_imagePanel.isOnTheImage(e.getX(),e.getY())) {
        if (m_cropMode && e.getButton()==MouseEvent.BUTTON1) {
          m_cropRect=new Rectangle(e.getX(),e.getY(),0,0);
          m_debugFrame.append("croprect started, X0:"+e.getX()+" Y0:"+e.getY());
          m_imagePanel.drawRect(m_cropRect);
        }
        else if (!m_cropMode && leftAndRightMouseIsOn(e)) {
          // This branch is tested before the left-only pan branch. Pressing right while left is
          // already held, after a pan started, switches to zooming, and ending the pan first
          // leaves only one mode active.
          endPan();
          m_debugFrame.append("zooming started, X0:"+e.getX()+" Y0:"+e.getY());
          
          // cursor changes to zoom
          try {
            setImageCursor("zoom.gif",8,8);
          } catch (IOException ex) {
            m_debugFrame.append("EXCEPTION in zoom cursor:"+Helper.throwable2String(ex));
          }            
          
          m_zoomMode=true;  
          // save the clicked coords
          m_zoomClickedY=e.getYOnScreen();
          // they will be needed to determine which point not to zoom
          m_zoomStartX=e.getX()-m_imagePanel.getInsets().left;
          // The start point is relative to the image area inside the panel's insets.
          m_zoomStartY=e.getY()-m_imagePanel.getInsets().top;
          
          // Zoom and pan work on a clone of the displayed image and show their result only in the
          // panel. The stored page is unchanged.
          m_zoomSourceImage=cloneImage(m_imagePanel.getSource());
        }
        else if (!m_cropMode && e.getButton()==MouseEvent.BUTTON1) {
          // use Pan
          m_panMode=true;
          // get the translation params
          m_panX=e.getX();
          // Pan offsets are measured from this press point on every drag.
          m_panY=e.getY();
          
          m_panSourceImage=cloneImage(m_imagePanel.getSource());
          setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
      }
      else if (compName!=null && compName.startsWith("ThumbnailComponent")) {
        if (e.getButton()==MouseEvent.BUTTON1) {
          String sNum=compName.substring("ThumbnailComponent".length());
          try {
            int num=Integer.parseInt(sNum);
            m_debugFrame.append("Component num:"+num+" Dragging started!");
              
            // change selected thumbnail
            m_thumbnailsPanel.changeSelection(m_actImageNum,num);
            // change selected image in big panel
            changeActualImageSelection(num);
            // Dragging starts from the pressed thumbnail's index.
            m_lastDragIndex=num;
            m_dragMode=true;
              
            // cursor changes to move
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
          }
          catch(Exception ex) {
            m_debugFrame.append("Exception in mousePressed:"+Helper.throwable2String(ex));
          }
        }
      }
    }
  }
  
  // deactivate the crop or draggable rectangle
  public void mouseReleased(MouseEvent e) {

    // end dragging
    if (m_dragMode && e.getButton()==MouseEvent.BUTTON1) {
      m_dragMode=false;
      
      // reset cursor
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // end panning 
    else if (m_panMode && e.getButton()==MouseEvent.BUTTON1) {
      // stop panning
      endPan();
    }
    // stop zooming
    else if (m_zoomMode && (e.getButton()==MouseEvent.BUTTON1 || e.getButton()==MouseEvent.BUTTON3)) {
      m_zoomMode=false;
      // reset cursor
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // stop cropping
    else if (m_cropMode && m_cropRect!=null && e.getButton()==MouseEvent.BUTTON1) {      
      
      ParameterBlock pb=new ParameterBlock();
      pb.addSource(m_images[m_actImageNum]);
      
      // this is the relative crop rectangle in screen coordinates
      Rectangle relRect=m_imagePanel.getRelCropRect();
      // A zero-width or zero-height rectangle (a click without a drag) leaves the image and the
      // uncrop state unchanged.
      if (relRect.width==0 || relRect.height==0) {
        m_debugFrame.append("width or height is 0 in crop, we will not crop!");
      }
      else {
        // start uncrop
        // disable previous uncrop
        endUncrop();
        // set the new uncrop image and index
        m_uncroppedImage=m_images[m_actImageNum];
        // Only one level of uncrop is kept: the image before this crop replaces any earlier saved
        // one.
        m_uncroppedIndex=m_actImageNum;
        
        float x=relRect.x;
        float y=relRect.y;
        float w=relRect.width;
        float h=relRect.height;
        
        // ratio between the real image and the displayed image
        float corrX=(float)m_images[m_actImageNum].getWidth()/(float)m_imagePanel.getSource().getWidth();
        
        // correct to the real image
        x=x*corrX;
        // The width ratio also scales y, w and h, because the displayed image was scaled by a
        // single factor for both axes. A 100x50 rectangle on a 500-wide display of a 2480-wide
        // image becomes 496x248.
        y=y*corrX;
        w=w*corrX;
        h=h*corrX;
        
        // correct values - let's make a few checks for consistency
        if (x<0) x=0;
        if (y<0) y=0;
        // The right and bottom edges are clamped to the last pixel, and a size is never smaller
        // than 0.01, so a rectangle dragged past the image still gives a valid crop area.
        float maxx=m_images[m_actImageNum].getWidth()-1;
        float maxy=m_images[m_actImageNum].getHeight()-1;
        // bottom right point is outside
        if (x+w>maxx) {
          w=maxx-x;
          if (w<0.01f) {
            w=0.01f;
            x=maxx-w;
          }
        }
        if (y+h>maxy) {
          h=maxy-y;
          if (h<0.01f) {
            h=0.01f;
            y=maxy-h;
          }
        }
        
        pb.add(x);
        pb.add(y);
        pb.add(w);
        pb.add(h);
        
        m_debugFrame.append("cropping occurs, x:"+x+" y:"+y+" x+w:"+(x+w)+" y+h:"+(y+h));
        m_debugFrame.append("image xmax:"+maxx+" ymax:"+maxy);
    
        // change the image locally
        try {
          PlanarImage img=JAI.create("crop",pb);
          // repositioning
          pb=new ParameterBlock();
          pb.addSource(img);
          // The crop keeps the source coordinates, so its min x/y equal the crop origin.
          // Translating by minus that origin moves the result back to 0,0.
          pb.add((float)-img.getMinX());
          pb.add((float)-img.getMinY());
          img=JAI.create("translate",pb);
          // The cropped part is enlarged back to the full image size, keeping its aspect ratio.
          // Cropping 1240x1754 from 2480x3508 scales by 2 back to 2480x3508, so every page keeps
          // the same pixel size.
          img=zoomImageToSize(img,(int)maxx+1,(int)maxy+1);
          changeActualImage(img,true);
        } catch (Exception ex) {
          m_debugFrame.append("EXCEPTION in cropping:"+Helper.throwable2String(ex));
        }
      }
      
      // finished crop
      m_imagePanel.stopRect();
      // Crop mode ends after every release, even when nothing was cropped, and Uncrop is enabled.
      m_cropMode=false;
      m_buttonsPanel.setToggleState("Crop",false);
      
      // enable the uncrop
      m_buttonsPanel.enableButton("Uncrop",true);

      // reset the rectangle
      m_cropRect=null;
    }  
  }  
  
  // crop button clicked?
  public void itemStateChanged(ItemEvent e) {
    // there must not be any operation on the buttons during loading!!!
    if (m_noButtons) {
      m_debugFrame.append("button presses not allowed (loading)");
    }
    else {
      JComponent comp=(JComponent)e.getItem();
      if (comp!=null) {
        
        m_debugFrame.append("item change, name:"+comp.getName()+" state:"+e.getStateChange());
        if ("Crop".equals(comp.getName())) {
          if (e.getStateChange()==ItemEvent.SELECTED) {
            // the previous image may have been deleted
            if (m_images!=null) {
              m_cropMode=true;
              m_debugFrame.append("crop mode started");
              // cursor changes to 'crop' one
              try {
                setImageCursor("crop.gif",8,10);
              } catch (IOException ex) {
                m_debugFrame.append("Exception in custom cursor creation:"+Helper.throwable2String(ex));
              }
              comp.setToolTipText("Stop crop mode");
            }
            else {
              // With no images the Crop toggle is switched back off at once.
              m_buttonsPanel.setToggleState("Crop",false);
            }
          }
          else if (e.getStateChange()==ItemEvent.DESELECTED) {
            m_cropMode=false;
            m_debugFrame.append("crop mode ended");
            // reset cursor!!!
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            comp.setToolTipText("Start crop mode");
          }
        }
      }
    }
  }

  // pan, crop rectangle drag or zoom
  public void mouseDragged(MouseEvent e) {
    
    if (m_panMode) {
      try {
        // move
        float offsetx=e.getX()-m_panX;
        float offsety=e.getY()-m_panY;
        
        ParameterBlock pb=new ParameterBlock();
        pb.addSource(m_panSourceImage);

        pb.add(offsetx);
        pb.add(offsety);
        // The translation always starts from the image cloned at press time, so moves do not add
        // up.
        RenderedOp res=JAI.create("translate",pb);
        
        m_imagePanel.setImage(res);
      } catch (Exception ex) {
        m_debugFrame.append("EXCEPTION in mouseDragged (pan):"+Helper.throwable2String(ex));
      }
    }
    // drag the crop rectangle
    else if (m_cropMode && m_cropRect!=null) {
      // The size may become negative when dragging left or above the start point, and it is kept
      // that way.
      m_cropRect.setSize(e.getX()-m_cropRect.x,e.getY()-m_cropRect.y);
      m_debugFrame.append("crop rect dragged, size X:"+m_cropRect.width+" Y:"+m_cropRect.height);
      m_imagePanel.drawRect(m_cropRect);
    }
    else if (m_zoomMode) {
      int y=e.getYOnScreen();
      ParameterBlock pb=new ParameterBlock();
      pb.addSource(m_zoomSourceImage);
      // Each pixel of vertical drag adds 0.005 to the factor. Dragging 100 pixels up gives 1.5
      // (zoom in), and 100 pixels down gives 1/1.5, about 0.667 (zoom out). The scale always
      // starts from the image cloned at press time, so it never compounds.
      float ratio=1+ZOOMFACTOR*Math.abs(m_zoomClickedY-y);
      if (m_zoomClickedY<y) {
        ratio=1/ratio;
      }
      // Scaling by ratio and then translating by start*(1-ratio) keeps the start point fixed. For
      // example, x 200 at ratio 1.5 becomes 300, and 300 plus 200*(1-1.5) = 300-100 gives 200
      // again.
      pb.add(ratio);
      pb.add(ratio);
      // keep the clicked point in place while scaling
      pb.add(m_zoomStartX*(1-ratio));
      pb.add(m_zoomStartY*(1-ratio));
      pb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
      
      RenderedOp res=JAI.create("scale",pb);            
      
      m_imagePanel.setImage(res);
    }
    
  }

  public void mouseMoved(MouseEvent e) {
    
  }

  // resize was carried out: this can be seen in the first draw
  public void resize(int width,int height) {
    
    // Before the GUI is built only the applet itself is resized. The same size returns early
    // without calling super.
    if (m_GUIInited) {
      // nothing to handle if the new sizes are the same as the previous ones
      if (this.getSize().width==width && this.getSize().height==height) return;
      
      // The image panel is resized first, because calcImageSize reads its height and
      // calcBigMainPanel reads its width.
      m_debugFrame.append("resizedXY, applet W:"+width+" H:"+height);
      m_appletHeight=height;
      m_appletWidth=width;
      // recalculate image panel with respect to the new applet size
      m_imagePanel.calcSize(m_appletWidth,m_appletHeight);      
      
      // remember the old size
      int oldWidth=m_imageXSize;
      // The page is rescaled only when the image box size actually changed.
      int oldHeight=m_imageYSize;
      calcImageSize();
      // zooming to new image size, if there's anything to zoom
      if (m_images!=null && m_actImageNum>=0 && (m_imageXSize!=oldWidth || m_imageYSize!=oldHeight)) {
        try {
          m_debugFrame.append("!!! --- !!! resize zooming");
          m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
        } catch (Exception ex) {
          m_debugFrame.append("Resize exception:"+Helper.throwable2String(ex));
        }
      }
      // calculate interface elements sizes
      calcBigMainPanel();
    }
    super.resize(width,height);
  }
  
}
