/*
 * Holds one series of images within a study, assigning each image and series an ordinal equal to
 * its list position so neighbours can be reached through the parent study. It spreads load
 * priorities over its images or thumbnails by distance from a focused image. FindPIPs gathers,
 * from the study's series sharing the last image's frame of reference, the first images whose
 * normals are far from parallel to that image.
 */
package com.calretro.epvweb.shared;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------

public class ERSeries
//===================
{
  ERStudy m_pParentStudy;
  String m_strSeriesUID;
  String m_strSeriesModality;
  String m_strSeriesDescription;
  ArrayList<ERImage> m_vImages = new ArrayList<ERImage>();

  public ERImage[] m_PIPs; // list of PIPs,  if null then series has no PIPs
  public int m_nPIP;               // index to current series (filled by FindPIPs())

  public int nOrdinal;  // index of this series within parent study

  public ERSeries( String UID, String desc, String mod)
   {
       m_strSeriesUID = UID; m_strSeriesDescription=desc; m_strSeriesModality=mod;
       m_pParentStudy = null;
  }

  public int NumImages() { return m_vImages.size(); }
  public ERImage GetImage( int i) { if ((i < 0)||(i >= NumImages() )) return null; return m_vImages.get(i); }
  /**
   * Requires at least one image, since GetImage(0) returns null on an empty series.
   */
  public ERImage GetThumbnail()  { return GetImage(0).GetThumbnail(); }
  public ERStudy GetParentStudy() { return m_pParentStudy;  }
  public void SetParentStudy( ERStudy pStdy ) { m_pParentStudy = pStdy;  }
  public String GetSeriesUID() { return m_strSeriesUID;  }
  public String GetSeriesDescription() { return m_strSeriesDescription;  }
  public String GetSeriesModality() { return m_strSeriesModality;  }

  public void AddImage( ERImage pImage)
   {
    // The ordinal is taken before the add, so it equals the image's index as long as images are
    // only appended.
    pImage.nOrdinal = NumImages();
    m_vImages.add( pImage );
   }

  ERSeries GetNextSeries()
  {
    if ( m_pParentStudy == null ) return null;
    // With three series, ordinal 2 is the last one and gets null, as does any series with no
    // parent study.
    if ( nOrdinal < m_pParentStudy.NumSeries()-1 )
      return m_pParentStudy.GetSeries(nOrdinal+1);
    return null;
  }
  ERSeries GetPrevSeries()
  {
    if ( m_pParentStudy == null ) return null;
    if ( nOrdinal > 0 )
      return m_pParentStudy.GetSeries(nOrdinal-1);
    return null;
  }

  /**
   * With five images and nImage 2 the priorities passed are 2, 1, 0, 1, 2; a negative nImage
   * passes -1 to every image.
   */
  public void ReadjustImgPriorities( int nImage )
  {
    for (  int i = 0;  i < NumImages();  i++ )
    {
      if ( nImage < 0 ) m_vImages.get(i).ModifyPriority(-1);
      else m_vImages.get(i).ModifyPriority( Math.abs(i - nImage) );
    }
  }

  /**
   * Same distance scheme as ReadjustImgPriorities, applied to each image's thumbnail, so every
   * image must have one.
   */
  public void ReadjustThumbPriorities( int nImage )
  {
    for (  int i = 0;  i < NumImages();  i++ )
    {
    if ( nImage < 0 ) m_vImages.get(i).GetThumbnail().ModifyPriority(-1);
    else m_vImages.get(i).GetThumbnail().ModifyPriority( Math.abs(i - nImage) );
    }
  }

  public void FindPIPs()
  {
    m_nPIP = -1;
    m_PIPs = null;
    // The frame reference comes from the last image, so the series must not be empty; a negative
    // value means none and leaves no PIPs.
    int iFrameRef = GetImage( this.NumImages()-1).GetFrameRef();
    if ( iFrameRef < 0 ) return;
    // Counts series whose first image has this frame reference, which decides the scratch array
    // size.
    int nSeries = GetParentStudy().GetNumSeriesInFrameRef( iFrameRef );  // find number of PIP candidates
    if ( nSeries < 2 ) return; // this is the only series, so no PIPS
    ERImage[] PIPs = new ERImage[ nSeries ];
    m_nPIP = 0;
    int idx = 0;
    for ( int i = 0;  i < nSeries;  i++ )
    {
      ERImage candidate = GetParentStudy().GetSeriesInFrameRef( iFrameRef, i).GetImage(0);
      // For unit normals, an absolute dot product below 0.75 keeps candidates whose planes are
      // more than about 41 degrees from this series' last image.
      float orthogonality = candidate.GetUntransformedNormal().dot( GetImage(NumImages()-1).GetUntransformedNormal() );
      if ( Math.abs(orthogonality) < 0.75f )
      {
        if ( candidate.GetParentSeries().nOrdinal == nOrdinal ) m_nPIP = idx; // this is the current series
        PIPs[idx++] = candidate;
      }
    }
     // When no candidate passes, m_nPIP goes back to -1 and m_PIPs stays null.
     if ( idx == 0 ) { m_nPIP = -1; return; } // all parallel: no PIPs
     // we now have a list of orthogonal series, lets make a copy
     m_PIPs = new ERImage[idx];
    // The copy trims the scratch array to the idx accepted candidates.
    for ( int i = 0;  i < idx;  i++ ) m_PIPs[i] = PIPs[i];
  }
};
