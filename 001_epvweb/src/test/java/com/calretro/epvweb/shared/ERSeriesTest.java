/*
 * Builds series of two 64 x 64 images whose orientation rows are rx, ry and their cross product,
 * in a given frame of reference. The tests check which images FindPIPs picks as localizers.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ERSeriesTest
{
  static ERSeries Series( ERStudy st, int iFrameRef, Vector3f rx, Vector3f ry )
  {
    Matrix4x4f o = new Matrix4x4f();
    // Row 3 is the slice normal: X x Y gives (0,0,1), and X x Z gives (0,1,0).
    o.r1( rx ); o.r2( ry ); o.r3( rx.crs( ry ) );
    ERSeries se = new ERSeries( "s" + st.NumSeries(), "", "MR" );
    se.SetParentStudy( st );
    st.AddSeries( se );
    for ( int i = 0; i < 2; i++ )
    {
      ERImage im = new ERImage( null, i, "o", "f", 64, 64, 0, 1, new Vector3f( 1, 1, 1 ), 1, iFrameRef, new Vector3f( 0, 0, i ), o, 256, 128 );
      im.SetParentSeries( se );
      se.AddImage( im );
    }
    return se;
  }

  static final Vector3f X = new Vector3f( 1, 0, 0 ), Y = new Vector3f( 0, 1, 0 ), Z = new Vector3f( 0, 0, -1 );

  @Test
  public void localizersAreTheNonParallelSeriesOfTheSameFrameOfReference()
  {
    ERStudy st = new ERStudy( null, "1", "", "", "", false );
    // axA and axB are parallel axial series, cor is coronal in the same frame, and other is
    // coronal in frame 2.
    ERSeries axA = Series( st, 1, X, Y ), axB = Series( st, 1, X, Y ), cor = Series( st, 1, X, Z ), other = Series( st, 2, X, Z );
    for ( int i = 0; i < st.NumSeries(); i++ ) st.GetSeries( i ).FindPIPs();

    // The list for axA holds cor's first image only, not axB (which is parallel) and not other (a
    // different frame). m_nPIP 0 selects that entry.
    assertArrayEquals( new ERImage[] { cor.GetImage( 0 ) }, axA.m_PIPs );
    assertEquals( 0, axA.m_nPIP );
    assertArrayEquals( new ERImage[] { axA.GetImage( 0 ), axB.GetImage( 0 ) }, cor.m_PIPs );
    assertEquals( 0, cor.m_nPIP );
    // A series with no candidate has a null list and -1.
    assertNull( other.m_PIPs );
    assertEquals( -1, other.m_nPIP );
  }

  @Test
  public void parallelSeriesOnlyGiveNoLocalizer()
  {
    // two axial series in one frame of reference: the image view must find no PIP to show
    ERStudy st = new ERStudy( null, "1", "", "", "", false );
    ERSeries a = Series( st, 1, X, Y );
    Series( st, 1, X, Y );
    a.FindPIPs();
    assertEquals( -1, a.m_nPIP );
  }
}
