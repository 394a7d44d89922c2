/*
 * Draws a WebGL medical-image viewer and animates its transitions. Each frame, UpdateView turns an
 * outside status code into an EDisplayMode and calls AnimateParameters to ease orientation,
 * rotation, mirroring, zoom, pan, window/level, start row and the slice/selector blend toward
 * their targets. It then clears the screen and draws one of four screens: the welcome or loading
 * screen, a single slice with ruler, corner PIP and text, a series thumbnail grid, or a localizer
 * grid. The selection chain m_pDoc→m_pStudy→m_pSeries→m_pImage, the main m_pERViewport, the
 * m_mPostProj scaler/translate and the alpha fields are state that these methods share. Gesture
 * methods change viewport values directly or set targets, and the easing runs only while
 * ui.IsActive() is false.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.ERTimeStamp;
import com.calretro.epvweb.shared.JMathUtils;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.user.client.Timer;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * Extends ERViewGL, which supplies the drawing helpers used here (RenderImage, RenderSprite,
 * RenderText, RenderLine, ClearScreen) and the shared coords/texcoords buffers and m_mPostProj.
 */
public class ERViewMobile 
extends ERViewGL
{
	/**
	 * UpdateView sets the mode from the status code. AnimateParameters switches to DMSlice when
	 * the slice/selector blend reaches 0. ToSeriesSelector and ToPIPSelector switch to the two
	 * selector modes.
	 */
	public static enum EDisplayMode 
	{
        DMEmpty,
        DMStudyLoad,
        DMError,
		DMSeriesSelect,
		DMLocalizerSelect,
		DMSlice
	}

	/**
	 * Field initializers such as m_GlobalTimeStamp run before this body, so Initialize can call
	 * Update on them.
	 */
	public ERViewMobile()
	{
		Initialize();
	}
	
	/**
	 * Must be called before the first UpdateView, because AnimateParameters calls ui.IsActive()
	 * without a null check.
	 */
	public void SetUI(ERViewController _ui)
	{
		ui = _ui;
	}
	
	/**
	 * Puts the view back to its start state. The viewport becomes null, so the next
	 * UpdateDeviceParams builds a new one. A blend of 1 with zero speed means a selector would be
	 * fully shown and still.
	 */
	public void Initialize()
	{
		m_pERViewport = null;
		m_pDoc = null;
		m_nFBWidth = 1;
		m_nFBHeight = 1;
		m_fPPI = fDefaultWebPPI;
		m_fTextSizeScaler = 1.0f;
		m_fOrientationAngle = 0.0f;
		// An angle of 0 gives an identity rotation about z. The inverse is kept next to it because
		// gesture input (rotation, pan, zoom, ruler drags) must be mapped back from the rotated
		// screen.
		m_OrientationTransform = Matrix4x4f.createRotationMatrix(0, 0, m_fOrientationAngle);
		m_InvOrientationTransform = m_OrientationTransform.inverse(true);
		m_fStartRow = 0;
		m_fSliceToSelectorTransition = 1.0f;
		m_fSliceToSelectorSpeed = 0.0f;
		m_DisplayMode = EDisplayMode.DMEmpty;
		m_GlobalTimeStamp.Update();
		m_fTimeSinceLastUpdate = 0;
	}

	public void ContexLost()
	{
        EPVWeb.tm.ContextLost();
	}
	
	/**
	 * Before UpdateDeviceParams has created the viewport, resizes are dropped; once it exists,
	 * UpdateDeviceParams calls this itself.
	 */
	public void ChangeCanvasSize(int w, int h)
	{
		if(m_pERViewport!=null)
			m_pERViewport.ChangeCanvasSize(w, h, -1.0f);
	}
	
	enum EDeviceType
	{
		DT_IPHONE,
		DT_IPHONE_RETINA,
		DT_IPAD,
		DT_DROID,
		DT_WEB,
		DT_UNKNOWN
	}
	
	enum EPIPPosition
	{
		PIP_BOTTOMLEFT,
		PIP_NONE,
		PIP_BOTTOMRIGHT 
	}
	
	/**
	 * fDefaultWebPPI is the density Initialize sets. It stays in use for device types whose PPI
	 * UpdateDeviceParams does not overwrite.
	 */
	static float fDefaultWebPPI = 100;
	static float fDefaultDroidPPI = 150;
	static float pApplePPI[] = {163, 326, 132};
	/**
	 * Each character quad is four x,y vertices, eight floats, matching the numQuads*4 vertex
	 * counts passed to PositionAndScale.
	 */
	static int MAXCHARS = GEOMETRY_BUFFER_SIZE / 8;
	/**
	 * A size in inches, turned into projection units by GetGLCharSizeInches.
	 */
	static float CHARSIZE_SMALL = 0.063f;
	/**
	 * Scales drag deltas in ChangeWindowLevel: a horizontal drag of 0.1 changes the window by 200.
	 */
	static float fWLFactor = 2000.0f;
	/**
	 * The corner used for the localizer thumbnail in slice mode and for the animated target in the
	 * localizer selector.
	 */
	EPIPPosition m_PIPPos = EPIPPosition.PIP_BOTTOMLEFT;
	
	/**
	 * Derives text scale and selector grid size from the screen's physical size, then creates the
	 * main viewport on first use or resizes it.
	 */
	public void UpdateDeviceParams(int nFBWidth, int nFBHeight, EDeviceType eDT, float fPPI)
	{
		m_nFBWidth = nFBWidth;
		m_nFBHeight = nFBHeight; 
		m_DeviceType = eDT;
		// For any other device type, m_fPPI keeps its previous value.
		if(eDT==EDeviceType.DT_DROID || eDT==EDeviceType.DT_WEB)
			m_fPPI = fPPI;

		Vector3f vScreenSize = new Vector3f(nFBWidth, nFBHeight, 0);
		// Screen diagonal in inches; for example, 1000x750 pixels at 100 PPI gives 1250 px, or
		// 12.5 in.
		float fScreenDiagonalSize = vScreenSize.len()/m_fPPI;
		
		float fThumbSize = 0.85f;
		// Small screens keep a scale of 1 and 0.85 in thumbnails. At 12.5 in the text scale
		// becomes 1+0.09*9 = 1.81 and the thumbnail 0.85+0.165*9 = 2.335 in.
		if(fScreenDiagonalSize>3.5f)
		{
			// start with a larger font
			m_fTextSizeScaler = 1.0f + (0.09f)*(fScreenDiagonalSize-3.5f);
			fThumbSize = 0.85f + (0.165f*(fScreenDiagonalSize-3.5f));  
		}

		// Thumbnails that fit across and down: 1000/233.5 gives 4 columns and 750/233.5 gives 3
		// rows. Math.max keeps at least one of each.
		int nWantCols = (int)(nFBWidth/(fThumbSize*m_fPPI));
		int nWantRows = (int)(nFBHeight/(fThumbSize*m_fPPI));
		int nCols = Math.max(1, nWantCols);
		int nRows = Math.max(1, nWantRows);

		// Checks how many square cells of the other axis's cell size would fit: 750/(250-1) = 3
		// rows and 1000/(250-1) = 4 columns. The larger count wins on each axis, so this example
		// gives 3x4.
		int nRowsForCols = nFBHeight/((nFBWidth/nCols)-1);
		int nColsForRows = nFBWidth/((nFBHeight/nRows)-1);
		m_nSelectorRows = Math.max(nRowsForCols, nRows);
		m_nSelectorCols = Math.max(nColsForRows, nCols);
		// The viewport is built once, when the first positive width arrives. It has an identity
		// orientation, the camera at z=-100 and an aspect of height over width.
		if(m_pERViewport==null)
		{
			if(m_nFBWidth>0)
			{
				Matrix4x4f mOrient = new Matrix4x4f();
				mOrient.r1(1, 0, 0);
				mOrient.r2(0, 1, 0);
				mOrient.r3(0, 0, 1);
				Vector3f pos = new Vector3f(0,0,-100);
				m_pERViewport = new ERViewport(0,0,m_nFBWidth, m_nFBHeight, pos, mOrient, false, (float)m_nFBHeight/m_nFBWidth, 512);
			}
		}
		else ChangeCanvasSize(m_nFBWidth, m_nFBHeight);
	}

	/**
	 * RenderDownloadEffectForImage reads slots 3 to 5, DrawWelcomeOverlayText reads slot 1 and
	 * DrawStudyOverlayText reads slot 2.
	 */
	WebGLTexture textures[] = new WebGLTexture[6]; 
	
	ERViewController ui;
	
	EDisplayMode m_DisplayMode;
	int  m_nFBWidth, m_nFBHeight;
	float m_fPPI;
	float m_fTextSizeScaler;
	/**
	 * Index into pfOrientationAngle, 0 to 3. LayoutParamsForOrientation returns null for any other
	 * value.
	 */
	int m_nOrientation;
	
	// this variable is used for smooth orientation transition
	int m_nNewOrientation;
	
	EDeviceType m_DeviceType;
	
	/**
	 * Stays null until UpdateDeviceParams receives a positive width, so most methods check it
	 * first.
	 */
	ERViewport m_pERViewport;

	/**
	 * Set by UpdateDeviceParams and used as divisors by LayoutParamsForOrientation and
	 * RenderSelector, so it must have run before any selector is drawn.
	 */
	int m_nSelectorRows, m_nSelectorCols;
	
	static float M_PI = (float) Math.PI;

	/**
	 * Rotation about z for each orientation index: 0→0, 1→1.5π, 2→π, 3→0.5π.
	 */
	static float [] pfOrientationAngle = {0, 1.5f*M_PI, M_PI, 0.5f*M_PI};
	
	/**
	 * Used to move between natural log and base 10 in the zoom easing.
	 */
	static float LOG10 = (float)Math.log(10.0);
	
	/**
	 * The global stamp is set only in Initialize and drives the time-based phase of the download
	 * effect. The animation stamp is reset at the end of every AnimateParameters, so Elapsed gives
	 * the time of one frame.
	 */
	ERTimeStamp m_GlobalTimeStamp = new ERTimeStamp();
	ERTimeStamp m_AnimTimeStamp = new ERTimeStamp();
	float m_fTimeSinceLastUpdate;
	float m_fTimeSinceAnimationStart;

	float m_fOrientationAngle;
	/**
	 * Milliseconds left in the current orientation turn. AnimateParameters counts it down.
	 */
	float m_fTimeToNewOrientation;
	Matrix4x4f m_OrientationTransform;
	Matrix4x4f m_InvOrientationTransform;
	
	/**
	 * A blend of 0 shows only the slice and 1 shows only the selector. The speed, in blend units
	 * per ms, gives the direction: negative goes toward the slice, positive toward the selector,
	 * and 0 means idle.
	 */
	float m_fSliceToSelectorTransition, m_fSliceToSelectorSpeed;
	
	/**
	 * The first selector row shown. It is fractional while scrolling or snapping, and a value
	 * below -1 makes RenderSelector jump to the page of the current item.
	 */
	float m_fStartRow;
	
	
	/**
	 * Each correction speed grows while its correction is pending and goes back to 0 once the
	 * target is met. dws and dls hold the window/level offsets seen when a correction starts.
	 */
	float sfStartRowSpeed = 0;
	float sfZoomCorrectionSpeed = 0;
	float sfPanCorrectionSpeed = 0;
	float sfWLCorrectionSpeed = 0;
	float dws, dls;
	/**
	 * A rotation speed of π/1000 rad per ms is half a turn per second. A flip difference of 1
	 * closes in 250 ms at 0.004 per ms.
	 */
	float fRotationSpeed = M_PI/1000.0f;
	float fMirrorSpeed = 0.004f;
	float fViewportRotationTime;
	
	/**
	 * Called once per frame from UpdateView. Each block moves one value toward its target by an
	 * amount scaled with the frame's elapsed ms, so the pace does not depend on frame rate.
	 */
	void		AnimateParameters()
	{
		float passed_ms = m_AnimTimeStamp.Elapsed();

		m_fTimeSinceLastUpdate = passed_ms;
		
		// When the current and new orientation differ, a turn is in progress.
		if( m_nNewOrientation != m_nOrientation )
		{
			m_fTimeToNewOrientation = m_fTimeToNewOrientation - passed_ms;
			if(m_fTimeToNewOrientation<=0.0f)
			{
				// start row is normalized wrt the orientation
				LayoutParams lp = LayoutParamsForOrientation(m_nOrientation); 
				// Keeps the same first image at the top across layouts. With 4 virtual columns,
				// start row 3 is image 12; with 3 columns in the new layout, the new row is
				// floor(12/3) = 4.
				int nStart = (int)Math.floor(m_fStartRow)*(lp.nVirtCols);
				lp = LayoutParamsForOrientation(m_nNewOrientation); 
				m_fStartRow = (float)Math.floor((float)nStart/(lp.nVirtCols));
				
				m_nOrientation = m_nNewOrientation;
				m_fTimeToNewOrientation = 0;
				m_OrientationTransform = Matrix4x4f.createRotationMatrix(0, 0, pfOrientationAngle[m_nOrientation]);
				m_InvOrientationTransform = m_OrientationTransform.inverse(true);
			}
			else
			{
				// Spreads the remaining angle over the remaining time, capped at that time so the
				// turn never overshoots. For example, π/2 left with 200 ms remaining and 50 ms
				// passed turns π/8.
				float fToTurn = JMathUtils.AngleDiff(pfOrientationAngle[m_nNewOrientation], m_fOrientationAngle);							
				m_fOrientationAngle = m_fOrientationAngle + (fToTurn/m_fTimeToNewOrientation) * Math.min(passed_ms, m_fTimeToNewOrientation);
				m_OrientationTransform = Matrix4x4f.createRotationMatrix(0, 0, m_fOrientationAngle);
				m_InvOrientationTransform = m_OrientationTransform.inverse(true);
			}
		}
		
		// should we be rotating the current image? 
		if(m_pERViewport!=null && m_pERViewport.m_fRotateAngle!=m_pERViewport.m_fWantRotateAngle && !ui.IsActive())
		{
			float toTurn;

			// A negative wanted angle goes through SnapRotation before NeedToTurn reads the
			// remaining turn.
			if(m_pERViewport.m_fWantRotateAngle<0)
			{
				m_pERViewport.SnapRotation();
			} 
			toTurn = m_pERViewport.NeedToTurn();
			float rotation;
			
			// Within 0.05 rad the angle snaps exactly to its target, with true passed. Otherwise
			// it steps at most fRotationSpeed*ms (about 0.05 rad at 16 ms), in the direction given
			// by the sign of toTurn.
			if(Math.abs(toTurn)<=0.05f)
			{
				rotation = m_pERViewport.m_fWantRotateAngle;
				m_pERViewport.SetRotation(rotation, true);
			}
			else
			{
				rotation = m_pERViewport.m_fRotateAngle;
				float rotationAbs = Math.min(fRotationSpeed * passed_ms, Math.abs(toTurn));
				rotation += (toTurn<0) ? -rotationAbs : rotationAbs;
				m_pERViewport.SetRotation(rotation, false);
			}
			
		}
		
		// Each flip axis is eased on its own, with the same 0.05 snap. RefreshTransform is needed
		// because the flip fields are written directly.
		if(m_pERViewport!=null && m_pERViewport.NeedMirrorChange() && !ui.IsActive())
		{
			float dx = m_pERViewport.m_fWantXFlip - m_pERViewport.m_fXFlip;
			float dy = m_pERViewport.m_fWantYFlip - m_pERViewport.m_fYFlip; 
			if(Math.abs(dx)<=0.05f)
				m_pERViewport.m_fXFlip = m_pERViewport.m_fWantXFlip;
			else
			{
				float change = Math.min(fMirrorSpeed * passed_ms, Math.abs(dx));
				if(dx<0) change = change * -1.0f;
				m_pERViewport.m_fXFlip += change;
			}

			if(Math.abs(dy)<=0.05f)
				m_pERViewport.m_fYFlip = m_pERViewport.m_fWantYFlip;
			else
			{
				float change = Math.min(fMirrorSpeed * passed_ms, Math.abs(dy));
				if(dy<0) change = change * -1.0f;
				m_pERViewport.m_fYFlip += change;
			}
			
			m_pERViewport.RefreshTransform();
		}
			
		// The blend's speed grows by stress*1e-4*ms each frame. Stress is the distance already
		// covered, so motion starts at the set 0.001 per ms and then speeds up. At blend 0.5 and
		// 16 ms, the speed grows by 0.0008.
		if( Math.abs(m_fSliceToSelectorSpeed)>0.00001f )
		{
			float factor = 1e-4f;
			
			{
				if( m_fSliceToSelectorSpeed < 0)
				{
					// now progressively speed up towards 0
					final float stress = 1.0f - m_fSliceToSelectorTransition;
					// On the way to 0, stress is 1-blend, which starts at 0 when leaving a full
					// selector.
					m_fSliceToSelectorSpeed = m_fSliceToSelectorSpeed - stress * factor * passed_ms;
				}
				else
				{
					// now progressively speed up towards 1
					final float stress = m_fSliceToSelectorTransition;
					m_fSliceToSelectorSpeed += stress * factor * passed_ms;
				}
				m_fSliceToSelectorTransition += m_fSliceToSelectorSpeed * passed_ms;
				
				
				// Reaching 0 ends in slice mode. Reaching 1 only stops the motion, since the
				// selector mode was already set by ToSeriesSelector or ToPIPSelector.
				if(m_fSliceToSelectorSpeed < 0 && m_fSliceToSelectorTransition<=0.0f)
				{
					m_fSliceToSelectorTransition = 0.0f;
					m_fSliceToSelectorSpeed = 0.0f;
					m_DisplayMode = EDisplayMode.DMSlice;
				}
				
				if(m_fSliceToSelectorSpeed > 0 && m_fSliceToSelectorTransition>=1.0f)
				{
					m_fSliceToSelectorTransition = 1.0f;
					m_fSliceToSelectorSpeed = 0.0f;
				}
			}
		}
		// Once the user lets go, a fractional start row glides to the nearest whole row.
		if( ! ui.IsActive()  )
		{
			
			// prevent start row from fractional positions
			final float fracRow = m_fStartRow - (float)Math.floor(m_fStartRow); 
			if(fracRow>0.01f)
			{
				float factor = 0.005f;
				// Stress is 1 at a fraction of 0.5 and 0 at whole rows. The speed is set only when
				// it is near zero, then held until the fraction is within 0.01. At fraction 0.3
				// and 16 ms the step is 0.005*0.6*16 = 0.048 rows per frame.
				float stress = (0.5f-Math.abs(fracRow-0.5f))/0.5f;
				
				if(Math.abs(sfStartRowSpeed)<0.0001f) 
					sfStartRowSpeed += factor * stress * passed_ms;
				
				// A fraction below 0.5 moves down to the floor; otherwise it moves up to floor+1.
				// The max and min clamps stop the step from overshooting the whole row.
				if( fracRow<0.5f )
				{
					final float fNewStartRow = m_fStartRow - sfStartRowSpeed;
					 m_fStartRow = Math.max((float)Math.floor(m_fStartRow), fNewStartRow);
				}
				else 
				{
					final float fNewStartRow = m_fStartRow + sfStartRowSpeed;
					m_fStartRow = Math.min((float)Math.floor(m_fStartRow)+1, fNewStartRow);
				}
			}
			else sfStartRowSpeed = 0;
		}

		// Zoom easing is done in log10 space, so zooming in and out by the same ratio take the
		// same time.
		if( ! ui.IsActive() && m_pERViewport!=null )
		{
			// sizing needed?
			float zoom = m_pERViewport.GetSizeChangeNeeded();
			if(Math.abs(zoom-1.0f) > 0.000001f) 
			{
				float factor = 0.0005f;
				float e = (float)Math.log(zoom)/LOG10;
				// Stress reaches its full value of 1 once |e| is 0.1 or more, which is about a 26%
				// size error.
				float stress = Math.min(10.0f, Math.abs(e)/0.01f)/10.0f;
				// For example, a needed zoom of 2 gives e≈0.301. At 16 ms the speed becomes 0.008,
				// so this frame applies 10^0.008 ≈ 1.0186.
				sfZoomCorrectionSpeed += factor * stress * passed_ms;
				
				if(e<0)
					e = Math.max(e, -sfZoomCorrectionSpeed);
				else 
					e = Math.min(e, sfZoomCorrectionSpeed);  
				
				zoom = (float) Math.exp(e*LOG10);
				
				m_pERViewport.ChangeZoom(zoom, true);
			}
			else sfZoomCorrectionSpeed = 0;
		}
		
		if( ! ui.IsActive() && m_pERViewport!=null )
		{
			// panning needed?
			Vector3f delta = m_pERViewport.GetPosChangeNeeded();
			// Pan stress is the remaining offset as a share of the image volume's diagonal, capped
			// at 1. Once the accumulated speed reaches 1, the whole remaining delta is applied in
			// one frame.
			float l = delta.len();
			if(l > 0.00001f) 
			{
				if(m_pImage!=null)
				{
					final JVolume pVol = m_pImage;
					if(pVol!=null) 
					{
						Vector3f volDim = pVol.GetDimension();
						float stress = Math.min(1.0f, l/volDim.len());
						float factor = 0.005f;
						sfPanCorrectionSpeed += factor * stress * passed_ms;
						delta.scl(Math.min(1.0f, sfPanCorrectionSpeed));
						m_pERViewport.ChangePosition(delta, m_pImage, true);
					}
				}
			}
			else sfPanCorrectionSpeed = 0;
		}
		
		if( ! ui.IsActive() && m_pImage!=null && m_pERViewport!=null)
		{
			// WL animation
			float dw = m_pERViewport.GetWantWLWindowChange();
			float dl = m_pERViewport.GetWantWLLevelChange();
			// Window/level easing starts when either offset exceeds 0.0001.
			if(Math.abs(dw) > 0.0001f || Math.abs(dl)>0.0001f)
			{
				// On the first frame of a correction, the starting offsets are recorded, and later
				// stress is measured against them.
				if(sfWLCorrectionSpeed==0f) {dws = dw; dls = dl;}
				
				float factor = 0.0005f;
				
				float stressw = 0;
				// Stress is the share of the offset still left: 200 at the start and 50 now gives
				// 0.25. It is floored at 0.01 so the speed still grows near the end.
				if(Math.abs(dws)>0.0001f) stressw = dw / dws;
				float stressl = 0;
				if(Math.abs(dls)>0.0001f) stressl = dl / dls;
				float stress = Math.max(0.01f, Math.max(stressw, stressl));
				
				// The speed grows with time, and the offsets are applied scaled by min(1, speed),
				// so once the speed reaches 1 the full remaining offset is applied.
				sfWLCorrectionSpeed += factor * stress * passed_ms;
				dw = dw * Math.min(1.0f, sfWLCorrectionSpeed);
				dl = dl * Math.min(1.0f, sfWLCorrectionSpeed);
				m_pERViewport.ChangeWindowLevel(dw, dl);
			}
			else sfWLCorrectionSpeed = 0;
		} 
		
		// Resetting here makes the next Elapsed cover only the time since this frame.
		m_AnimTimeStamp.Update();
	}
	
	/**
	 * Acts only when a different document arrives, and picks its first study, first series and
	 * first image.
	 */
	void		InitERData(ERDoc pDoc)
	{
		// SelectorViewPriorities reads m_pStudy and m_pDoc, so this branch expects a document with
		// at least one study.
		if(m_pDoc!=pDoc)
		{
			m_pDoc = pDoc;
			m_pStudy = null;
			m_pSeries = null;
			m_pImage = null;
			if(m_pDoc!=null)
				m_pStudy = m_pDoc.GetStudy(0);
			
			if(m_pStudy!= null)
				m_pSeries = m_pStudy.GetSeries(0);
			
			if(m_pSeries!= null)
				m_pImage = m_pSeries.GetImage(0);
			
			// The ruler is reset after the viewport so it is placed in the new view.
			if(m_pImage!=null && m_pERViewport!=null)
			{
				m_pERViewport.ResetToSlice(m_pImage, m_nOrientation, 15, false);
				ResetRuler();
			}
			SelectorViewPriorities();
		}
	}
	
	
	ERDoc   m_pDoc;
	ERStudy m_pStudy;
	ERSeries m_pSeries;
	ERImage m_pImage;
	
	/**
	 * The inverse orientation maps screen-space from/to points into the unrotated frame, so the
	 * gesture works the same in every device orientation.
	 */
	void ChangeViewportRotation(Vector3f from, Vector3f to)
	{
		if(m_pImage==null || m_pERViewport==null || m_pImage.NothingYet()) return;
		
		m_pERViewport.ChangeRotation(m_InvOrientationTransform, from, to); 
		
	}
	
	/**
	 * Pans first, then zooms only when the factor differs from 1 by more than 0.001.
	 */
	void PanAndZoom(Vector3f delta,Vector3f fixpoint, float factor)
	{
		if(m_pImage==null || m_pERViewport==null || m_pImage.NothingYet()) return;
		if(m_pERViewport!=null)
		{
			m_pERViewport.Move2DProj(m_InvOrientationTransform, delta, m_pImage);
			if(Math.abs(factor-1.0f)>0.001f) m_pERViewport.Zoom2DFactor(m_InvOrientationTransform, fixpoint, factor, m_pImage);
			
		}
	}
	
	/**
	 * A horizontal drag changes the window and a vertical drag changes the level. For example, a
	 * delta of (0.05, -0.02) adds 100 to the window and 40 to the level.
	 */
	void ChangeWindowLevel(Vector3f delta)
	{
		if(m_pImage==null || m_pERViewport==null || m_pImage.NothingYet()) return;
		float fWindow = m_pERViewport.GetWLWindow();
		float fLevel = m_pERViewport.GetWLLevel();
		// For images where IsProbablyMonochrome1 is true, the window's drag direction is reversed.
		fWindow += delta.x * fWLFactor * (m_pImage.IsProbablyMonochrome1() ? -1.0f : 1.0f);
		fLevel -= delta.y * fWLFactor; 
		m_pERViewport.SetWindowLevel(fWindow, fLevel, false);
	}
	
	void FlipY()
	{
		if(m_pERViewport!=null && m_pImage!=null)
		{
			m_pERViewport.FlipY();
		}		
	}
	
	void FlipX()
	{
		if(m_pERViewport!=null && m_pImage!=null)
		{
			m_pERViewport.FlipX();
		}		
	}
	
	/**
	 * Moves through the current series, clamped to its range. With 10 images and the current one
	 * at 8, a step of +5 lands on 9, and another step leaves the image unchanged.
	 */
	void StepSeries(int nSteps)
	{
		if(m_pImage==null)return;
		
		int newimage = m_pImage.nOrdinal + nSteps;
		newimage = Math.max(0, Math.min(newimage, m_pImage.GetParentSeries().NumImages()-1));
		if(m_pImage!=m_pImage.GetParentSeries().GetImage(newimage)) 
		{
			ERImage pNew = m_pImage.GetParentSeries().GetImage(newimage);
			// The view is realigned only when the new image is not spatially correlated with the
			// old one. Otherwise pan, zoom and ruler carry over.
			boolean bNeedRealign = !m_pImage.IsSpatiallyCorelated(pNew);
			m_pImage = pNew;
			if(bNeedRealign)
			{
				m_pERViewport.ResetToSlice(m_pImage, m_nOrientation, 3, false);
				ResetRuler();
			}
			ImageViewPriorities();
		}
	}

	void ResetImageView()
	{
		// After the reset, the ruler is reset only if both its endpoints lie outside the image in
		// world 2D.
		if(m_pERViewport!=null && m_pImage!=null) m_pERViewport.ResetToSlice(m_pImage, m_nOrientation, 15, true);
			
		// make sure the ruler is visible
		if(m_pImage!=null && !m_pImage.inboundsWorld2D(m_pRuler.p1World) && !m_pImage.inboundsWorld2D(m_pRuler.p2World))
			ResetRuler();
	}
	
	/**
	 * DrawDebugOverlayText shows dbg and clears it dbg_timeout ms after it first draws it.
	 */
	public static String dbg = null;
	public static com.google.gwt.user.client.Timer dbg_timer = null;
	public static int dbg_timeout = 3000;
	
	
	/**
	 * Draws three textured quads spinning about the screen center. While pImg is decompressing,
	 * they pulse in size.
	 */
	void RenderDownloadEffectForImage(ERImage pImg, ERViewport pView)
	{
		final Vector3f verts[] = {  new Vector3f(-1,-1,0), new Vector3f(+1,-1,0), new Vector3f(+1,+1,0), new Vector3f(-1,+1,0) };
        final Vector3f texverts[] = {  new Vector3f(0.01f,0.99f,0), new Vector3f(0.99f,0.99f,0), new Vector3f(0.99f,0.01f,0), new Vector3f(0.01f,0.01f,0) };
        
        float passed_global = m_GlobalTimeStamp.Elapsed();
        // Phase comes from total run time here. This overwrites the per-call increment that
        // DrawWelcomeOverlayText applies to the same field.
        phase = 1.0f+passed_global*0.8f*M_PI/20000.0f;
        
        float fZoomWave3 = 1.0f;
        float fZoomWave2 = 1.0f;
        float fZoomWave1 = 1.0f;

        float a1 = 0;
        float a2 = 0;
        float a3 = 0;
        
        Matrix4x4f rot;
        
        if(pImg!=null)
        {
        	// The wave swings between 1.0 and 1.5. The second and third quads use 90% and 80% of
        	// it.
        	if(pImg.IsDecompressing())
        	{
        		// fast zoom wave for decompression
            	fZoomWave1 = (1.25f+0.25f*(float) Math.sin(phase));
            	fZoomWave2 = fZoomWave1 * 0.9f;
            	fZoomWave3 = fZoomWave1 * 0.8f;
        	}

        	int current = pImg.GetCompletionCurrent();
        	int total = pImg.GetCompletionTotal();
        	float rate = pImg.GetCompletionRate();
        	
        	// The first quad turns π rad per second. The second turns the other way, with an extra
        	// angle that grows with the completion rate.
        	a1 = (passed_global*1.0f)*M_PI/1000.0f;
            a2 = -((passed_global*1.0f)*M_PI/1000.0f+1.0f*M_PI*rate/128000.0f);
            a3 = (2.0f*M_PI*current/total);
        }
        else 
        {
        	a1 = (passed_global*1.0f)*M_PI/1000.0f;
            a2 = -((passed_global*1.7f)*M_PI/1000.0f+1.0f);
            a3 = (passed_global*0.4f)*M_PI/1000.0f+2.4f;
        }
        // the third object follows the second one's angle
        a3 = a2;
        
        // object 1
        rot = Matrix4x4f.createRotationMatrix(0, 0, a1);
        // Scales only the diagonal terms of the rotation matrix, so a wave of 1 leaves a plain
        // rotation.
        Vector3f tmp = rot.r1();
        rot.r1(tmp.x*fZoomWave1, tmp.y, tmp.z);
        tmp = rot.r2();
        rot.r2(tmp.x, tmp.y*fZoomWave1, tmp.z);
        for(int i=0; i<4; i++)
        {
        	tmp = rot.tra(verts[i]);
        	// The shift and y negation place the quad in 0..2 on x and 0..-2 on y, which matches
        	// the 2x2 size given to PositionAndScale.
        	coords[i*2+0] = tmp.x+1.0f;
        	coords[i*2+1] = -(tmp.y+1.0f);
        	tmp = texverts[i];
        	texcoords[i*2+0] = tmp.x;
        	texcoords[i*2+1] = tmp.y;
        }
        // Texture coordinates are inset by 0.01 from each edge.
        pView.PositionAndScale(ERViewport.Anchor.MC, 0,0,1,-2,coords,4,2,2,m_OrientationTransform);
        RenderSprite(textures[3], coords, texcoords);
        
        // object 2
        rot = Matrix4x4f.createRotationMatrix(0, 0, a2);
        tmp = rot.r1();
        rot.r1(tmp.x*fZoomWave2, tmp.y, tmp.z);
        tmp = rot.r2();
        rot.r2(tmp.x, tmp.y*fZoomWave2, tmp.z);
        for(int i=0; i<4; i++)
        {
        	tmp = rot.tra(verts[i]);
        	coords[i*2+0] = tmp.x+1.0f;
        	coords[i*2+1] = -(tmp.y+1.0f);
        	tmp = texverts[i];
        	texcoords[i*2+0] = tmp.x;
        	texcoords[i*2+1] = tmp.y;
        }
        pView.PositionAndScale(ERViewport.Anchor.MC, 0,0,1,-2,coords,4,2,2,m_OrientationTransform);
        RenderSprite(textures[4], coords, texcoords);
        
        // object 3
        rot = Matrix4x4f.createRotationMatrix(0, 0, a3);
        tmp = rot.r1();
        rot.r1(tmp.x*fZoomWave3, tmp.y, tmp.z);
        tmp = rot.r2();
        rot.r2(tmp.x, tmp.y*fZoomWave3, tmp.z);
        for(int i=0; i<4; i++)
        {
        	tmp = rot.tra(verts[i]);
        	coords[i*2+0] = tmp.x+1.0f;
        	coords[i*2+1] = -(tmp.y+1.0f);
        	tmp = texverts[i];
        	texcoords[i*2+0] = tmp.x;
        	texcoords[i*2+1] = tmp.y;
        }
        pView.PositionAndScale(ERViewport.Anchor.MC, 0,0,1,-2,coords,4,2,2,m_OrientationTransform);
        RenderSprite(textures[5], coords, texcoords);
	}
	
	/**
	 * Draws the line where the plane of pToReference crosses the plane of pImg, as seen in pView.
	 */
	void RenderLocalizerLine(ERImage pImg, ERViewport pView, ERImage pToReference)
	
	{
		// Returns without drawing when either image is null or when the plane intersection reports
		// failure.
		if(pImg==null || pToReference==null) return;
		final JVolume host = pImg;
		final JVolume toRef = pToReference;
		
		Vector3f[] pointAndDir = new Vector3f[2];

		if(!JMathUtils.IntersectPlanesFaster(pointAndDir, host.GetTransformedBasis().inverse(true), host.GetPosition(), toRef.GetTransformedBasis().inverse(true), toRef.GetPosition())) return;
		
		// The intersection point plus and minus 20000 along the direction gives a segment long
		// enough to cross the whole view before clipping.
		Vector3f w1 = pointAndDir[0].add(pointAndDir[1].mul(20000.0f));
		Vector3f w2 = w1.sub(pointAndDir[1].mul(40000.0f));
							
		Matrix4x4f mToCam = pView.mWorldToLocal;
		Matrix4x4f mInCam1 = pView.m_mTransform;
		Matrix4x4f mInCam2 = m_OrientationTransform;
		Matrix4x4f mProj = pView.mLocalToProj;
		// Combines the world-to-camera matrix, the viewport transform, the device orientation and
		// the projection into one matrix, so each endpoint is transformed once.
		Matrix4x4f mW2P = mProj.multiply(mInCam2.multiply(mInCam1.multiply(mToCam)));
		Vector3f p1 = mW2P.tra_h(w1); 
		Vector3f p2 = mW2P.tra_h(w2);
		coords[0] = p1.x;
		coords[1] = p1.y;
		coords[2] = p2.x;
		coords[3] = p2.y;
		// Clipping to the -1..1 square keeps only the visible part of the segment.
		JMathUtils.ClipLine2D(coords, -1, -1, 1, 1);
		RenderLine(coords, 1, new Vector3f(0, 1.0f, 0.85f), 0.99f);
	}
	
	ERRuler m_pRuler = new ERRuler();
	
	/**
	 * The screen-space drag is mapped back through the inverse orientation, so the endpoint
	 * follows the finger in every device orientation.
	 */
	void DragRuler(int whichPoint, Vector3f deltaProj)
	{
		m_pRuler.MoveProj(whichPoint, deltaProj, m_pERViewport, m_InvOrientationTransform);
	}

	/**
	 * The measured length is truncated to whole millimetres and drawn centred at the bottom, at
	 * y=-0.9.
	 */
	void DrawRuler()
	{
		float measure = m_pRuler.GetLength(m_pERViewport, m_OrientationTransform, m_InvOrientationTransform);
		
		m_pRuler.GetLines(coords);
		
		RenderLine(coords, 3, new Vector3f(0, 1.0f, 0.85f), 0.99f);
		
		String sText = Integer.toString((int)measure) + " mm";
		float [] fTotalWidth = new float[1]; 
		float [] fTotalHeight = new float[1];  
		float fCharSize = GetGLCharSizeInches(m_pERViewport, CHARSIZE_SMALL, true);
		
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;

		tp.color = new Vector3f(0,0.95f,0.8f);
		tp.alpha = 0.99f;
				
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
										 sText, MAXCHARS, 
										 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
										 coords, texcoords, fTotalWidth, fTotalHeight); 
		
		m_pERViewport.PositionAndScale(ERViewport.Anchor.BC, 
				0.0f, -0.9f, -2, fCharSize, 
				coords, tp.numQuads*4, 
				fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
	
		RenderText(tp);
	}
	
	void ResetRuler()
	{
		if(m_pERViewport!=null) m_pRuler.ResetToDefault(m_pERViewport, m_InvOrientationTransform);
	}
	
	/**
	 * Reports which corner box, if any, contains a projection-space point.
	 */
	EPIPPosition CoordsInPIP(Vector3f coordsProj)
	{
		Vector3f pipScale = PIPScaler;
        Vector3f pipTranslate = PIPOrigin.cpy(); 
		// The bottom-left box spans the centre ±0.25, that is -1 to -0.5 on both axes. The
		// comparisons are strict, so edges count as outside.
		float xmin =  -1 * pipScale.x + pipTranslate.x;
        float xmax =   1 * pipScale.x + pipTranslate.x;
        float ymin =  -1 * pipScale.y + pipTranslate.y;
        float ymax =   1 * pipScale.y + pipTranslate.y;
        
        if(coordsProj.x>xmin && coordsProj.x<xmax && 
        		coordsProj.y>ymin && coordsProj.y<ymax) return EPIPPosition.PIP_BOTTOMLEFT;

        // The copy is negated, which mirrors the box to 0.5..1 on x while the shared PIPOrigin is
        // left as it is. For example, (0.7, -0.8) returns PIP_BOTTOMRIGHT.
        pipTranslate.x *= -1; 
		xmin =  -1 * pipScale.x + pipTranslate.x;
        xmax =   1 * pipScale.x + pipTranslate.x;
        if(coordsProj.x>xmin && coordsProj.x<xmax && 
        		coordsProj.y>ymin && coordsProj.y<ymax) return EPIPPosition.PIP_BOTTOMRIGHT;
        
        return EPIPPosition.PIP_NONE;
	}
	
	/**
	 * Read by CoordsInPIP, RenderPIPForImage and RenderSelector. Callers copy PIPOrigin before
	 * negating x.
	 */
	static Vector3f PIPOrigin = new Vector3f(-0.75f,-0.75f,0);
	static Vector3f PIPScaler = new Vector3f(0.25f, 0.25f, 1);

	
	/**
	 * Draws the series' selected localizer thumbnail in a corner of the slice view, with the
	 * current slice's plane drawn on it as a line.
	 */
	void RenderPIPForImage(ERImage pImg, ERViewport pView, EPIPPosition PIPPos)
	{
		// Nothing is drawn when no corner is chosen or the series has no selected PIP. pImg must
		// be non-null.
		if(PIPPos==EPIPPosition.PIP_NONE) return;
		if(pImg.GetParentSeries().m_nPIP<0)return;
		ERImage pip = pImg.GetParentSeries().m_PIPs[pImg.GetParentSeries().m_nPIP];
		if(pip==null) return;

		// Also skipped when the two image normals are within about 18° of parallel (|cos| > 0.95),
		// where the crossing line would barely be defined.
		if(Math.abs(pImg.GetUntransformedNormal().dot(pip.GetUntransformedNormal()))>0.95f) return;
		
		// The post-projection matrix is kept here and reassigned afterwards, so the corner scaler
		// and translate do not leak into later drawing.
		Matrix4x4f transformOrig = new Matrix4x4f(m_mPostProj);

		Vector3f targetTranslate = PIPOrigin.cpy();
		if(PIPPos==EPIPPosition.PIP_BOTTOMRIGHT) targetTranslate.x *= -1;
    	// Scales the whole render into the corner box that CoordsInPIP tests.
    	m_mPostProj.SetLinTranslate(targetTranslate);
    	m_mPostProj.SetLinScaler(PIPScaler);


    	Matrix4x4f mOrient = new Matrix4x4f();
		mOrient.r1(1, 0, 0);
		mOrient.r2(0, 1, 0);
		mOrient.r3(0, 0, 1);
		Vector3f pos = new Vector3f(0,0,-100);
    	// A fresh full-screen viewport fits the localizer without touching the main viewport's
    	// pan, zoom or window/level.
    	ERViewport vp = new ERViewport(0,0,m_nFBWidth, m_nFBHeight, pos, mOrient, false, (float)m_nFBHeight/m_nFBWidth, 512);
		vp.LookAtSlice(pip, false);
		vp.SetWindowLevelForImage(pip, false);
		vp.SetFit(m_nOrientation, false, -1, 0);
		
		RenderImage(pip.GetThumbnail(), vp, m_OrientationTransform);
		
		RenderLocalizerLine(pip, vp, pImg);

		m_mPostProj = transformOrig; 
	}
	

	static float fShrinkThumb = 0.9f;
	
	/**
	 * Draws a grid of thumbnails, with cell positions blended between old and new layouts during
	 * an orientation turn. The current item is drawn last and moves between its cell (blend 1) and
	 * the full view or PIP corner (blend 0).
	 */
	void RenderSelector(ERImage[] pImages, int nCurrent, float fStartRow, EPIPPosition PIPPos)
	{
		int nCols = m_nSelectorCols;
		int nRows = m_nSelectorRows;

		// The fractional part of the start row shifts the whole grid along "down", which gives
		// smooth scrolling.
		float fRowFraction = (fStartRow - (float)Math.floor(fStartRow));
		
		float fOrientationTransition = 0;
		
		
		// orient and jump
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		Vector3f topleft = lp.topleft.sub(lp.down.mul(fRowFraction));
		Vector3f right = lp.right.cpy();
		Vector3f down = lp.down.cpy();
		int nVirtCols = lp.nVirtCols;
		int nVirtRows = lp.nVirtRows;
		
		int nVirtCols_new = nVirtCols;
		// During a turn, the new layout is read and fOrientationTransition goes from 0 at the old
		// angle to 1 at the new one.
		if(m_nNewOrientation!=m_nOrientation)
		{
			lp = LayoutParamsForOrientation(m_nNewOrientation);
			fOrientationTransition = OrientationTransitionFromAngle(m_nOrientation, m_nNewOrientation, m_fOrientationAngle);
		}
		
		Vector3f topleft_new = lp.topleft.cpy();
		Vector3f right_new = lp.right.cpy();
		Vector3f down_new = lp.down.cpy();
		nVirtCols_new = lp.nVirtCols;
		
		// The header is two small characters tall. Both layouts are pushed down by it along their
		// own "down" direction.
		final float fHeaderHeight = 2.0f*GetGLCharSizeInches(m_pERViewport, CHARSIZE_SMALL, true);
		
		Vector3f tmp = down.cpy(); tmp.nrm();
		topleft.inc(tmp.mul(fHeaderHeight));
		tmp = down_new.cpy(); tmp.nrm();
		topleft_new.inc( tmp.mul(fHeaderHeight));
		
		Matrix4x4f mOrient = new Matrix4x4f();
		mOrient.r1(1, 0, 0);
		mOrient.r2(0, 1, 0);
		mOrient.r3(0, 0, 1);
		Vector3f pos = new Vector3f(0,0,-100);
    	// vp is one grid cell, for example 250x250 on a 1000x750 screen with 4 columns and 3 rows.
    	// vp2 is the full screen and serves as the reference fit.
    	ERViewport vp = new ERViewport(0,0,m_nFBWidth/nCols, m_nFBHeight/nRows, pos, mOrient, false, (float)(m_nFBHeight/nRows)/(m_nFBWidth/nCols), 512);
    	ERViewport vp2 = new ERViewport(0,0,m_nFBWidth, m_nFBHeight, pos, mOrient, false, (float)m_nFBHeight/m_nFBWidth, 512);

    	// jump to the current image's page if the row position needs a reset
    	
    	int nToDisplay = nVirtCols*((nVirtRows)*2); // how many images to display: double number of rows
    	int nStart;
    	int nStart_new;
    	if(fStartRow<-1) // if we need to reset row position
    	{
    		// Jumps to the page holding the current item. With 24 per page and the current item at
    		// 30, nStart is 24.
    		nStart = (nCurrent/nToDisplay)*nToDisplay;
    		// For example 24/4 = row 6. Only the local copy changes, not m_fStartRow.
    		fStartRow = (float)(nStart/nVirtCols); 
    	}
    	else
    		nStart = (int)Math.floor(fStartRow)*nVirtCols;
    	
    	// the next complication is managing the difference in fractional row positions between old and new orientation 
    	// correct for the spans
    	nStart -= nVirtCols;
    	// any clean start row for the new orientation will produce a translation that is a multiple of the original row translate
    	// so find out the nearest rounded start row
    	float fStartNew = (float)Math.floor(nStart/nVirtCols_new);
    	// and find out its virtual offset in images 
    	nStart_new = (int)(fStartNew*nVirtCols_new);

    	// queue images to preload
    	int nStartGlobal = Math.min(nStart, nStart_new);
    	// The range runs from the row above the first visible row. The loop starts at the smaller
    	// of the old and new starts, so cells visible in either layout are drawn.
    	int nEnd = Math.min(nStart + nToDisplay, pImages.length);

        // only when the transition is over
		if(m_fSliceToSelectorSpeed==0)SelectorViewPriorities(nStart, nEnd);
		
		// Cells shrink as the blend falls: 0.855/nCols at blend 1 and 0.405/nCols at blend 0.
		m_mPostProj.SetLinScaler(fShrinkThumb*(0.95f-(1.0f-m_fSliceToSelectorTransition)*0.5f)/nCols,
				fShrinkThumb*(0.95f-(1.0f-m_fSliceToSelectorTransition)*0.5f)/nRows,
				1.0f);
		
		// The other thumbnails and their text fade with the blend.
		m_fGlobalAlpha = m_fTextAlpha = m_fSliceToSelectorTransition;
		
		int nSeries;
	    for(nSeries = nStartGlobal; nSeries<nEnd; nSeries++)
	    {
	    	// Indices before the first item are skipped, and the current item is drawn separately
	    	// below.
	    	if(nSeries<0)continue;
	    	if(nSeries==nCurrent)continue;

	    	// The -1 cancels the extra row taken off nStart. With nStart 20, 4 columns and item
	    	// 25, i = 5/4-1 = 0 and j = 1.
	    	int i = ((nSeries - nStart)/nVirtCols)-1;
	    	int j = ((nSeries - nStart)%nVirtCols);
	    	Vector3f offset = topleft.add(down.mul(i)).add(right.mul(j));

	    	i = ((nSeries - nStart_new)/nVirtCols_new)-1;
	    	j = ((nSeries - nStart_new)%nVirtCols_new);
	    	Vector3f offset_new = topleft_new.add(down_new.mul(i)).add(right_new.mul(j));
	    	
	    	// During a turn, each cell moves linearly from its old-layout position to its
	    	// new-layout position.
	    	if(fOrientationTransition>0.001f)
	    	{
	    		// compute the new scaler and translate
	    		m_mPostProj.SetLinTranslate(offset.x*(1.0f-fOrientationTransition)+offset_new.x*fOrientationTransition,
						offset.y*(1.0f-fOrientationTransition)+offset_new.y*fOrientationTransition,
						0);
	    	}
	    	else
	    	{
	    		m_mPostProj.SetLinTranslate(offset.x,offset.y,0);
	    		
	    	}
	    
	    	final ERImage pImg = pImages[nSeries].GetThumbnail();
	    	
	    	if(pImg!=null)
	    	{
	    		vp.LookAtSlice(pImg, false);
	    		vp.SetWindowLevelForImage(pImg, false);
   				// Fits each thumbnail for the blended orientation so it turns along with the
   				// screen.
   				vp.SetFit(m_nOrientation, false, m_nNewOrientation, fOrientationTransition);
	    	}
	
	    	RenderImage(pImg, vp, m_OrientationTransform);
	    	
	    	// Text is drawn only in the series grid.
	    	if(PIPPos==EPIPPosition.PIP_NONE)
	    		DrawSeriesOverlayTextForImage(pImg, vp);
	    }

	    // draw in the selected image with animated position
    	m_fGlobalAlpha = 1;
		// The current item stays opaque while its text fades with the blend.
		m_fTextAlpha = m_fSliceToSelectorTransition;
        
	    nSeries = nCurrent;
	    
	    // Same cell calculation as in the loop, applied to the current item.
	    int i = ((nSeries - nStart)/nVirtCols)-1;
    	int j = ((nSeries - nStart)%nVirtCols);
    	final Vector3f offset = topleft.add(down.mul(i)).add(right.mul(j));

    	i = ((nSeries - nStart_new)/nVirtCols_new)-1;
    	j = ((nSeries - nStart_new)%nVirtCols_new);
    	final Vector3f offset_new = topleft_new.add(down_new.mul(i)).add(right_new.mul(j));
    	
    	final Vector3f translate;
    	if(fOrientationTransition>0.001f)
    	{	
    		// compute the new scaler and translate
    		translate = new Vector3f(offset.x*(1.0f-fOrientationTransition)+offset_new.x*fOrientationTransition,
					offset.y*(1.0f-fOrientationTransition)+offset_new.y*fOrientationTransition,
					0);
    	}
    	else
    	{
    		translate = new Vector3f(offset.x, offset.y, 0);
    	}
    	
    	final Vector3f targetTranslate ;
       
		// At blend 0 the current item ends at the chosen PIP corner, or at the screen centre when
		// there is none.
		if(PIPPos==EPIPPosition.PIP_BOTTOMLEFT)
		{
			targetTranslate = PIPOrigin.cpy();
		}
		else if(PIPPos==EPIPPosition.PIP_BOTTOMRIGHT)
		{
			targetTranslate = PIPOrigin.cpy();
			targetTranslate.x *= -1;
		}
		else targetTranslate = new Vector3f(0,0,0);
    	
    	// Blends the grid-cell translate (blend 1) with the target (blend 0).
    	m_mPostProj.SetLinTranslate(translate.mul(m_fSliceToSelectorTransition).add(targetTranslate.mul(1.0f-m_fSliceToSelectorTransition)));

    	// the selected image is special
    	ERImage pImg = pImages[nCurrent];

    	// fall back to the thumbnail while not ready or in PIP mode
    	if(pImg.NothingYet() || pImg.IsDecompressing() || PIPPos!=EPIPPosition.PIP_NONE)
    		pImg = pImg.GetParentSeries().GetThumbnail();
    	

    	// While the full image is not ready, or in localizer mode, the series thumbnail is used
    	// instead.
    	if(pImg!=null)
    	{
    		vp.LookAtSlice(pImg, false);

    		// The thumbnail's window/level blends from the main viewport's values at blend 0 to
    		// the image default at blend 1, so the change into and out of the slice view has no
    		// jump.
    		float fWindowFrom = m_pERViewport.GetWLWindow();
    		float fLevelFrom = m_pERViewport.GetWLLevel();

    		float fWindowTo = pImg.GetDefaultWLWindow();
    		float fLevelTo = pImg.GetDefaultWLLevel();
    		vp.SetWindowLevelForImage(pImg, false);
    		vp.SetWindowLevel(fWindowTo*m_fSliceToSelectorTransition+fWindowFrom*(1.0f-m_fSliceToSelectorTransition), fLevelTo*m_fSliceToSelectorTransition+fLevelFrom*(1.0f-m_fSliceToSelectorTransition), false);
	   		vp.SetFit(m_nOrientation, false, m_nNewOrientation, fOrientationTransition);

	   		// this is the reference viewport that should be fit into the square
    		vp2.LookAtSlice(pImg, false);
    		// vp2 fits the same image full screen, and the ratio of vp to vp2 size below gives the
    		// zoom needed to match it.
    		vp2.SetFit(m_nOrientation, false, m_nNewOrientation, fOrientationTransition);
    	}
    	
    	// compute the ratio between the zoom factor necessary to fit neatly into a square with the current zoom
    	final float fZoomFit = Math.min(nRows, nCols)*vp.GetSize()/vp2.GetSize();

    	// At blend 1 the scale matches the other cells. At blend 0 it is the PIP corner size, or
    	// the cell scale times fZoomFit so the image fills the view at the full-screen fit.
    	Vector3f scaler = new Vector3f(fShrinkThumb*0.95f/nCols,fShrinkThumb*0.95f/nRows,1);
    	final Vector3f targetScaler;
    	if(PIPPos!=EPIPPosition.PIP_NONE)
    	{
    		targetScaler = PIPScaler; 
    	}
    	else targetScaler = new Vector3f(1.0f/nCols*fZoomFit,1.0f/nRows*fZoomFit, 1);
    	
    	// Blends the scale the same way as the translate.
    	m_mPostProj.SetLinScaler(scaler.mul(m_fSliceToSelectorTransition).add(targetScaler.mul(1.0f-m_fSliceToSelectorTransition)));
    	
    	RenderImage(pImg, vp, m_OrientationTransform);
    		
    	// renders the image-specific text overlay
    	if(PIPPos==EPIPPosition.PIP_NONE)
    		DrawSeriesOverlayTextForImage(pImg, vp);
    		
    	// The header is drawn with the selector's fading alpha.
    	m_fGlobalAlpha = m_fTextAlpha = m_fSliceToSelectorTransition;
    	
		// draw the study info topbar
    	m_mPostProj.SetLinScaler(1,1,1);
    	// Both calls return the post-projection to identity, so the header and later drawing use
    	// full-screen coordinates.
    	m_mPostProj.SetLinTranslate(0, 0, 0);
	    DrawStudyOverlayText(fHeaderHeight);
	}
	
	/**
	 * Uses the first image of each series, except that the current series' slot holds the current
	 * image. Array indices match series ordinals.
	 */
	void RenderSeriesSelector(ERImage pCurrentImg, float fStartRow)
	{
    	final int nSeries = pCurrentImg.GetParentSeries().GetParentStudy().NumSeries();
    	final ERImage [] pImages = new ERImage[nSeries];
    	for(int i=0; i<nSeries; i++)
    	{
    		pImages[i] = pCurrentImg.GetParentSeries().GetParentStudy().GetSeries(i).GetImage(0);
    	}
    	pImages[pCurrentImg.GetParentSeries().nOrdinal] = pCurrentImg;
    	RenderSelector(pImages, pCurrentImg.GetParentSeries().nOrdinal, fStartRow, EPIPPosition.PIP_NONE);

	}
	
	/**
	 * The current slice stays visible behind the grid. Its alpha falls from 1 to 0.2 and its text
	 * fades as the blend rises to 1.
	 */
	void RenderPIPSelector(ERImage pCurrentImg, float fStartRow, EPIPPosition PIPPos)
	{
		m_fTextAlpha = 1.0f - m_fSliceToSelectorTransition; 
		m_fGlobalAlpha = 0.8f * (1.0f - m_fSliceToSelectorTransition) + 0.2f; 
		
		RenderImage(pCurrentImg, m_pERViewport, m_OrientationTransform);
		DrawImageOverlayTextForImage(pCurrentImg, m_pERViewport);
		
		int selectedPIP = pCurrentImg.GetParentSeries().m_nPIP;
		// With no PIP selected, index 0 is treated as current so that RenderSelector gets a valid
		// index.
		if(selectedPIP<0)selectedPIP=0;

		RenderSelector(pCurrentImg.GetParentSeries().m_PIPs, selectedPIP, fStartRow, PIPPos);
		
	}

	/**
	 * While true, UpdateView draws the debug line every frame.
	 */
	boolean m_bDisplayDebug = true;
	
	/**
	 * Shared by DrawWelcomeOverlayText, which advances it per call, and
	 * RenderDownloadEffectForImage, which sets it from time.
	 */
	float phase = 0;
	
	String overlayTextTopLeft = null;
	
	/**
	 * While a study loads, this only sets the text and returns. So in DMStudyLoad the welcome
	 * screen shows only the download effect.
	 */
	void	DrawWelcomeOverlayText()
	{
		if(m_pERViewport==null)return;
		
		if(m_DisplayMode == EDisplayMode.DMStudyLoad)
		{
			overlayTextTopLeft = "Downoading study info...";
			return;
		}

		// The sprite's scale 1.4+0.4*wave swings between 1.0 and 1.8, and the text bobs by ±0.05.
		float fZoomWave =  -1.0f*(float) Math.cos(10*phase);
        float fPosWave = (float) Math.sin(2*phase+0.8f);
        phase+=0.005f;
        // Wraps at 10π, where 10·phase and 2·phase are whole multiples of 2π, so both waves
        // continue without a jump.
        if(phase>31.41593f)
        	phase=0;
        final float logocoords[] = { 0,0, 1,0, 1,-0.5f, 0,-0.5f };
        final float logotexcoords[] = { 0,1, 1,1, 1,0, 0,0 };
        if(m_DisplayMode != EDisplayMode.DMStudyLoad)
        {
        	m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0,0, 1.4f+fZoomWave*0.4f,-2,logocoords,4, 1,0.5f,m_OrientationTransform);
        	RenderSprite(textures[1], logocoords, logotexcoords);
        } 

		float [] fTotalWidth = new float[1]; 
		float [] fTotalHeight = new float[1];  

		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;

		String sText = "PACS Viewer Lite";
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
										 sText, MAXCHARS, 
										 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
										 coords, texcoords, fTotalWidth, fTotalHeight); 
		// Each string is drawn twice: a dark copy at alpha 0.7, offset slightly right and down,
		// then the coloured copy on top as a shadow.
		m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 
				0.02f, 0.63f-fPosWave*0.05f, 1.1f, -2, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0,0,0);
		tp.alpha = 0.7f;
		RenderText(tp);
		
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 
				0, 0.65f-fPosWave*0.05f, 1.1f, -2, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.3f,0.7f,0.9f);
		tp.alpha = 0.99f;
		RenderText(tp);

		// Only the empty and error modes get a prompt. Other modes return here and skip the footer
		// lines.
		switch(m_DisplayMode)
		{
			case DMEmpty:
				sText = "Use your browser to open a study";
				break;
			case DMStudyLoad:
				sText = "Downoading study info...";
				break;
			case DMError:
				sText = "Error opening study";
				break;
			default:
				// no extra prompt needed
				return;
		}

		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 
				0.01f, -0.66f+fPosWave*0.05f, 1.41f, -2, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0,0,0);
		tp.alpha = 0.7f;
		RenderText(tp);
		
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 
				0, -0.65f+fPosWave*0.05f, 1.4f, -2, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		// The prompt is red for errors and grey otherwise.
		if(m_DisplayMode != EDisplayMode.DMError)
		{
			tp.color = new Vector3f(0.7f,0.7f,0.7f);
			tp.alpha = 0.99f;
		}
		else 
		{
			tp.color = new Vector3f(0.99f,0.1f,0.1f);
			tp.alpha = 0.99f;
		}
		RenderText(tp);
		
		float fCharSize = GetGLCharSizeInches(m_pERViewport, CHARSIZE_SMALL, true);
		

		sText = "Not intended for diagnostic use.";		
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		// Sets the disclaimer's share of the footer width, and the version text gets the rest.
		float ratio = 0.8586905f;
		m_pERViewport.PositionAndScale(ERViewport.Anchor.BL, 
				-0.95f, -0.96f, -1.8f*ratio, fCharSize, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0,0,0);
		tp.alpha = 0.7f;
		RenderText(tp);
		
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
								 sText, MAXCHARS, 
								 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
								 coords, texcoords, fTotalWidth, fTotalHeight); 
		m_pERViewport.PositionAndScale(ERViewport.Anchor.BL, 
				-0.95f, -0.95f, -1.8f*ratio, fCharSize, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.5f,0.5f,0.5f);
		tp.alpha = 0.99f;
		RenderText(tp);
		
		sText = "v0.96";		
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		m_pERViewport.PositionAndScale(ERViewport.Anchor.BR, 
				0.96f, -0.96f, -1.8f*(1.0f-ratio), fCharSize, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0,0,0);
		tp.alpha = 0.7f;
		RenderText(tp);
		
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
								 sText, MAXCHARS, 
								 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
								 coords, texcoords, fTotalWidth, fTotalHeight); 
		m_pERViewport.PositionAndScale(ERViewport.Anchor.BR, 
				0.95f, -0.95f, -1.8f*(1.0f-ratio), fCharSize, coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.5f,0.5f,0.5f);
		tp.alpha = 0.99f;
		RenderText(tp);
	}
	
	/**
	 * Draws the top bar with the patient name on the left and the study date on the right. It
	 * reads m_pImage, which must be set.
	 */
	void	DrawStudyOverlayText(float fHeaderHeight)
	{
		// make an alpha background for upper bar
		final float [] bannercoords = {  0,0, 1,0, 1,-1, 0,-1 }; 
		// The banner's alpha is forced to 0.7 only for the sprite, then restored for the text.
		final float [] bannertexcoords = { 0.01f,0.99f, 0.99f,0.99f, 0.99f,0.01f, 0.01f,0.01f };
		
		// Centred at 1-h/2, so a bar of height h touches the top edge.
		m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0,1-fHeaderHeight/2,2,fHeaderHeight,bannercoords,4, 1,1,m_OrientationTransform);
		float alpha = m_fGlobalAlpha;
		m_fGlobalAlpha = 0.7f;
		RenderSprite(textures[2], bannercoords, bannertexcoords);
		m_fGlobalAlpha = alpha;
		
		
		float [] fTotalWidth = {0}; 
		float [] fTotalHeight = {0}; 

		float [] fTotalWidth2 = {0}; 
		float [] fTotalHeight2 = {0}; 
		
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;

		tp.numQuads = 0;
		tp.color = new Vector3f(0,0.95f,0.8f);
		tp.alpha = 0.99f;
		
		// Text is half the header height, so the bar is two text heights tall.
		float fCharSize = fHeaderHeight / 2;
		String sText = m_pImage.GetParentSeries().GetParentStudy().GetPatientName();
		int namequads = JGLFont.RenderText(0, 0, 1, 
										 sText, MAXCHARS, 
										 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
										 coords, texcoords, fTotalWidth, fTotalHeight); 
		sText = m_pImage.GetParentSeries().GetParentStudy().GetStudyDateTime();
		int datequads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords2, texcoords2, fTotalWidth2, fTotalHeight2); 
		// The 1.8 width is split in proportion to the rendered widths: 30 and 10 give 0.75, so
		// 1.35 goes to the name and 0.45 to the date. The second string uses coords2 so both sets
		// of glyphs stay in buffers until drawn.
		float ratio = (fTotalWidth[0])/(fTotalWidth[0]+fTotalWidth2[0]);
		m_pERViewport.PositionAndScale(ERViewport.Anchor.TL, 
				-0.95f, 1-0.5f*fCharSize, -1.8f*ratio, fCharSize, coords, namequads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		m_pERViewport.PositionAndScale(ERViewport.Anchor.TR, 
				0.95f, 1-0.5f*fCharSize, -1.8f*(1.0f-ratio), fCharSize, coords2, datequads*4, fTotalWidth2[0], fTotalHeight2[0], m_OrientationTransform);

		tp._coords = coords;
		tp._texcoords = texcoords;
		tp.numQuads = namequads;
		RenderText(tp);

		tp._coords = coords2;
		tp._texcoords = texcoords2;
		tp.numQuads = datequads;
		RenderText(tp);
	}
	
	/**
	 * Lists series description and modality, then the image count only when there is more than
	 * one, spaced 1.5 character heights apart.
	 */
	void	DrawSeriesOverlayTextForImage(ERImage pImg, ERViewport pView)
	{
		if(pView==null) return;
		if(pImg==null)return;

		String sText = " "; 
		float [] fTotalWidth = {0}; 
		float [] fTotalHeight = {0}; 
		
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;

		tp.numQuads = 0;
		tp.color = new Vector3f(0,0.95f,0.8f);
		tp.alpha = 0.99f;
		
		float fCharSize = GetGLCharSizeInches(pView, CHARSIZE_SMALL, true);
		float fLineSpacing = 1.5f*fCharSize;
		
		int line = 0;
		
		sText = pImg.GetParentSeries().GetSeriesDescription();
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
										 sText, MAXCHARS, 
										 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
										 coords, texcoords, fTotalWidth, fTotalHeight); 
		pView.PositionAndScale(ERViewport.Anchor.TL, 
												-0.95f, 0.95f-line*fLineSpacing, -2, fCharSize, 
												coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		RenderText(tp); line++;
		
		sText = pImg.GetParentSeries().GetSeriesModality();
		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		pView.PositionAndScale(ERViewport.Anchor.TL, 
				-0.95f, 0.95f-line*fLineSpacing, -2, fCharSize, 
				coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		RenderText(tp); line++;
		
		
		int numimages = pImg.GetParentSeries().NumImages(); 
		if(numimages>1)
		{
			sText = Integer.toString(numimages);
			tp.numQuads = JGLFont.RenderText(0, 0, 1, 
					 sText, MAXCHARS, 
					 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
					 coords, texcoords, fTotalWidth, fTotalHeight); 
			pView.PositionAndScale(ERViewport.Anchor.TL, 
					-0.95f, 0.95f-line*fLineSpacing, -2, fCharSize, 
					coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
			RenderText(tp); line++;
		}
	}
	
	/**
	 * Draws three paired rows (name/date, description/modality, position/window-level), then
	 * download progress until the image is complete. Each pair shares the width as in
	 * DrawStudyOverlayText.
	 */
	void	DrawImageOverlayTextForImage(ERImage pImg, ERViewport pView)
	{
		if(pView==null) return;
		if(pImg==null)return;
		
		String sText = " "; 
		float [] fTotalWidth = {0}; 
		float [] fTotalHeight = {0}; 
		float [] fTotalWidth2 = {0}; 
		float [] fTotalHeight2 = {0};
		
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;

		tp.numQuads = 0;
		tp.color = new Vector3f(0,0.95f,0.8f);
		tp.alpha = 0.99f;
		
		float fCharSize = GetGLCharSizeInches(pView, CHARSIZE_SMALL, true);
		float fLineSpacing = 1.5f*fCharSize;

		int line = 0;

		sText = pImg.GetParentSeries().GetParentStudy().GetPatientName();
		int leftquads = JGLFont.RenderText(0, 0, 1, 
											 sText, MAXCHARS, 
											 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
											 coords, texcoords, fTotalWidth, fTotalHeight); 
		sText = pImg.GetParentSeries().GetParentStudy().GetStudyDateTime();
		int rightquads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords2, texcoords2, fTotalWidth2, fTotalHeight2);
		float ratio = (fTotalWidth[0])/(fTotalWidth[0]+fTotalWidth2[0]);
		pView.PositionAndScale(ERViewport.Anchor.TL, 
												-0.95f, 0.95f-line*fLineSpacing,-1.8f*ratio,fCharSize,
												coords,leftquads*4,fTotalWidth[0],fTotalHeight[0],m_OrientationTransform);
		pView.PositionAndScale(ERViewport.Anchor.TR, 
				0.95f, 0.95f-line*fLineSpacing,-1.8f*(1.0f-ratio),fCharSize,
				coords2,rightquads*4,fTotalWidth2[0],fTotalHeight2[0],m_OrientationTransform);
		
		tp._coords = coords;
		tp._texcoords = texcoords;
		tp.numQuads = leftquads; 
		RenderText(tp);
		
		tp._coords = coords2;
		tp._texcoords = texcoords2;
		tp.numQuads = rightquads; 
		RenderText(tp); line++;
		
		sText = pImg.GetParentSeries().GetSeriesDescription();
		leftquads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		sText = pImg.GetParentSeries().GetSeriesModality();
		rightquads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords2, texcoords2, fTotalWidth2, fTotalHeight2);
		ratio = (fTotalWidth[0])/(fTotalWidth[0]+fTotalWidth2[0]);
		pView.PositionAndScale(ERViewport.Anchor.TL, 
				-0.95f, 0.95f-line*fLineSpacing,-1.8f*ratio,fCharSize,
				coords,leftquads*4,fTotalWidth[0],fTotalHeight[0],m_OrientationTransform);
		pView.PositionAndScale(ERViewport.Anchor.TR, 
				0.95f, 0.95f-line*fLineSpacing,-1.8f*(1.0f-ratio),fCharSize,
				coords2,rightquads*4,fTotalWidth2[0],fTotalHeight2[0],m_OrientationTransform);
		
		tp._coords = coords;
		tp._texcoords = texcoords;
		tp.numQuads = leftquads; 
		RenderText(tp);
		
		tp._coords = coords2;
		tp._texcoords = texcoords2;
		tp.numQuads = rightquads; 
		RenderText(tp); line++;
		
		// The position is shown 1-based, for example "1/40" for ordinal 0.
		sText = Integer.toString(pImg.nOrdinal+1) + "/" + Integer.toString(pImg.GetParentSeries().NumImages());
		leftquads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords, texcoords, fTotalWidth, fTotalHeight); 
		float fWindow = pView.GetWLWindow();
		float fLevel = pView.GetWLLevel();
		// The shown window is negated for such images, matching the reversed drag in
		// ChangeWindowLevel.
		if(pImg.IsProbablyMonochrome1()) fWindow *= -1;
		sText = Integer.toString((int)fWindow) + "/" + Integer.toString((int)fLevel);
		rightquads = JGLFont.RenderText(0, 0, 1, 
				 sText, MAXCHARS, 
				 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
				 coords2, texcoords2, fTotalWidth2, fTotalHeight2);
		ratio = (fTotalWidth[0])/(fTotalWidth[0]+fTotalWidth2[0]);
		pView.PositionAndScale(ERViewport.Anchor.TL, 
				-0.95f, 0.95f-line*fLineSpacing,-1.8f*ratio,fCharSize,
				coords,leftquads*4,fTotalWidth[0],fTotalHeight[0],m_OrientationTransform);
		pView.PositionAndScale(ERViewport.Anchor.TR, 
				0.95f, 0.95f-line*fLineSpacing,-1.8f*(1.0f-ratio),fCharSize,
				coords2,rightquads*4,fTotalWidth2[0],fTotalHeight2[0],m_OrientationTransform);
		
		tp._coords = coords;
		tp._texcoords = texcoords;
		tp.numQuads = leftquads; 
		RenderText(tp);

		tp._coords = coords2;
		tp._texcoords = texcoords2;
		tp.numQuads = rightquads; 
		RenderText(tp); line++;

		// Integer percentage: 37 of 120 gives 3700/120 = 30.
		if(!pImg.IsDownloaded())
		{
			// display download progress
			int percent = 100 * pImg.GetCompletionCurrent()/pImg.GetCompletionTotal();
			sText = "Downloaded " + percent + "%";
			leftquads = JGLFont.RenderText(0, 0, 1, 
					 sText, MAXCHARS, 
					 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
					 coords, texcoords, fTotalWidth, fTotalHeight); 
			pView.PositionAndScale(ERViewport.Anchor.TL, 
					-0.95f, 0.95f-line*fLineSpacing,-1.8f,fCharSize,
					coords,leftquads*4,fTotalWidth[0],fTotalHeight[0],m_OrientationTransform);
			
			tp._coords = coords;
			tp._texcoords = texcoords;
			tp.numQuads = leftquads; 
			RenderText(tp);
			
		}
	}

	/**
	 * The first frame that sees dbg starts a one-shot timer, and messages set while it runs share
	 * its remaining time. Once it fires, the line is blank until dbg is set again.
	 */
	void	DrawDebugOverlayText()
	{
		String sText = " ";
		
		if(dbg!=null)
		{
			sText = dbg;
			if(dbg_timer==null)
			{
				// A GWT Timer runs run() once after schedule; clearing dbg_timer lets the next
				// message start a new timer.
				dbg_timer = new com.google.gwt.user.client.Timer() {
				      public void run() {
				        // time's up, reset the overlay
				    	  dbg = null;
				    	  dbg_timer = null;
				      }
				    };

				    // Schedule the timer to run once after dbg_timeout milliseconds.
				    dbg_timer.schedule(dbg_timeout);
			}
		}
		
		float [] fTotalWidth = {0}; 
		float [] fTotalHeight = {0}; 
		
		float fCharSize = GetGLCharSizeInches(m_pERViewport, CHARSIZE_SMALL, true);
		
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;

		tp.numQuads = 0;
		tp.color = new Vector3f(0.99f,0,0);
		tp.alpha = 0.99f;

		tp.numQuads = JGLFont.RenderText(0, 0, 1, 
										 sText, MAXCHARS, 
										 JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, 
										 coords, texcoords, fTotalWidth, fTotalHeight); 
		
		m_pERViewport.PositionAndScale(ERViewport.Anchor.BL, 
				-0.95f, -0.95f+1.5f*fCharSize, -2, fCharSize, 
				coords, tp.numQuads*4, fTotalWidth[0], fTotalHeight[0], m_OrientationTransform);
		
		RenderText(tp);
		
	}
	
	static Vector3f bgcolor = new Vector3f(0,0,0);
	
	/**
	 * Status -2 forces slice mode, 1 loading, 3 error, and any unknown code empty. Status 2 loads
	 * the document into a fully shown series grid, but only when coming from the welcome modes; in
	 * any other mode it keeps the current one.
	 */
	public void			UpdateView(ERDoc pDoc, int g_nStatus)
	{
		overlayTextTopLeft = null;
		switch(g_nStatus)
		{
			case -2:
				m_DisplayMode = EDisplayMode.DMSlice;
				break;
			case 1:
				m_DisplayMode = EDisplayMode.DMStudyLoad;
				break;
			case 2:
				if(m_DisplayMode==EDisplayMode.DMError || m_DisplayMode==EDisplayMode.DMStudyLoad || m_DisplayMode == EDisplayMode.DMEmpty)
				{
					InitERData(pDoc);
					m_DisplayMode = EDisplayMode.DMSeriesSelect;
					m_fSliceToSelectorTransition = 1.0f;
				}
				break;
			case 3:
				m_DisplayMode = EDisplayMode.DMError;
				break;
			default:
				m_DisplayMode = EDisplayMode.DMEmpty;
		}

		// Animation runs before drawing because it can switch the mode to DMSlice this frame.
		AnimateParameters();
		
		ClearScreen(bgcolor, 1.0f);
		
		m_mPostProj.SetLinScaler(1, 1, 1);
		m_mPostProj.SetLinTranslate(0, 0, 0); 
		
		switch(m_DisplayMode)
		{
			case  DMEmpty:
			case  DMError:
				m_fTextAlpha = 1.0f;
				m_fGlobalAlpha = 1.0f;
				DrawWelcomeOverlayText();
				break;
			case  DMStudyLoad:
			{
				m_fTextAlpha = 1.0f;
				m_fGlobalAlpha = 1.0f;
				
				// The loading effect is half an inch across, moved into the bottom-right corner
				// with a 10% margin.
				float size = GetGLCharSizeInches(m_pERViewport, 0.5f, true);
				m_mPostProj.SetLinScaler(size,size,1);
				m_mPostProj.SetLinTranslate(1-size*1.1f,-1+size*1.1f,0);
				RenderDownloadEffectForImage(null, m_pERViewport);
				DrawWelcomeOverlayText();
				break;
			}
			case DMSlice:
			{
				m_fTextAlpha = 1.0f;
				m_fGlobalAlpha = 1.0f;
				
				// The ruler is drawn after the slice so it stays on top, then the PIP and text.
				RenderImage(m_pImage, m_pERViewport, m_OrientationTransform);
				DrawRuler();
				
				RenderPIPForImage(m_pImage, m_pERViewport, m_PIPPos);
				DrawImageOverlayTextForImage(m_pImage, m_pERViewport); 
				break;
			}    
			case  DMSeriesSelect:
				RenderSeriesSelector(m_pImage, m_fStartRow);
				break;
			case  DMLocalizerSelect:
				RenderPIPSelector(m_pImage, m_fStartRow, m_PIPPos);
				break;
		}
		
		if(m_bDisplayDebug)
		{
			m_mPostProj.SetLinScaler(1, 1, 1);
	    	m_mPostProj.SetLinTranslate(0, 0, 0);
			DrawDebugOverlayText();
		}

	}

	
	/**
	 * Gives the share of the turn done: the old angle 0, the current angle 0.2π and the new angle
	 * 0.5π give 0.2/(0.2+0.3) = 0.4.
	 */
	float OrientationTransitionFromAngle(int nOrientation, int nNewOrientation, float fAngle)
	{
		float d0 = Math.abs(JMathUtils.AngleDiff(fAngle, pfOrientationAngle[nOrientation]));
		float d1 = Math.abs(JMathUtils.AngleDiff(fAngle, pfOrientationAngle[nNewOrientation]));
		return d0/(d1+d0);
	}
	
	/**
	 * A grid in projection space: the centre of the first cell plus steps along a virtual row and
	 * column. Rows and columns swap for quarter-turn orientations.
	 */
	public class LayoutParams
	{
		public Vector3f topleft, right, down;
		public int nVirtCols, nVirtRows;
		public LayoutParams(Vector3f tl, Vector3f r, Vector3f d, int rows, int cols)
		{
			topleft = tl;
			right = r;
			down = d;
			nVirtRows = rows;
			nVirtCols = cols;
		}
	}
	
	/**
	 * Builds the grid for an orientation. For index 0 with 4 columns and 3 rows, the first cell is
	 * at (-0.75, 0.667), "right" is (0.5, 0) and "down" is (0, -0.667). The other cases start from
	 * another corner and turn the steps to match.
	 */
	LayoutParams LayoutParamsForOrientation(int nOrientation)
	{
		final int nCols = m_nSelectorCols;
		final int nRows = m_nSelectorRows;
		final float fXStep = 2.0f/nCols;
		final float fYStep = -(2.0f/nRows);
		final Vector3f topleft, right, down;
		final int nVirtCols, nVirtRows;
		switch(nOrientation)
		{
			case 0:
				topleft = new Vector3f(-1 + 2.0f/nCols/2, 1 - 2.0f/nRows/2, 0);
				right = new Vector3f(fXStep, 0, 0);
				down = new Vector3f(0, fYStep, 0);
				nVirtCols = nCols;
				nVirtRows = nRows;
				break;
			case 1:
				topleft = new Vector3f(1 - 2.0f/nCols/2, 1-2.0f/nRows/2, 0);
				right = new Vector3f(0, fYStep, 0);
				down = new Vector3f(-fXStep, 0, 0);
				nVirtCols = nRows;
				nVirtRows = nCols;
				break;
			case 2:
				topleft = new Vector3f(1 - 2.0f/nCols/2, -1 + 2.0f/nRows/2, 0);
				right = new Vector3f(-fXStep, 0, 0);
				down = new Vector3f(0, -fYStep, 0);
				nVirtCols = nCols;
				nVirtRows = nRows;
				break;
			case 3:
				topleft = new Vector3f(-1 + 2.0f/nCols/2, -1 + 2.0f/nRows/2, 0);
				right = new Vector3f(0, -fYStep, 0);
				down = new Vector3f(fXStep, 0, 0);
				nVirtCols = nRows;
				nVirtRows = nCols;
				break;
			default:
				return null;
		}
		
		// New vectors are made on every call, so callers may change them (ScrollSelector
		// normalizes down). Rows are nudged 5% and packed at 90% of their pitch.
		topleft.inc(down.mul(0.05f));
		down.scl(fShrinkThumb);
		return new LayoutParams(topleft, right, down, nVirtRows, nVirtCols);
	}
	
	/**
	 * Turns inches into pixels through m_fPPI, then into a share of half the pixel rows, because
	 * projection space spans -1 to 1. For example, 0.063 in at 100 PPI on 750 rows gives 6.3/375 =
	 * 0.0168, before scaling for screen size.
	 */
	float GetGLCharSizeInches(ERViewport pView, float fInches, boolean bScaleForScreenSize) 
	{	
		float fPixelRows;
		// During a turn, the row count is blended between the two orientations, so text size
		// changes smoothly.
		if(m_nNewOrientation==m_nOrientation)
			fPixelRows = pView.GetPixelRows(m_nOrientation);
		else
		{
			float fOrientationTransition = OrientationTransitionFromAngle(m_nOrientation, m_nNewOrientation, m_fOrientationAngle);
			fPixelRows = (1.0f-fOrientationTransition)*pView.GetPixelRows(m_nOrientation) + 
							fOrientationTransition*pView.GetPixelRows(m_nNewOrientation);
		}
	    float fPixels = (fInches)*m_fPPI;
	    // zoom=1 expands to +1/-1 screen pixels
		float fCharSize = fPixels/(fPixelRows/2);
		if(bScaleForScreenSize) fCharSize*=m_fTextSizeScaler;
	    return fCharSize;
	}
	
	/**
	 * The series range last sent to the document. -1 means nothing has been sent, and the first
	 * call then covers every series.
	 */
	int nLastStart = -1;
	int nLastEnd = -1;
	
	void	SelectorViewPriorities()
	{
		if(nLastStart<0 || nLastEnd<0)
		{
			nLastStart = 0;
			nLastEnd = m_pStudy.NumSeries();
		}
		m_pDoc.SelectorViewPriorities(m_pStudy.nOrdinal, nLastStart, nLastEnd);
	}
	
	/**
	 * Clamps the range to the study and forwards only a changed range. RenderSelector calls this
	 * every idle frame, so unchanged ranges are not sent again.
	 */
	void	SelectorViewPriorities(int nStart, int nEnd)
	{
		nStart = Math.max(nStart, 0);
		nEnd = Math.min(nEnd, m_pStudy.NumSeries());
		if(nStart!=nLastStart || nEnd!=nLastEnd)
		{
			nLastStart = nStart;
			nLastEnd = nEnd;
			SelectorViewPriorities();
		}
	}
	
	void	ImageViewPriorities()
	{
		if(m_pImage==null) return;
		int nImage = m_pImage.nOrdinal;
        int nSeries = m_pImage.GetParentSeries().nOrdinal;
    	m_pDoc.ImageViewPriorities(m_pStudy.nOrdinal, nSeries, nImage);
	}
	
	/**
	 * Picks the cell centre nearest the click, from the layout at the current whole row.
	 */
	void SelectSeriesAt(Vector3f click)
	{
		// ignore clicks while the selector rows are still moving
		if(Math.abs(m_fStartRow - Math.floor(m_fStartRow))>0.01f) return;
		
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		int nSelection = -1;
		int nToDisplay = lp.nVirtCols*lp.nVirtRows;
		float mindist = 2.0f;
		int nStart = (int)Math.floor(m_fStartRow)*lp.nVirtCols;
		int nEnd = Math.min(nStart + nToDisplay, m_pStudy.NumSeries());
		for(int nSeries = nStart; nSeries<nEnd; nSeries++)
		{
			int i = (nSeries - nStart)/lp.nVirtCols;
			int j = (nSeries - nStart)%lp.nVirtCols;
			Vector3f offset = lp.topleft.add(lp.down.mul(i)).add(lp.right.mul(j));
			if(click.sub(offset).len()<mindist)
			{
				mindist = click.sub(offset).len();
				nSelection = nSeries;
			}
		}
		// Accepts the click only within half of one diagonal step. With a right step of (0.5, 0)
		// and a down step of (0, -0.6), the radius is about 0.39.
		if(mindist<lp.right.add(lp.down).len()/2 && nSelection>=0) SelectSeries(nSelection);
	}
	
	/**
	 * Same hit test as SelectSeriesAt, run over the series' localizer images.
	 */
	void SelectLocalizerAt(Vector3f click)
	{
		// ignore clicks while the selector rows are still moving
		if(Math.abs(m_fStartRow - Math.floor(m_fStartRow))>0.01f) return;
		
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		int nSelection = -1;
		int nToDisplay = lp.nVirtCols*lp.nVirtRows;
		float mindist = 2.0f;
		int nStart = (int)Math.floor(m_fStartRow)*lp.nVirtCols;
		int nEnd = Math.min(nStart + nToDisplay, m_pImage.GetParentSeries().m_PIPs.length);
		for(int nSeries = nStart; nSeries<nEnd; nSeries++)
		{
			int i = (nSeries - nStart)/lp.nVirtCols;
			int j = (nSeries - nStart)%lp.nVirtCols;
			Vector3f offset = lp.topleft.add(lp.down.mul(i)).add(lp.right.mul(j));
			if(click.sub(offset).len()<mindist)
			{
				mindist = click.sub(offset).len();
				nSelection = nSeries;
			}
		}
		if(mindist<lp.right.add(lp.down).len()/2 && nSelection>=0) SelectLocalizer(nSelection);
	}
	
	/**
	 * A negative speed starts the fade back to the slice, and AnimateParameters sets DMSlice when
	 * it ends. Resetting the stamp makes the first frame measure from this call.
	 */
	public void SelectLocalizer(int nSelection)
	{
		m_pImage.GetParentSeries().m_nPIP = nSelection;
        ImageViewPriorities();
        m_fSliceToSelectorSpeed = -0.001f;
		m_AnimTimeStamp.Update();
	}
	
	/**
	 * Choosing the series already shown keeps the current image and view. Any other series starts
	 * at its first image with a fresh view and ruler.
	 */
	public void SelectSeries(int nSelection)
	{
		if(m_pStudy.GetSeries(nSelection)!=m_pImage.GetParentSeries()) 
		{
			m_pImage = m_pStudy.GetSeries(nSelection).GetImage(0);
			m_pERViewport.ResetToSlice(m_pImage, m_nOrientation, 15, false);
			ResetRuler();
		}
        ImageViewPriorities();
        m_fSliceToSelectorSpeed = -0.001f;
        
        EPVWeb.ToImageView(nSelection);
		m_AnimTimeStamp.Update();
	}
	
	/**
	 * The mode switches at once, and the positive speed raises the blend to 1, at first about
	 * 0.016 per 16 ms frame.
	 */
	public void 	ToSeriesSelector()
	{
		m_DisplayMode = EDisplayMode.DMSeriesSelect;
        SelectorViewPriorities();
		m_fSliceToSelectorSpeed = 0.001f;
		m_AnimTimeStamp.Update();
	}
	
	/**
	 * Returns false and changes nothing when the series has no selected localizer.
	 */
	public boolean ToPIPSelector()
	{
		if(m_pImage.GetParentSeries().m_nPIP<0) return false;
		
		m_DisplayMode = EDisplayMode.DMLocalizerSelect;
		m_fSliceToSelectorSpeed = 0.001f;
		m_AnimTimeStamp.Update();
		return true;
	    
	}
    
	
	/**
	 * Turns a drag into rows: the part of the delta along "down", divided by the row pitch, and
	 * negated so the content follows the finger. A drag of 0.3 with a 0.6 pitch moves half a row.
	 */
	void ScrollSelector(Vector3f delta)
	{
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
        float fDown = lp.down.len(); 
        lp.down.nrm();
        // vertical delta along the projection
		float fDelta = delta.dot(lp.down);
		float fRowDelta = -fDelta/fDown;
		
		// Total rows is the item count divided by columns, rounded up: 10 items in 4 columns gives
		// 3 rows.
		int total_rows = 1;
		int max_series = m_pStudy.NumSeries();
		if(m_DisplayMode == EDisplayMode.DMLocalizerSelect)
		{
			max_series = m_pImage.GetParentSeries().m_PIPs.length;
		}
		while(total_rows*lp.nVirtCols<max_series) total_rows++;
		// With 3 rows visible as well, the last whole start row is 0.
		float maxrows = Math.max(0, total_rows - lp.nVirtRows);
		// Allows 0.4 rows of overscroll at both ends. AnimateParameters then snaps it back: -0.4
		// has fraction 0.6 and rises to 0, and maxrows+0.4 has fraction 0.4 and falls to maxrows.
		m_fStartRow = Math.max(-0.4f,Math.min(m_fStartRow+fRowDelta,maxrows+0.4f));
		SelectorViewPriorities();
	}
}
