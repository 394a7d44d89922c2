/*
 * Records wall-clock milliseconds at construction or Update; Elapsed returns milliseconds passed
 * since that moment.
 */
package com.calretro.epvweb.shared;

import java.util.Date;

//------------------------------------------------------------------------------------
public class ERTimeStamp {

  long stamp;

  public ERTimeStamp(){ Update(); }

  public void Update()
 {
    Date date= new Date();
    stamp = date.getTime();
  }

  public long Elapsed() {
    Date date= new Date();
    return date.getTime()-stamp;
  }
}
;
