package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JMathUtils;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

//-------------------------------------------------------------------
// The camera of one view: an orthographic camera looking at a slice.
//
// Spaces: world (mm) -> local (camera: x right, y up, z toward the viewer,
// origin at the view centre on the slice plane) -> projected (x, y in -1..1,
// y up, the canvas edges at +-1).
//   World -> projected = mLocalToProj * orient * m_mTransform * mWorldToLocal
// where m_mTransform = flips * in-plane rotation and orient is the device
// orientation the caller passes in (ERViewMobile.m_OrientationTransform).
// The view shows image row 0 at the top: local y = minus the image's column
// direction.
// Size: GetSize() is the world half-extent along the shorter canvas side
// (aspect = height / width); the longer side shows size / aspect.
// Animated values keep a wanted value (m_f...Want..., want size/position/WL)
// that ERViewMobile.AnimateParameters eases the current value towards.
//

public class ERViewport {

	public enum Anchor { MC, BC, BL, BR, TL, TR }

	public float m_fRotateAngle = 0, m_fWantRotateAngle = 0;	// radians; want < 0 = snap to a quarter turn
	public float m_fXFlip = 1, m_fWantXFlip = 1;				// 1 or -1, between while animating
	public float m_fYFlip = 1, m_fWantYFlip = 1;

	public Matrix4x4f mWorldToLocal, m_mTransform, mLocalToProj;

	int m_nWidth, m_nHeight;
	float m_fAspect;

	Vector3f m_vPosition, m_vWantPosition;
	Matrix4x4f m_mOrientation;	// rows: world directions of local x, y, z
	float m_fSize, m_fWantSize, m_fFitSize, m_fMargin = 0;
	float m_fWindow = 256, m_fLevel = 128, m_fWantWindow = 256, m_fWantLevel = 128;
	ERImage m_pImage;

	public ERViewport(int x, int y, int w, int h, Vector3f camPos, Matrix4x4f orient, boolean bPerspective, float fAspect, int nFieldOfView)
	{
		m_nWidth = w; m_nHeight = h;	// x, y unused; bPerspective: every caller passes false
		m_fAspect = fAspect;
		m_vPosition = camPos.cpy();
		m_vWantPosition = camPos.cpy();
		m_mOrientation = new Matrix4x4f(orient);
		m_fSize = m_fWantSize = m_fFitSize = nFieldOfView / 2.0f;
		RefreshTransform();
	}

	float HalfWidth() { return (m_fAspect < 1) ? m_fSize / m_fAspect : m_fSize; }
	float HalfHeight() { return (m_fAspect < 1) ? m_fSize : m_fSize * m_fAspect; }

	public void RefreshTransform()
	{
		mWorldToLocal = new Matrix4x4f(m_mOrientation);
		mWorldToLocal.SetLinTranslate(m_mOrientation.tra(m_vPosition).mul(-1));
		Matrix4x4f flip = new Matrix4x4f();
		flip.SetLinScaler(m_fXFlip, m_fYFlip, 1);
		m_mTransform = flip.multiply(Matrix4x4f.createRotationMatrix(0, 0, m_fRotateAngle));
		mLocalToProj = new Matrix4x4f();
		mLocalToProj.SetLinScaler(1 / HalfWidth(), 1 / HalfHeight(), 1 / m_fSize);
	}

	public Matrix4x4f GetWorldToProjected(Matrix4x4f mOrientation)
	{
		return mLocalToProj.multiply(mOrientation.multiply(m_mTransform.multiply(mWorldToLocal)));
	}

	public Matrix4x4f GetProjToWorld(Matrix4x4f mInvOrientation)
	{
		return mWorldToLocal.inverse(true).multiply(m_mTransform.inverse(true).multiply(mInvOrientation.multiply(mLocalToProj.inverse(true))));
	}

	public Vector3f BasisR3() { return m_mOrientation.r3(); }
	public Vector3f GetPosition() { return m_vPosition; }
	public float GetSize() { return m_fSize; }

	// pixel rows of the canvas as seen in the given device orientation (odd = turned by 90 degrees)
	public float GetPixelRows(int nOrientation) { return (nOrientation % 2 == 0) ? m_nHeight : m_nWidth; }

	public void ChangeCanvasSize(int w, int h, float fAspect)
	{
		m_nWidth = w; m_nHeight = h;
		m_fAspect = (fAspect < 0) ? (float)h / w : fAspect;
		RefreshTransform();
	}

	// points the camera at the centre of the slice, image rows running down the screen
	public void LookAtSlice(ERImage pImg, boolean bAnimate)
	{
		m_pImage = pImg;
		Vector3f o = pImg.VoxelSpaceToWorldSpace(new Vector3f(0, 0, 0));
		Vector3f right = pImg.VoxelSpaceToWorldSpace(new Vector3f(1, 0, 0)).sub(o);
		Vector3f up = o.sub(pImg.VoxelSpaceToWorldSpace(new Vector3f(0, 1, 0)));
		right.nrm(); up.nrm();
		m_mOrientation.r1(right);
		m_mOrientation.r2(up);
		m_mOrientation.r3(right.crs(up));
		m_vWantPosition = pImg.VoxelSpaceToWorldSpace(new Vector3f(pImg.SizeX() / 2.0f, pImg.SizeY() / 2.0f, 0));
		if(!bAnimate) m_vPosition = m_vWantPosition.cpy();
		RefreshTransform();
	}

	// looks at the slice with its default W/L, no rotation or flip, fitted with a margin of nMargin percent
	public void ResetToSlice(ERImage pImg, int nOrientation, int nMargin, boolean bAnimate)
	{
		LookAtSlice(pImg, bAnimate);
		SetWindowLevelForImage(pImg, bAnimate);
		m_fWantRotateAngle = 0; m_fWantXFlip = 1; m_fWantYFlip = 1;
		if(!bAnimate) { m_fRotateAngle = 0; m_fXFlip = 1; m_fYFlip = 1; }
		m_fMargin = nMargin / 100.0f;
		SetFit(nOrientation, bAnimate, -1, 0);
	}

	float FitSize(int nOrientation)
	{
		Vector3f dim = m_pImage.GetDimension();
		float w = dim.x / 2, h = dim.y / 2;
		if(nOrientation % 2 == 1) { float t = w; w = h; h = t; }
		float s = (m_fAspect < 1) ? Math.max(h, w * m_fAspect) : Math.max(w, h / m_fAspect);
		return s * (1 + m_fMargin);
	}

	// sizes the view to fit the slice; while the device turns, blends the fits of both orientations by t
	public void SetFit(int nOrientation, boolean bAnimate, int nNewOrientation, float t)
	{
		float fFit = FitSize(nOrientation);
		if(nNewOrientation >= 0) fFit = (1 - t) * fFit + t * FitSize(nNewOrientation);
		m_fFitSize = m_fWantSize = fFit;
		if(!bAnimate) m_fSize = fFit;
		RefreshTransform();
	}

	public void SetWindowLevelForImage(ERImage pImg, boolean bAnimate)
	{
		SetWindowLevel(pImg.GetDefaultWLWindow(), pImg.GetDefaultWLLevel(), bAnimate);
	}

	public void SetWindowLevel(float fWindow, float fLevel, boolean bAnimate)
	{
		m_fWantWindow = fWindow; m_fWantLevel = fLevel;
		if(!bAnimate) { m_fWindow = fWindow; m_fLevel = fLevel; }
	}

	public float GetWLWindow() { return m_fWindow; }
	public float GetWLLevel() { return m_fLevel; }
	public float GetWantWLWindowChange() { return m_fWantWindow - m_fWindow; }
	public float GetWantWLLevelChange() { return m_fWantLevel - m_fLevel; }
	public void ChangeWindowLevel(float dw, float dl) { m_fWindow += dw; m_fLevel += dl; }

	// factor by which the size must change to reach the wanted size
	public float GetSizeChangeNeeded() { return m_fWantSize / m_fSize; }

	public void ChangeZoom(float fFactor, boolean bRefresh)
	{
		m_fSize *= fFactor;
		if(bRefresh) RefreshTransform();
	}

	public Vector3f GetPosChangeNeeded() { return m_vWantPosition.sub(m_vPosition); }

	// moves the camera by a world delta (pVol: the volume in view)
	public void ChangePosition(Vector3f delta, JVolume pVol, boolean bRefresh)
	{
		m_vPosition.inc(delta);
		if(bRefresh) RefreshTransform();
	}

	// the point of the slice plane nearest to pos that lies within the slice
	static Vector3f Limit(JVolume pVol, Vector3f pos)
	{
		Vector3f v = pVol.WorldSpaceToVoxelSpace(pos);
		v.x = Math.max(0, Math.min(v.x, pVol.SizeX()));
		v.y = Math.max(0, Math.min(v.y, pVol.SizeY()));
		v.z = 0;
		return pVol.VoxelSpaceToWorldSpace(v);
	}

	// drags the slice by a projected delta; the view centre eases back within the slice afterwards
	public void Move2DProj(Matrix4x4f mInvOrientation, Vector3f deltaProj, ERImage pImg)
	{
		Matrix4x4f p2w = GetProjToWorld(mInvOrientation);
		m_vPosition.dec(p2w.tra_h(deltaProj).sub(p2w.tra_h(new Vector3f(0, 0, 0))));
		m_vWantPosition = Limit(pImg, m_vPosition);
		RefreshTransform();
	}

	// magnifies by fFactor (> 1 = closer) keeping the slice point under fixProj in place;
	// the size eases back to between a twentieth of the fit and the fit afterwards
	public void Zoom2DFactor(Matrix4x4f mInvOrientation, Vector3f fixProj, float fFactor, ERImage pImg)
	{
		Vector3f fix = GetProjToWorld(mInvOrientation).tra_h(fixProj);
		ChangeZoom(1 / fFactor, false);
		m_vPosition = fix.add(m_vPosition.sub(fix).mul(1 / fFactor));
		m_fWantSize = Math.max(m_fFitSize / 20, Math.min(m_fSize, m_fFitSize));
		m_vWantPosition = Limit(pImg, m_vPosition);
		RefreshTransform();
	}

	// turns the view by the angle a drag from fromProj to toProj sweeps around the canvas centre
	public void ChangeRotation(Matrix4x4f mInvOrientation, Vector3f fromProj, Vector3f toProj)
	{
		Vector3f a = mInvOrientation.tra(new Vector3f(fromProj.x * m_nWidth, fromProj.y * m_nHeight, 0));
		Vector3f b = mInvOrientation.tra(new Vector3f(toProj.x * m_nWidth, toProj.y * m_nHeight, 0));
		float delta = JMathUtils.AngleDiff((float)Math.atan2(b.y, b.x), (float)Math.atan2(a.y, a.x));
		m_fRotateAngle += (m_fXFlip * m_fYFlip < 0) ? -delta : delta;
		m_fWantRotateAngle = -1;
		RefreshTransform();
	}

	public void SnapRotation()
	{
		float q = (float)(Math.PI / 2);
		float a = m_fRotateAngle % (4 * q);
		if(a < 0) a += 4 * q;
		m_fWantRotateAngle = (Math.round(a / q) % 4) * q;
	}

	public float NeedToTurn() { return JMathUtils.AngleDiff(m_fWantRotateAngle, m_fRotateAngle); }

	public void SetRotation(float fAngle, boolean bAsWanted)
	{
		m_fRotateAngle = fAngle;
		if(bAsWanted) m_fWantRotateAngle = fAngle;
		RefreshTransform();
	}

	public boolean NeedMirrorChange() { return m_fXFlip != m_fWantXFlip || m_fYFlip != m_fWantYFlip; }
	public void FlipX() { m_fWantXFlip = -m_fWantXFlip; }
	public void FlipY() { m_fWantYFlip = -m_fWantYFlip; }

	// Lays out nVerts 2-D vertices (x,y pairs) in place. They come in a source box
	// [0,srcW] x [-srcH,0] whose y runs DOWN the screen: y = 0 is the bottom edge,
	// y = -srcH the top (the sprites give y = 0 the texcoord t = 1, the last row of a
	// texture WebGL uploads top row first). They go to a box of w x h projected
	// units anchored at (x,y), in the frame of the device orientation mOrientation.
	// A negative w (or h) takes that side from the source aspect ratio on screen,
	// at most |w| (|h|); when capped the other side shrinks to keep the aspect.
	public void PositionAndScale(Anchor anchor, float x, float y, float w, float h, float[] verts, int nVerts, float srcW, float srcH, Matrix4x4f mOrientation)
	{
		// half extents in pixels of the canvas as turned by the device orientation
		float c = Math.abs(mOrientation.data[0]), s = Math.abs(mOrientation.data[4]);
		float hw = (c * m_nWidth + s * m_nHeight) / 2, hh = (s * m_nWidth + c * m_nHeight) / 2;
		if(w < 0)
		{
			float fw = h * hh * srcW / (srcH * hw);
			if(fw > -w) { h = h * -w / fw; fw = -w; }
			w = fw;
		}
		else if(h < 0)
		{
			float fh = w * hw * srcH / (srcW * hh);
			if(fh > -h) { w = w * -h / fh; fh = -h; }
			h = fh;
		}
		float left = x, top = y;
		switch(anchor)
		{
			case MC: left -= w / 2; top += h / 2; break;
			case BC: left -= w / 2; top += h; break;
			case BL: top += h; break;
			case BR: left -= w; top += h; break;
			case TR: left -= w; break;
			default: break;
		}
		for(int i = 0; i < nVerts; i++)
		{
			Vector3f p = mOrientation.tra(new Vector3f((left + verts[2 * i] / srcW * w) * hw, (top - h - verts[2 * i + 1] / srcH * h) * hh, 0));
			verts[2 * i] = p.x * 2 / m_nWidth;
			verts[2 * i + 1] = p.y * 2 / m_nHeight;
		}
	}
}
