/*
 * Checks thumbnail sizing, the download priorities that an image view and a series selector give
 * images and their thumbnails, and the centre-out order of block downloads. Img builds an
 * uncompressed-size test image of w x h pixels at 0.5 mm spacing.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ERImageTest
{
  static ERImage Img( int w, int h )
  {
    return new ERImage( null, 0, "1.2.3", "f", w, h, 0, 1, new Vector3f( 0.5f, 0.5f, 1 ), 2, 1, new Vector3f(), new Matrix4x4f(), 400, 40 );
  }

  @Test
  public void thumbnailIs128OnTheLongSideWithTheSameWorldSize()
  {
    // Each case is width, height, then the expected thumbnail width and height. The long side
    // becomes 128 and the short side is scaled and truncated: 333 * 128 / 1000 = 42.6 gives 42.
    int[][] cases = { { 512, 256, 128, 64 }, { 300, 600, 64, 128 }, { 256, 256, 128, 128 }, { 1000, 333, 128, 42 } };
    for ( int[] c : cases )
    {
      ERImage img = Img( c[0], c[1] );
      ERImage t = img.Thumbify();
      assertEquals( c[2], t.SizeX() );
      assertEquals( c[3], t.SizeY() );
      assertEquals( img.GetDimension().x, t.GetDimension().x, 1e-3f );
      assertEquals( img.GetDimension().y, t.GetDimension().y, 1e-3f );
      assertEquals( 1, t.GetNumBlocks() );
      assertTrue( t.IsThumb() );
      assertEquals( 500, t.GetPriority() );
    }
  }

  @Test
  public void viewedImageItsNeighboursAndSelectorThumbnailsGoFirst()
  {
    ERDoc doc = new ERDoc( "url" );
    ERStudy st = new ERStudy( doc, "1.2", "", "Doe^J", "20240101", false );
    doc.AddStudy( st );
    ERSeries se = new ERSeries( "1.2.3", "Head", "CT" );
    se.SetParentStudy( st );
    st.AddSeries( se );
    ERImage[] im = new ERImage[4];
    for ( int i = 0; i < 4; i++ ) { im[i] = Img( 256, 256 ); im[i].SetParentSeries( se ); se.AddImage( im[i] ); }
    doc.InitAllImages();
    ERSchedulable task = new ERSchedulable();
    im[1].m_pDownloadTask = task;

    // Image view of image 1: the viewed image gets 750, its neighbours 420, and image 3, two away,
    // gets 396. Each thumbnail sits 250 higher.
    doc.ImageViewPriorities( 0, 0, 1 );
    int[] img = { 420, 750, 420, 396 }, thumb = { 670, 1000, 670, 646 };
    for ( int i = 0; i < 4; i++ )
    {
      assertEquals( img[i], im[i].GetPriority() );
      assertEquals( thumb[i], im[i].GetThumbnail().GetPriority() );
    }
    // The download task carries the negated priority of image 1.
    assertEquals( -750, task.m_nPriority );           // the send queue takes the lowest value first

    doc.SelectorViewPriorities( 0, 0, 1 );
    // In the selector every image gets 250. The first thumbnail gets 1000, and the later ones get
    // decreasing values.
    int[] thumbSel = { 1000, 670, 646, 630 };
    for ( int i = 0; i < 4; i++ )
    {
      assertEquals( 250, im[i].GetPriority() );
      assertEquals( thumbSel[i], im[i].GetThumbnail().GetPriority() );
    }

    im[2].DownloadComplete();                          // a finished image keeps its priority
    doc.ImageViewPriorities( 0, 0, 2 );
    assertEquals( 250, im[2].GetPriority() );
  }

  @Test
  public void blocksGoOutFromTheCentreEachOnce()
  {
    // Tiles start at 0, 127, 254 and 381, and 381 + 128 = 509, so the grid is 4 x 4. The centre
    // block (2,2) has ordinal 2 * 4 + 2 = 10, and the inner set holds its eight neighbours.
    ERImage img = Img( 509, 509 );                     // 4 x 4 blocks (127 px apart), centre block (2,2)
    Set<Integer> inner = new HashSet<Integer>( java.util.Arrays.asList( 5, 6, 7, 9, 11, 13, 14, 15 ) );
    Set<Integer> seen = new HashSet<Integer>();
    for ( int n = 0; n < 16; n++ )
    {
      JTextureBlock b = img.GetNextBlockToDownload();
      if ( n == 0 ) assertEquals( 10, b.ordinal );
      else if ( n < 9 ) assertTrue( inner.contains( b.ordinal ) );
      assertTrue( seen.add( b.ordinal ) );
      // Status 2 marks the block as done, so the next call moves on to another block.
      b.status = 2;
    }
    assertFalse( img.MoreToDownload() );
  }
}
