/*
 * Holds the series of one study with its identifying strings and a local flag, numbering series by
 * insertion order so each can find its neighbours. Frame-of-reference queries compare the first
 * image of every series, so each series needs at least one image. Image priority readjustment fans
 * out to all series, focusing one and passing -1 to the rest.
 */
package com.calretro.epvweb.shared;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------

public class ERStudy
{
  ERDoc m_pParentDoc;
  ArrayList<ERSeries> m_vSeries = new ArrayList<ERSeries> ();

  String m_strStudyUID;
  String m_strServerID;
  String m_strPatientName;
  String m_strStudyDateTime;

  boolean m_bLocal;

  public int nOrdinal; // counter for all studies within parent doc

  public ERStudy( ERDoc pDoc, String  UID,  String sid,  String name,  String date, boolean bLocal)
   {
     m_pParentDoc = pDoc; m_strPatientName = name; m_strStudyDateTime = date;
     m_strStudyUID = UID; m_strServerID = sid;
     m_bLocal = bLocal;
   }

  public boolean IsLocal() { return m_bLocal; }
  public int NumSeries() { return m_vSeries.size(); }
  public ERSeries GetSeries( int i) { if ((i < 0)||(i >= NumSeries())) return null; return m_vSeries.get(i);}
  public String GetStudyUID() { return m_strStudyUID;  }
  public String GetServerID() { return m_strServerID;  }

  public ERDoc  GetParentDoc() { return m_pParentDoc; }

  public void AddSeries( ERSeries pSeries)
   {
      // The ordinal is read before the add, so it matches the list index while series are only
      // appended.
      pSeries.nOrdinal = this.NumSeries();
    m_vSeries.add(pSeries) ;
   }

  /**
   * A negative frame reference returns 0 without scanning.
   */
  public int GetNumSeriesInFrameRef( int iFrameRef )   // count series in study that share the given frame of reference
  {
    int ret = 0;
    if ( iFrameRef < 0 ) return ret;
    for ( int a = 0 ;  a < NumSeries() ;  a++)
    if ( GetSeries(a).GetImage(0).GetFrameRef() == iFrameRef ) ret++;
    return ret;
  }
  /**
   * n is zero-based among matching series: if series 0, 2 and 3 match, n 1 returns series 2 and n
   * 3 returns null.
   */
  public ERSeries GetSeriesInFrameRef( int iFrameRef, int n )
  {
    if ( iFrameRef < 0 ) return null;
    int idx = -1;
    for ( int a = 0 ;  a < NumSeries() ;  a++ )
      if ( GetSeries(a).GetImage(0).GetFrameRef() == iFrameRef )
      {
        idx++;
        if ( idx == n ) return GetSeries(a);
      }
    return null;
  }
  public ERStudy GetNextStudy()
  {
    if ( m_pParentDoc == null ) return null;
    // Relies on nOrdinal being this study's index in the parent document's list.
    if ( nOrdinal < m_pParentDoc.NumStudies() -1 )
      return m_pParentDoc.GetStudy(nOrdinal+1);
    return null;
  }
  public ERStudy GetPrevStudy()
   {
     if ( m_pParentDoc == null ) return null;
     if ( nOrdinal > 0 )
       return m_pParentDoc.GetStudy(nOrdinal-1);
     return null;
   }

  public String GetPatientName() { return m_strPatientName;  }
  public String GetStudyDateTime() { return m_strStudyDateTime;  }

  /**
   * With nSeries 1 and nImage 4, series 1 gets distances from image 4 and every other series gets
   * -1; an out-of-range nSeries gives -1 everywhere.
   */
  public void ReadjustImgPriorities(int nSeries, int nImage)
  {

    for (  int i = 0;  i < NumSeries();  i++ )
    {
      if ( i == nSeries ) m_vSeries.get(i).ReadjustImgPriorities(nImage);
      else m_vSeries.get(i).ReadjustImgPriorities(-1);
    }
    return;
  }

  /**
   * Returns the index of the first exact UID match or -1; seriesUID must not be null, since
   * compareTo would throw.
   */
  public int GetSeriesIndexFromUID( String seriesUID )
  {
    for ( int i = 0;  i < NumSeries();  i++ )
    if (m_vSeries.get(i).GetSeriesUID().compareTo(seriesUID) == 0 ) return i;
    return -1;
  }
};
