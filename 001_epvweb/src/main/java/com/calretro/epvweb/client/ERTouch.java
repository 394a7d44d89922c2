/*
 * Holds touch state for up to four points, with down, current and previous positions in rows 0, 1
 * and 2 of vCoords, plus timing and drag and click flags.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Vector3f;

public class ERTouch {
	public Vector3f vCoords[][] = { new Vector3f[4], new Vector3f[4], new Vector3f[4] };
	public long passed_ms;
    public long global_ms;
    public boolean bDragging = false;
    public boolean bClicking = false;
    
    public ERTouch(){
    	for (int i=0; i<3; i++)
    		for (int j=0; j<4; j++)
    			vCoords[i][j] = new Vector3f();
    }  
  
    /**
     * passed_ms is the time since the previous call; on the first call global_ms is 0, so it
     * equals t.
     */
    public void TimeStamp(long t){
    	passed_ms		= t - global_ms;
    	global_ms 		= t;
    }
    
    public Vector3f Down(int i){
    	return vCoords[0][i];
    }
    
    public Vector3f Current(int i){
    	return vCoords[1][i];
    }
    public Vector3f Previous(int i){
    	return vCoords[2][i];
    }
    	
}
