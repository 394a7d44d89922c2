package com.calretro.epvweb.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

public class ERRulerTest
{
  @Test
  public void floatingRulerMeasuresTheScreenAndAMovedOneStaysInTheWorld()
  {
    // axial 512 x 512 slice, 0.5 mm pixels, first pixel at (-100,-100,50); square 1000 px canvas
    ERImage img = new ERImage( null, 0, "o", "f", 512, 512, 0, 1, new Vector3f( 0.5f, 0.5f, 1 ), 2, 1, new Vector3f( -100, -100, 50 ), new Matrix4x4f(), 400, 40 );
    Matrix4x4f id = new Matrix4x4f();
    ERViewport vp = new ERViewport( 0, 0, 1000, 1000, new Vector3f( 0, 0, -100 ), id, false, 1.0f, 512 );
    // 512 px at 0.5 mm.
    vp.ResetToSlice( img, 0, 0, false );                 // 256 mm across the canvas

    ERRuler r = new ERRuler();
    r.ResetToDefault( vp, id );
    // The default ruler spans half of the 256 mm view.
    assertEquals( 128, r.GetLength( vp, id, id ), 0.01f );
    assertEquals( -36, r.p1World.x, 0.01f );              // lower left of the centre: image rows run down
    assertEquals( 149.6f, r.p1World.y, 0.01f );
    assertEquals( 50, r.p1World.z, 0.01f );
    // Hits are 1 and 2 on the ends, 0 on the body and -1 elsewhere, with -1..1 across the view.
    assertEquals( 1, r.IsProjPointOn( new Vector3f( -0.5f, -0.95f, 0 ) ) );
    assertEquals( 2, r.IsProjPointOn( new Vector3f( 0.52f, -0.95f, 0 ) ) );
    assertEquals( 0, r.IsProjPointOn( new Vector3f( 0.1f, -0.94f, 0 ) ) );
    assertEquals( -1, r.IsProjPointOn( new Vector3f( 0, 0, 0 ) ) );

    vp.ChangeZoom( 0.5f, true );                          // 2x closer: the floating ruler measures half
    assertEquals( 64, r.GetLength( vp, id, id ), 0.01f );

    r.MoveProj( 2, new Vector3f( 0.5f, 0, 0 ), vp, id );  // dragged: now anchored in the world
    // At zoom 0.5 the view is 128 mm, so 64 mm per unit; ending 1.5 units long after the drag
    // gives 96 mm.
    assertEquals( 96, r.GetLength( vp, id, id ), 0.01f );
    vp.ChangeZoom( 2f, true );
    assertEquals( 96, r.GetLength( vp, id, id ), 0.01f );
    // 2 units cover 256 mm, so 96 mm is 0.75.
    assertEquals( 0.75f, r.GetLengthProj(), 1e-4f );

    float[] c = new float[12];
    r.GetLines( c );                                      // end ticks: 1% of the view size, across the ruler
    assertEquals( c[0], c[4], 1e-4f );
    assertEquals( 0.01f, c[5] - c[1], 1e-4f );
  }

  @Test
  public void animationStepRunsBeforeTheCanvasSizeIsKnown()
  {
    ERViewMobile view = new ERViewMobile();              // no viewport until UpdateDeviceParams
    new ERViewController( view );
    // The test passes when this throws nothing.
    view.AnimateParameters();
  }
}
