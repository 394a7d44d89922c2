/*
 * Turns a server XML listing into studies, series and images and adds them to a document. It walks
 * study, series, object and frame elements depth-first, keeping one current study, series and
 * image. Each AddOrDiscard method attaches the current item to its parent before the next sibling
 * starts or at the end, and a series or study without children is dropped. Attributes of an image
 * object are kept in fields that parseFrames reads for each of the object's frames. parse clears
 * the document reference at its end, so later calls on the same instance add no studies.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.http.client.URL;
import com.google.gwt.xml.client.DOMException;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

public class ERParserClient {
	ERDocClient m_pCurrentDoc;	
	ERStudy m_pCurrentStudy;
	ERSeries m_pCurrentSeries;
	ERImage m_pCurrentImage;
	String	m_strServerID;
	
	 public ERParserClient(ERDocClient pERDoc, String strServerID) {
		  m_pCurrentDoc 	= pERDoc;
		  m_pCurrentStudy 	= null;
		  m_pCurrentSeries 	= null;
		  m_pCurrentImage 	= null;
		  m_strServerID		= strServerID;
	  }
	
	/**
	 * The current image is committed first so it counts toward NumImages; a series with no images
	 * or no open study is dropped.
	 */
	private void AddOrDiscardCurrentSeries(){
		if (m_pCurrentSeries != null){
			AddOrDiscardCurrentImage();

			if ((m_pCurrentStudy != null) && (m_pCurrentSeries.NumImages() > 0)) {
				m_pCurrentSeries.SetParentStudy(m_pCurrentStudy);
				m_pCurrentStudy.AddSeries(m_pCurrentSeries);		
			} 				
		}
		m_pCurrentSeries = null;
	}
	
	/**
	 * An image with no open series is dropped.
	 */
	private void AddOrDiscardCurrentImage(){
		if (m_pCurrentImage != null) {
			if (m_pCurrentSeries != null){ 
				m_pCurrentImage.SetParentSeries(m_pCurrentSeries);
				m_pCurrentSeries.AddImage(m_pCurrentImage);
			}
		}
		m_pCurrentImage = null;
	}

	/**
	 * A study with no series, or with no document left, is dropped.
	 */
	private void AddOrDiscardCurrentStudy(){
		if (m_pCurrentStudy != null){
			AddOrDiscardCurrentSeries();
			if ((m_pCurrentDoc != null) && (m_pCurrentStudy.NumSeries() > 0)) {
				m_pCurrentDoc.AddStudy(m_pCurrentStudy);
			}
		}
		m_pCurrentStudy = null;
	}
	
	private String strObjUID;
	private String strObjFileName;
	private int iWidth;
	private	int iHeight;
	private float fRescaleIntercept;
	private float fRescaleSlope;
	private float fSpacingX;
	private float fSpacingY;
	private float fWindow;
	private float fLevel;
	private int iFrameRef;
	
	/**
	 * A frame needs integer bitDepth and frameNum or it is skipped. Geometry is used only if
	 * reference parses to 0 or more and position and orientation both parse; otherwise the frame
	 * sits at the origin with X and Y unit axes. The spacing fields are corrected in place, so
	 * corrections carry over to the object's later frames.
	 */
	private void parseFrames(NodeList frames){
		for (int cFrame=0; cFrame<frames.getLength(); cFrame++){
			// Commits the image built from the previous frame before this frame replaces it.
			AddOrDiscardCurrentImage();

			Node frame = frames.item(cFrame);
			int iBits 				= -1;
			int iNum				= -1;
			String sType 			= ((Element)frame).getAttribute("imageType");
			
			try {
				iBits 				= Integer.parseInt(((Element)frame).getAttribute("bitDepth"));
			} catch (NumberFormatException nx) {
			  continue;
			}
			try {							
				iNum 				= Integer.parseInt(((Element)frame).getAttribute("frameNum"));
			} catch (NumberFormatException nx) {
				continue;
			}
			try {
				iFrameRef 			= Integer.parseInt(((Element)frame).getAttribute("reference"));
			} catch (NumberFormatException nx) {
				iFrameRef = -1;
			}
			
			if (iFrameRef >= 0){
				try {
					String strPos = ((Element)frame).getAttribute("position");
					if (strPos == null) throw new Exception();

					// position must hold exactly three floats separated by semicolons, e.g.
					// "12.5;-3;40" gives pos = {12.5, -3, 40}.
					String coords[] = strPos.split(";");

					if ( coords.length != 3){
						throw new Exception();
					}

					for (int i=0; i<3; i++){
						pos[i] = Float.parseFloat(coords[i]);
					}

				}
				catch (Throwable th) { 
					iFrameRef = -1;	
				}

				try {
					String strOrient = ((Element)frame).getAttribute("orientation");

					if (strOrient == null) throw new Exception();

					// orientation must hold six floats: the X axis in the first three and the Y
					// axis in the last three.
					String coords[] = strOrient.split(";");							

					if ( coords.length != 6){
						throw new Exception();
					}

					for (int i=0; i<6; i++){
						orient[i] = Float.parseFloat(coords[i]);
					}							
				}
				catch (Throwable th) {
					iFrameRef = -1;		
				}			
			}	
			Vector3f position, orientX, orientY;
			if (iFrameRef < 0){
				position = new Vector3f(0,0,0);
				orientX	= new Vector3f(1,0,0);
				orientY	= new Vector3f(0,1,0);	
			} else {
				position = new Vector3f(pos[0],pos[1],pos[2]);
				orientX	= new Vector3f(orient[0],orient[1],orient[2]);
				orientY = new Vector3f(orient[3],orient[4],orient[5]);
			}
			// A non-positive X spacing becomes 1, and a non-positive Y spacing copies X.
			if (fSpacingX <= 0) fSpacingX = 1;
			if (fSpacingY <= 0) fSpacingY = fSpacingX;


			if ( (iWidth < 0) || (sType.isEmpty()) ) continue;


			// Colour types triple the depth, so bytes per voxel become: mono 8 gives 1, mono 16
			// gives 2, colour 8 gives 24 bits and so 3. Mono 12 or colour 16 (48) fails the test
			// below, and the frame produces no image.
			if (!sType.equals("mono"))
				iBits *= 3;
			if ( (iBits == 8) || (iBits == 16) || (iBits == 24) ){

				// images must be compatible with OpenGL textures, otherwise hide them
				Matrix4x4f o = new Matrix4x4f();
				// Rows are the X axis, the Y axis and their cross product as the plane normal.
				o.r1(orientX);
				o.r2(orientY);
				o.r3(orientX.crs(orientY));
				m_pCurrentImage = new ERImageGL(iNum,strObjUID,strObjFileName, iWidth, iHeight, fRescaleIntercept, fRescaleSlope, new Vector3f(fSpacingX,fSpacingY,1), iBits / 8, iFrameRef, position, o, fWindow, fLevel);
			}
		}	
	}		
	
	/**
	 * Scratch buffers reused for every frame's parsed position and orientation.
	 */
	private final float[] pos = new float[3];
	private final float[] orient = new float[6];
	
	/**
	 * Only objects of type "image" are read, and width and height must both parse as integers or
	 * the object is skipped. Missing or bad values fall back to slope 1, intercept 0, X spacing 1,
	 * Y spacing equal to X, window 256 and level 128.
	 */
	private void parseObjects(NodeList objects) {
		for (int cObject=0; cObject<objects.getLength(); cObject++){
			// Commits the image from the previous object's last frame.
			AddOrDiscardCurrentImage();

			Node object = objects.item(cObject);

			if (((Element)object).getAttribute("objectType").equals("image")) {
				strObjUID 				= ((Element)object).getAttribute("objectUID");				
				strObjFileName 			= ((Element)object).getAttribute("fileName");
								
				try {
					iWidth 					= Integer.parseInt(((Element)object).getAttribute("imageWidth"));
					iHeight 				= Integer.parseInt(((Element)object).getAttribute("imageHeight"));
				} catch (NumberFormatException nx) {
					iWidth = -1;
					continue;
				}
				
				try {
					fRescaleSlope 			= Float.parseFloat(((Element)object).getAttribute("rescaleSlope"));
				} catch (NumberFormatException nx) {
					fRescaleSlope = 1;
				}
				
				try {
					fRescaleIntercept 		= Float.parseFloat(((Element)object).getAttribute("rescaleIntercept"));
				} catch (NumberFormatException nx) {
					fRescaleIntercept = 0;
				}

				try {
					fSpacingX 				= Float.parseFloat(((Element)object).getAttribute("spacingX"));
				} catch (NumberFormatException nx) {
					fSpacingX = 1;
				}
				
				try {
					fSpacingY 				= Float.parseFloat(((Element)object).getAttribute("spacingY"));
				} catch (NumberFormatException nx) {
					fSpacingY = fSpacingX;
				}
				
				try {
					fWindow 				= Float.parseFloat(((Element)object).getAttribute("windowWidth"));
				} catch (NumberFormatException nx) {
					fWindow	= 256;
				}
				
				try {
					fLevel 					= Float.parseFloat(((Element)object).getAttribute("windowCenter"));
				} catch (NumberFormatException nx) {
					fLevel = 128;
				}
				
				
				
				NodeList frames	= object.getChildNodes();	
				
				parseFrames(frames);
				
			}			
		}
	}
	
	/**
	 * A series whose UID is empty is skipped with its objects; the description is URL-decoded.
	 */
	private void parseSeries(NodeList series) {
		for (int cSeries = 0; cSeries < series.getLength(); cSeries++) {
			AddOrDiscardCurrentSeries();

			Node serie = series.item(cSeries);
			String strSeriesUID = ((Element)serie).getAttribute("serieUID");
			String strSeriesDescription = ((Element)serie).getAttribute("serieDesc");
			String strSeriesModality =((Element)serie).getAttribute("serieModality");

			if (strSeriesUID.length() > 0){
				m_pCurrentSeries = new ERSeries(strSeriesUID, URL.decodeQueryString(strSeriesDescription), strSeriesModality);
				NodeList objects = serie.getChildNodes();
				parseObjects(objects);
			}
		}
	
	}

	/**
	 * removeWhitespace strips whitespace-only text nodes below the study, so the child lists of
	 * series, objects and frames hold the elements that the Element casts expect.
	 */
	private void parseStudies(NodeList studies) {
		for (int cStudy = 0; cStudy < studies.getLength(); cStudy++) {
			AddOrDiscardCurrentStudy();

			Node study = studies.item(cStudy);
			XMLParser.removeWhitespace(study);			
			String strStudyUID = ((Element)study).getAttribute("studyUID");
			String strPatientName = ((Element)study).getAttribute("patientName");
			String strStudyDateTime = ((Element)study).getAttribute("studyDate");
			String strLocal = ((Element)study).getAttribute("isLocal");
			// Only the exact string "true" marks a study as local.
			boolean bLocal = strLocal.equals("true");			
			
			if (strStudyUID.length() > 0){				
				m_pCurrentStudy = new ERStudy(m_pCurrentDoc, strStudyUID, m_strServerID, URL.decodeQueryString(strPatientName), URL.decodeQueryString(strStudyDateTime), bLocal);				
				NodeList series = study.getChildNodes();
				parseSeries(series);				
			}			
		}
	}
	
	/**
	 * Returns true when the XML parses; the final AddOrDiscardCurrentStudy commits the last study.
	 * On a DOMException the result is false, and studies completed before the error stay in the
	 * document.
	 */
	public boolean parse(String xml) {
		boolean ret = false;

		try {			
			Document messageDom = XMLParser.parse(xml);
			NodeList studies = messageDom.getElementsByTagName("study");
			parseStudies(studies);
			AddOrDiscardCurrentStudy();
			ret = true;
			
		} catch (DOMException e) {
		}

		m_pCurrentDoc = null;
		return ret;
	}
}
