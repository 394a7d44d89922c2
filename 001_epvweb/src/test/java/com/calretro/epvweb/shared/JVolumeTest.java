/*
 * Checks how JVolume cuts a slice into overlapping texture blocks, maps voxel and block
 * coordinates to world and texture space, handles thin multi-slice volumes, and unmaps its blocks
 * when the texture manager loses its context.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class JVolumeTest
{
  static void assertVec( float x, float y, float z, Vector3f v )
  {
    assertEquals( x, v.x, 1e-3f ); assertEquals( y, v.y, 1e-3f ); assertEquals( z, v.z, 1e-3f );
  }

  @Test
  public void tilesASliceIntoOverlapping128PixelBlocksRowByRow()
  {
    JVolume v = new JVolume( null, 2, 300, 140, 1, 1, new Vector3f( 1, 1, 1 ), new Matrix4x4f(), new Vector3f(), 0, 0xFFFF, 0, 1, 0, 0, true );
    // tile x0, y0, data w, h, texture w, h
    int[][] expect = { { 0, 0, 128, 128, 128, 128 }, { 127, 0, 128, 128, 128, 128 }, { 254, 0, 46, 128, 64, 128 },
                       { 0, 127, 128, 13, 128, 16 }, { 127, 127, 128, 13, 128, 16 }, { 254, 127, 46, 13, 64, 16 } };
    assertEquals( expect.length, v.GetNumBlocks() );
    for ( int i = 0; i < expect.length; i++ )
    {
      JTextureBlock b = v.GetBlockDescriptor( i );
      assertEquals( i, b.ordinal );
      assertVec( expect[i][0], expect[i][1], 0, b.tile_pos );
      assertVec( expect[i][2], expect[i][3], 1, b.data_size );
      assertVec( expect[i][4], expect[i][5], 1, b.texture_size );
      // This volume counts 2 bytes per texel: 128 * 128 * 2 for block 0.
      assertEquals( expect[i][4] * expect[i][5] * 2, b.GetSizeInBytes() );
    }
    // Blocks are numbered row by row across a grid 3 wide, so column 2 of row 1 is 1 * 3 + 2 = 5.
    assertSame( v.GetBlockDescriptor( 5 ), v.BlockAt( 2, 1 ) );

    // 256 px: a third tile in each direction holds the last column and row (pixels 254, 255)
    JVolume w = new JVolume( null, 1, 256, 256, 1, 1, new Vector3f( 1, 1, 1 ), new Matrix4x4f(), new Vector3f(), 0, 0xFF, 0, 1, 0, 0, true );
    assertEquals( 9, w.GetNumBlocks() );
    assertVec( 254, 254, 0, w.GetBlockDescriptor( 8 ).tile_pos );
    assertVec( 2, 2, 1, w.GetBlockDescriptor( 8 ).data_size );
  }

  @Test
  public void mapsVoxelsAndBlockUnitsToWorldAndTexture()
  {
    // coronal slice: rows run along +x, columns along -z; spacing 0.5 x 0.8 mm
    Matrix4x4f o = new Matrix4x4f();
    o.r1( 1, 0, 0 ); o.r2( 0, 0, -1 ); o.r3( 0, 1, 0 );
    JVolume v = new JVolume( null, 1, 200, 100, 1, 1, new Vector3f( 0.5f, 0.8f, 1 ), o, new Vector3f( 10, 20, 30 ), 0, 0xFF, 0, 1, 0, 0, true );

    Vector3f w = v.VoxelSpaceToWorldSpace( new Vector3f( 4, 10, 0 ) );
    // Voxel (4,10) maps to x = 10 + 4 * 0.5 = 12, y = 20, and z = 30 - 10 * 0.8 = 22, following
    // the r1 and r2 rows.
    assertVec( 12, 20, 22, w );
    assertVec( 4, 10, 0, v.WorldSpaceToVoxelSpace( w ) );
    assertVec( 0, 1, 0, v.GetTransformedNormal() );
    // The centre works out as x = 10 + 100 * 0.5 = 60, y = 20 + 0.5 * 1 = 20.5, and z = 30 - 50 *
    // 0.8 = -10.
    assertVec( 60, 20.5f, -10, v.GetCenter() );  // voxel (100, 50, 0.5)

    // block 1: pixels 127..199 (73 x 100) in a 128 x 128 texture; its first and last texel centres on voxels (127, 0), (199, 99)
    JTextureBlock b = v.GetBlockDescriptor( 1 );
    assertEquals( 2, v.GetNumBlocks() );
    assertVec( 10 + 127 * 0.5f, 20, 30, b.UnitsToWorldCoords.tra( new Vector3f( 0, 0, 0 ) ) );
    assertVec( 10 + 199 * 0.5f, 20, 30 - 99 * 0.8f, b.UnitsToWorldCoords.tra( new Vector3f( 1, 1, 0 ) ) );
    // Texture coordinates land on texel centres, half a texel in: 0.5 / 128 at the start and (72 +
    // 0.5) / 128 at the last of the 73 columns.
    assertVec( 0.5f / 128, 0.5f / 128, 0.5f, b.UnitsToTextureCoords.tra( new Vector3f( 0, 0, 0 ) ) );
    assertVec( 72.5f / 128, 99.5f / 128, 0.5f, b.UnitsToTextureCoords.tra( new Vector3f( 1, 1, 0 ) ) );
  }

  @Test
  public void aFewSlicesMakeOneSlabAndSkewedAxesAreNotOrthonormal()
  {
    Matrix4x4f o = new Matrix4x4f();
    // This row has unit length, but its dot product with row 1 (1,0,0) is -0.6, so the axes are
    // not perpendicular.
    o.r2( -0.6f, 0.8f, 0 );
    JVolume v = new JVolume( null, 1, 64, 64, 4, 1, new Vector3f( 1, 1, 1 ), o, new Vector3f(), 0, 0xFF, 0, 1, 0, 0, true );
    assertEquals( 1, v.GetNumBlocks() );
    assertVec( 64, 64, 4, v.GetBlockDescriptor( 0 ).data_size );
    assertVec( 64, 64, 8, v.GetBlockDescriptor( 0 ).texture_size );
    assertFalse( v.IsOrthonormal() );
  }

  @Test
  public void contextLossUnmapsTheBlocksInUseAndTheOthers()
  {
    JTextureManager tm = new JTextureManager( 1 << 20 );
    JVolume v = new JVolume( tm, 1, 200, 100, 1, 1, new Vector3f( 1, 1, 1 ), new Matrix4x4f(), new Vector3f(), 0, 0xFF, 0, 1, 0, 0, true );
    v.LockTexture( 0 );                                  // block 0 in use, block 1 drawn and released
    v.LockTexture( 1 );
    v.ReleaseTexture( 1 );
    // Block 0 (128 wide) and block 1 (73 wide) both map 128 x 128 textures at 1 byte per texel.
    assertEquals( 2 * 128 * 128, tm.GetInfoMapped() );
    // The context loss clears the locked block 0 as well as the released block 1.
    tm.ContextLost();
    assertEquals( 0, tm.GetInfoMapped() );
    assertFalse( v.GetBlockDescriptor( 0 ).m_bMapped || v.GetBlockDescriptor( 1 ).m_bMapped );
  }
}
