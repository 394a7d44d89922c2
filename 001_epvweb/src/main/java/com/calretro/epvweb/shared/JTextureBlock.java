package com.calretro.epvweb.shared;

//----------------------------------------------------------------------------------------

public class JTextureBlock
{
 /**
  * Only 0 and 2 are tested here.
  */
 public int status=0;     // 0 - waiting, 2 - downloaded
 public int ordinal;     // texture block index within a volume
 public JVolume owner;           // volume that owns this texture block
 // geometry
 public Vector3f offset_w,      // offset within volume
  data_size,       // size of the data held by the block
  texture_size, // actual sizes of the textures
  tile_pos;
    // origin of the tile within a texture block

 public Matrix4x4f UnitsToWorldCoords;  // where in world space this block is located
 public Matrix4x4f UnitsToTextureCoords;// where to pick texture data
 public boolean m_bMapped;
 long references;
 public Object pData;

 JTextureBlock( JVolume v )
 {
  m_bMapped = false;
  references = 0;
  owner = v;
  ordinal = -1;
  pData = null;
  status = 0;
 }
 Matrix4x4f GetU2W()
 {
  Matrix4x4f scl = new Matrix4x4f();
  // Scaling by data_size-1 makes unit coordinates 0..1 span first to last voxel; e.g. 64 voxels
  // scale by 63.
  scl.SetLinScaler( data_size.sub( new Vector3f( 1, 1, 1 ) ) );  // texel centres 0 .. data_size-1, one voxel apart

  Matrix4x4f ret = owner.GetV2WMatrix().multiply( scl );
  ret.AddLinTranslate( offset_w );
  return ret;
 }

 Matrix4x4f GetU2T()
 {
    // Maps units 0..1 onto texel centres: 0.5/texture_size to (data_size-0.5)/texture_size. E.g.
    // 64 voxels in a 64 texture give 0.5/64 to 63.5/64.
    float[] tm = {(data_size.x-1)/texture_size.x  , 0          , 0            , 0.5f/texture_size.x ,
                  0          , (data_size.y-1)/texture_size.y  , 0            , 0.5f/texture_size.y ,
                  0          , 0          , (data_size.z-1)/texture_size.z    , 0.5f/texture_size.z ,
                  0          , 0          , 0            , 1};
   return new Matrix4x4f(tm);
 }

 public boolean IsDownloaded() { return status == 2; }
 public boolean IsWaiting() { return status == 0; }

 void RefreshMatrices()
 {
  UnitsToWorldCoords = GetU2W();
  UnitsToTextureCoords = GetU2T();
 }

 //-----------------------------

 void LockTextureBlock() {   owner.TM.LockTextureBlock(this); }

 void ReleaseTextureBlock() {  owner.TM.ReleaseTextureBlock(this);  }

 void Map()
 {
  // The flag makes Map and Unmap idempotent, so the owner sees one map per unmap.
  if (m_bMapped==false)
  {
    m_bMapped = true;
   owner.MapTextureBlock(ordinal);
  }
 }

 void Unmap()
 {
  if (m_bMapped == true)
  {
    owner.UnmapTextureBlock(ordinal);
    m_bMapped = false;
  }
 }

 void RemoveFromManager()
 {
  owner.TM.DiscardBlock( this );
 }
   //-----------------------------
   public int GetSizeInBytes()
 {
    // Uses the allocated texture size; this is the figure the manager accounts with.
    return (int)texture_size.x * (int)texture_size.y*(int)texture_size.z * owner.m_nBytesPerVoxel;
 }
   public int GetDataSizeInBytes()
 {
    return (int)data_size.x * (int)data_size.y*(int)data_size.z * owner.m_nBytesPerVoxel;
 }

 };
