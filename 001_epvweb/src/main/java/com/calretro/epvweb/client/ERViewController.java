/*
 * Turns raw pointer, touch and wheel input into viewer actions: touch positions are stored per
 * touch in several coordinate frames, then click, drag, pinch and wheel handlers read them and
 * call into the view according to its display mode. UpdateTouch and TimestampTouch fill each
 * ERTouch; SingleClick, SingleDrag, DoubleDrag and TouchEnd then read that state, and the click
 * handler defers its final choice through a timer so a second click can turn it into a double
 * click. State shared across calls includes the last scroll position, the last pinch centre and
 * distance (negative meaning "no baseline yet"), the ruler hit cached for the current drag, and
 * the wheel and double-click flags.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.user.client.Timer;

public class ERViewController {

	ERViewMobile view;

	static float fClickTime = 200;
	static float fDoubleClickTime = 500;
	static float fClickTolerance = 0.12f;
	static float fScrollTolerance = 0.75f;
	static float fScrollStepSize = 0.18f;
	static float fSwipeTime = 500;
	static float fZoomScaler = 0.1f;

	boolean m_bWaitingForDoubleClick = false;
	boolean m_bDoubleClicked = false;

	/**
	 * Registers itself with the view and fills every touch slot; m_Touches is already allocated by
	 * its field initializer before this body runs.
	 */
	public ERViewController(ERViewMobile _view) {
		view = _view;
		view.SetUI(this);
		for(int i=0; i<MAXTOUCHES; i++)
			m_Touches[i] = new ERTouch();
	}


	/**
	 * True while the first touch is dragging or for the 2 * fClickTime ms after a selector wheel
	 * event, when m_bWheeling is still set.
	 */
	public boolean IsActive() {
		return  m_Touches[0].bDragging || m_bWheeling;
	}


	/**
	 * Moves through the series in whole steps of fScrollStepSize inches. With m_fPPI 100 the
	 * threshold is 18 px, and a delta of -40 gives signum 1 and floor(40/18) = 2, so
	 * StepSeries(2). The last position moves only when a step happens, so smaller moves add up
	 * across calls.
	 */
	void ScrollSeries(float scrollpos) {
		float threshold = fScrollStepSize * view.m_fPPI;
		float delta = scrollpos - m_fLastScrollPos;
		if(Math.abs(delta) > threshold) {
			int signum = (delta < 0) ? 1 : -1 ;
			int steps = signum * (int)Math.floor( Math.abs(delta) / threshold );
			view.StepSeries(steps);
			m_fLastScrollPos = scrollpos;
		}
	}

	
	/**
	 * Runs once the double-click window set in SingleClick has expired, and clears the wait flag
	 * so the next click arms a new timer.
	 */
	public void OnDoubleClickTimer() {
		if(m_bDoubleClicked)
			PerformDoubleClick();
		else
			PerformSingleClick();
		m_bWaitingForDoubleClick = false;
	}

	public void SingleClick() {

		Vector3f swipe = new Vector3f(0, 0, 0);
		boolean bSwiping = false;
		boolean bClicking = false;

		//check if we're swiping
		long passed_global = view.m_GlobalTimeStamp.Elapsed();
		// A release within fSwipeTime ms of the touch timestamp counts as a swipe, measured in
		// frame 3 from the down point to the current point.
		if(passed_global - m_Touches[0].global_ms < fSwipeTime) {
			bSwiping = true;
			swipe = m_Touches[0].Current(3).sub(m_Touches[0].Down(3));
		}

		//check if we haven't moved too far for a double click
		if(passed_global - m_Touches[0].global_ms < fClickTime && m_Touches[0].bClicking) {
			bClicking = true;
		}
		if(bClicking) {
			//so we'll go into double click waiting mode or double click
			if(m_bWaitingForDoubleClick) 
			{
				m_bDoubleClicked = true;
				m_bWaitingForDoubleClick = false;
			} else {
				m_bDoubleClicked = false; m_bWaitingForDoubleClick = true;
				//schedule a double click timer here
				Timer timer = new Timer() {
					public void run() {
						OnDoubleClickTimer();
					}
				};
				timer.schedule((int)fDoubleClickTime); 							
			}
		} else if(bSwiping) {
			switch(view.m_DisplayMode) {
			case DMSeriesSelect:				
				if( ( (swipe.x <  -1.5 && Math.abs(swipe.y) < 0.5)  || (Math.abs(swipe.y) >  1.5 && Math.abs(swipe.x) > 1.5) ))
				{
					//swipes currently trigger no action
				}
				break;
			case DMSlice:
				break;
			default:
				if( (swipe.x <  -1.5 && Math.abs(swipe.y) < 0.5))
				{
					//swipes currently trigger no action
				}
				break;
			}
		}
	}




	/**
	 * Acts on the current frame-1 position of the first touch. In slice mode, a click on the PIP
	 * area currently shown tries the PIP selector, and goes to the study view if that returns
	 * false or the click was elsewhere.
	 */
	public void PerformSingleClick() {
		switch(view.m_DisplayMode) {
		case DMSeriesSelect:
			{
				Vector3f clickpos = m_Touches[0].Current(1);
				view.SelectSeriesAt(clickpos);
			}
			break;
			
		case DMSlice:
			{
				ERViewMobile.EPIPPosition PIPClick =  view.CoordsInPIP(m_Touches[0].Current(1));
				if(view.m_PIPPos != ERViewMobile.EPIPPosition.PIP_NONE && view.m_PIPPos == PIPClick ) {
					//change mode to next series
					if( view.ToPIPSelector() ) {
						break;
					}
				} 
				EPVWeb.ToStudyView();	
			}
			break;
			
		case DMLocalizerSelect:
			{
				Vector3f clickpos = m_Touches[0].Current(1);
				view.SelectLocalizerAt(clickpos);
			}
			break;
			
		}		
	}

	public void PerformDoubleClick() {
		switch(view.m_DisplayMode) {
		case DMSeriesSelect:
			{
				Vector3f clickpos = m_Touches[0].Current(1);
				view.SelectSeriesAt(clickpos);
			}
			break;

			
		case DMSlice:
			{
				ERViewMobile.EPIPPosition PIPClick =  view.CoordsInPIP(m_Touches[0].Current(1));
				// A double click on a PIP corner toggles it: the corner already shown is hidden,
				// any other corner becomes the shown one.
				if(PIPClick != ERViewMobile.EPIPPosition.PIP_NONE) {
					if(view.m_PIPPos == PIPClick) {
						view.m_PIPPos = ERViewMobile.EPIPPosition.PIP_NONE;
					} else {
						view.m_PIPPos = PIPClick;
					}
				} else {
					//flip if in edges, otherwise reset
					float x_pix = m_Touches[0].Down(2).x;
					float x_ogl = m_Touches[0].Down(3).x;
					float x_pixfromedge = x_pix / x_ogl  -  Math.abs(x_pix);

					float y_pix = m_Touches[0].Down(2).y;
					float y_ogl = m_Touches[0].Down(3).y;
					float y_pixfromedge = y_pix / y_ogl  -  Math.abs(y_pix);
					int ruler = view.m_pRuler.IsProjPointOn( m_Touches[0].Current(1) );
					// Checks run in order, so an edge hit flips the image even when a ruler point
					// lies under the click.
					if( x_pixfromedge < fScrollTolerance * view.m_fPPI ) { //flip X
						view.FlipX();
					} else if( y_pixfromedge < fScrollTolerance * view.m_fPPI ) { //flip Y
						view.FlipY();
					} else if( ruler >= 0 ) { //reset Ruler
						view.ResetRuler();
					} else { //reset Viewport
						view.ResetImageView();
					}
				}
			}
			break;
			
		}				
	}	

	

	boolean m_bWheeling = false;
	/**
	 * Selector modes scroll by 0.05 units per wheel unit and keep IsActive true for 400 ms with
	 * the default fClickTime; slice mode clamps dy to one step either way, so a wheel delta of 120
	 * still steps by 1.
	 */
	public void ScrollWheelHandler(int fixX, int fixY, int dy) {
		switch(view.m_DisplayMode) {
		case DMSeriesSelect:
		case DMLocalizerSelect:
			{
				m_bWheeling = true;
				Vector3f delta = new Vector3f(0, dy*0.05f, 0);
				view.ScrollSelector(delta);
				Timer timer = new Timer() {
					public void run() {
						m_bWheeling = false;
					}
				};
				timer.schedule( 2 * (int)fClickTime);						

			}
			break;
			
		case DMSlice:
			//make sure dy is no more than one
			if(dy > 0) dy = 1;
			if(dy < 0) dy = -1;
			view.StepSeries(dy);
			break;
		}				
	}

	/**
	 * Ruler point hit by the current drag: -1 means not yet tested, -2 marks a rotation drag so
	 * later events skip the ruler; TouchEnd resets it to -1.
	 */
	int rulerPoint = -1;
	public void SingleDrag(int nWhichButtons) {

		switch(view.m_DisplayMode) {
		case DMSeriesSelect:
		case DMLocalizerSelect:
			{
				Vector3f delta = m_Touches[0].Current(1).sub(m_Touches[0].Previous(1));
				view.ScrollSelector(delta);
			}
			break;
			
		case DMSlice:
			{
				float x_pix = m_Touches[0].Down(2).x;
				float x_ogl = m_Touches[0].Down(3).x;	
				float x_pixfromedge = x_pix / x_ogl  -  Math.abs(x_pix);

				float y_pix = m_Touches[0].Down(2).y;
				float y_ogl = m_Touches[0].Down(3).y;	
				float y_pixfromedge = y_pix / y_ogl  -  Math.abs(y_pix);


				// Tested once per drag at the down point and cached, so a drag that leaves the
				// ruler keeps moving the same point.
				if(rulerPoint == -1) rulerPoint = view.m_pRuler.IsProjPointOn( m_Touches[0].Down(1) );
				if( x_pixfromedge < fScrollTolerance *  view.m_fPPI)
				{
					float scrollpos = m_Touches[0].Current(2).y;
					ScrollSeries( scrollpos );
				} else if( rulerPoint < 0 && y_pixfromedge < fScrollTolerance *  view.m_fPPI ) {
					//rotate viewport
					view.ChangeViewportRotation(m_Touches[0].Previous(1), m_Touches[0].Current(1) );
					rulerPoint = -2;
				} else if(nWhichButtons == 3 || nWhichButtons == 4) {

					Vector3f delta = new Vector3f(0,0,0);
					Vector3f fixpoint = m_Touches[0].Down(1).cpy();

					// The first event after a touch-down only records the baseline
					// (m_fLastDistance is -1 after a down update) and returns without zooming.
					if(m_fLastDistance < 0) {
						m_fLastDistance = 1.0f;
						m_LastCenter = fixpoint.cpy();
						return;
					}
					//zoom smoothly
					float dy = m_Touches[0].Current(0).y - m_Touches[0].Previous(0).y;
					// Exponential zoom about the stored down point: with m_nFBHeight 1000, an
					// upward move of 50 px (dy = -50) gives exp(0.5) ≈ 1.65, and the opposite move
					// gives ≈ 0.61. The pan delta stays zero.
					float factor = (float)Math.exp( -dy / (fZoomScaler * view.m_nFBHeight)  );
					view.PanAndZoom(delta, m_LastCenter, factor);
				} else if(nWhichButtons == 2) {
					Vector3f delta = m_Touches[0].Current(2).sub(m_Touches[0].Previous(2));
					// Dividing by the framebuffer width makes the window/level change independent
					// of screen size.
					delta.scl(1.0f / view.m_nFBWidth);
					view.ChangeWindowLevel(delta);
				} else if(nWhichButtons == 1) {
					Vector3f newCenter = m_Touches[0].Current(1);
					if(m_fLastDistance < 0) {
						m_fLastDistance = 1.0f; //just a guard
						m_LastCenter = newCenter.cpy();
						return;
					}
					Vector3f delta = newCenter.sub(m_LastCenter);
					m_LastCenter = newCenter.cpy();
					if(rulerPoint < 0) {
						float factor = 1.0f;
						view.PanAndZoom(delta, newCenter, factor);
					} else {
						view.DragRuler(rulerPoint,  delta);						
					}
				}
			}
			break;
			
		}
	}
	
	/**
	 * Pinch: the midpoint of the two frame-0 touches drives the pan and the ratio of their
	 * distances the zoom. The first call after a touch-down only stores the baseline. Zoom applies
	 * only while the fingers are more than a tenth of the framebuffer width apart: at width 800, a
	 * 60 px gap gives 0.075, so factor stays 1. The baseline is updated in every display mode,
	 * though only slice mode acts on it.
	 */
	public void DoubleDrag() {
		Vector3f newCenter = m_Touches[0].Current(0).add(m_Touches[1].Current(0)).mul(0.5f);
		float newDistance = m_Touches[1].Current(0).sub(m_Touches[0].Current(0)).len();

		if(m_fLastDistance < 0) {
			m_fLastDistance = newDistance;
			m_LastCenter = newCenter;
			return;
		}

		float factor = 1;
		if(newDistance / view.m_nFBWidth > 0.1f)
			factor = newDistance / m_fLastDistance;

		Vector3f delta = newCenter.sub(m_LastCenter);

		switch(view.m_DisplayMode) {
		case DMSlice:
			view.PanAndZoom(delta, newCenter, factor);
			break;

		}

		m_LastCenter = newCenter;
		m_fLastDistance = newDistance;
	}


	static public int MAXTOUCHES = 2;
	ERTouch[] m_Touches = new ERTouch[MAXTOUCHES];
	float m_fLastScrollPos;
	Vector3f m_LastCenter;
	float m_fLastDistance;

	/**
	 * Stores one touch sample in four frames: 0 raw pixels (doubled on retina iPhones), 1
	 * normalised to -1..1 with y up (width 800, x 600 gives 0.5), 2 centred pixels and 3
	 * normalised, both passed through the inverse orientation transform. Out-of-range touch or
	 * slot indices are ignored.
	 */
	public void UpdateTouch(int nTouch, int nWhich, float x, float y, float z) {
		if(nTouch < 0 || nTouch >= MAXTOUCHES) return;
		if(nWhich < 0 || nWhich > 2) return;

		if(view.m_DeviceType == ERViewMobile.EDeviceType.DT_IPHONE_RETINA) {
			x *= 2; y *= 2;
		}
		m_Touches[nTouch].vCoords[nWhich][0].x = x;
		m_Touches[nTouch].vCoords[nWhich][0].y = y;
		m_Touches[nTouch].vCoords[nWhich][0].z = z;

		m_Touches[nTouch].vCoords[nWhich][1].x =        ( x - view.m_nFBWidth/2) /  (view.m_nFBWidth/2);
		m_Touches[nTouch].vCoords[nWhich][1].y =  -1 *  ( y - view.m_nFBHeight/2) / (view.m_nFBHeight/2);
		m_Touches[nTouch].vCoords[nWhich][1].z =        z;

		Vector3f tmp = new Vector3f();
		tmp.x = x - view.m_nFBWidth/2;
		tmp.y = -1 *  ( y - view.m_nFBHeight/2);
		tmp.z = z;

		m_Touches[nTouch].vCoords[nWhich][2] = view.m_InvOrientationTransform.tra(tmp);
		m_Touches[nTouch].vCoords[nWhich][3] = view.m_InvOrientationTransform.tra(m_Touches[nTouch].vCoords[nWhich][1]);
		
		if(nWhich > 0) m_Touches[nTouch].bDragging = true;
		if(nWhich == 1 && m_Touches[nTouch].bClicking) {
			float d = m_Touches[nTouch].vCoords[1][0].sub(m_Touches[nTouch].vCoords[0][0]).len();	
			if( d > fClickTolerance *  view.m_fPPI) 
				m_Touches[nTouch].bClicking = false;
		}
		// A down update on the first touch starts a new gesture: it clears dragging, re-arms click
		// detection and resets the scroll baseline.
		if(nTouch == 0 && nWhich == 0) { m_Touches[nTouch].bDragging = false; m_Touches[nTouch].bClicking = true; m_fLastScrollPos = m_Touches[nTouch].vCoords[nWhich][2].y; }
		// Any down update clears the pan and pinch baseline so the next drag reseeds it.
		if(nWhich == 0) { m_fLastDistance = -1; }

	}

	public void TimestampTouch(int nTouch) {
		// With MAXTOUCHES 2 only touch 0 passes this check, so only the first touch gets a
		// timestamp.
		if(nTouch < 0 || nTouch >= MAXTOUCHES-1) return;
		m_Touches[nTouch].TimeStamp( view.m_GlobalTimeStamp.Elapsed() );
	}

	public void TouchEnd() {
		for(int i=0; i<MAXTOUCHES;i++)
			m_Touches[i].bDragging = false;
		rulerPoint = -1;
	}

}
