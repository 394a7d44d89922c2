/*
 * A measuring ruler whose two endpoints are held both in projected viewport coordinates and in
 * world coordinates, plus a world normal used to draw tick marks at its ends. While floating, the
 * projected points are the source and world points are recomputed from them, so the ruler stays in
 * place on screen. After a drag moves it, the world points become the source and the projected
 * points follow the view. GetLength returns the world distance between the endpoints.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

public class ERRuler {

	boolean bFloating = true;
	
	Vector3f p1Proj;
	Vector3f p2Proj;
	
	Vector3f p1World;
	Vector3f p2World;
	Vector3f nWorld;
	
	Vector3f nProj;
	
	void ResetToDefault(ERViewport pView, Matrix4x4f mInvOrientation){		
		p1Proj 	= new Vector3f(-0.5f,-0.95f,0);
		p2Proj 	= new Vector3f( 0.5f,-0.95f,0);
		ProjectedToWorld(pView, mInvOrientation);
		bFloating = true;
	}
	
	void ProjectedToWorld(ERViewport pView, Matrix4x4f mInvOrientation){
		Matrix4x4f p2w = pView.GetProjToWorld(mInvOrientation);
		p1World = p2w.tra_h(p1Proj);
		p2World = p2w.tra_h(p2Proj); 		
		nWorld	=  p1World.sub(p2World).crs(pView.BasisR3());		
		nWorld.nrm();
	}
	
	void WorldToProjected(ERViewport pView, Matrix4x4f mOrientation){
		Matrix4x4f w2p	= pView.GetWorldToProjected(mOrientation);
		p1Proj 	= w2p.tra_h(p1World);
		p2Proj 	= w2p.tra_h(p2World);
		// The world normal is scaled to a hundredth of the viewport size, then the projected
		// origin is subtracted so only a projected direction and length remain.
		nProj 	= w2p.tra_h(nWorld.mul(pView.GetSize() / 100.0f)).sub(w2p.tra_h(new Vector3f(0,0,0)));
	}
	
	float GetLength(ERViewport pView, Matrix4x4f mOrientation, Matrix4x4f mInvOrientation){
		if (bFloating) {
			ProjectedToWorld(pView, mInvOrientation);
			WorldToProjected(pView, mOrientation);
		} else WorldToProjected(pView, mOrientation);
		
		return p1World.sub(p2World).len();
	}
	
	float GetLengthProj(){
		return p1Proj.sub(p2Proj).len();
	}
	
	/**
	 * Returns 1 within 0.05 of p1, 2 within 0.05 of p2, 0 on the segment and -1 elsewhere.
	 * Example: ends (-0.5,-0.95) and (0.5,-0.95) with point (0,-0.95) give d1 = d2 = 0.5, summing
	 * to the length 1, so 0.
	 */
	int IsProjPointOn(Vector3f pointProj){
		float d1 = pointProj.sub(p1Proj).len();
		if (d1 < 0.05f) return 1;
		
		float d2 = pointProj.sub(p2Proj).len();
		if (d2 < 0.05f) return 2;
		
		else if (Math.abs(d1+d2-GetLengthProj()) < 0.05f) return 0;
		else return -1;
	}
	
	/**
	 * what takes IsProjPointOn's codes: 0 moves the whole ruler, 1 or 2 one endpoint, and any
	 * other value changes nothing.
	 */
	void MoveProj(int what, Vector3f deltaProj, ERViewport pView, Matrix4x4f mInvOrientation){
		switch (what){
			case 0: { p1Proj.inc(deltaProj); p2Proj.inc(deltaProj); } break;
			case 1: { p1Proj.inc(deltaProj); } break;
			case 2: { p2Proj.inc(deltaProj); } break;
			default: return;
			
		}
		
		bFloating = false;
		ProjectedToWorld(pView, mInvOrientation);			
	}

	
	/**
	 * c needs at least 12 floats: the segment p1 to p2, then a tick through each endpoint along
	 * plus and minus nProj, so nProj must be set by WorldToProjected first.
	 */
	void GetLines(float c[]){		  
		c[0] = p1Proj.x;  c[1]  = p1Proj.y;
		c[2] = p2Proj.x;  c[3]  = p2Proj.y;
		c[4] = p1Proj.add(nProj).x;  c[5]  = p1Proj.add(nProj).y;
		c[6] = p1Proj.sub(nProj).x;  c[7]  = p1Proj.sub(nProj).y;
		c[8] = p2Proj.add(nProj).x;  c[9]  = p2Proj.add(nProj).y;
		c[10]= p2Proj.sub(nProj).x;  c[11] = p2Proj.sub(nProj).y;
	}
	
}
