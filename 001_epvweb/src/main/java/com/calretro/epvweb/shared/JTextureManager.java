package com.calretro.epvweb.shared;

import java.util.ArrayList;
import java.util.Iterator;

//----------------------------------------------------------------------------------------

public class JTextureManager
{
 /**
  * A block sits in at most one list: used while referenced, unused otherwise. Sizes come from
  * GetSizeInBytes.
  */
 ArrayList<JTextureBlock> m_lUsedTextureBlocks = new ArrayList<JTextureBlock>();
 ArrayList<JTextureBlock> m_lUnusedTextureBlocks = new ArrayList<JTextureBlock>();
 int m_iCurrentMappedSize = 0;
 int m_iMaxMappedSize;
 int m_iTotalSize = 0;
   public int GetInfoTotal() { return m_iTotalSize;  }   // total size in bytes
   public int GetInfoAllowed() { return m_iMaxMappedSize; }   // allowed mapped size in bytes
   public int GetInfoMapped() { return m_iCurrentMappedSize; } // total used size in bytes

   public JTextureManager( int nMaxSize )
   {
    m_iMaxMappedSize = nMaxSize;
   }
  /**
   * Unmaps mapped unused blocks in list order until the freed bytes exceed iNeed. iNeed 0 means
   * the excess over the budget; e.g. need 100 with blocks of 60 and 60 frees 120. Used blocks are
   * never touched.
   */
  public void NeedSpace(int iNeed)
  {
   if ( iNeed == 0)
   {
    iNeed = m_iCurrentMappedSize - m_iMaxMappedSize;
    // Exactly at budget still frees at least one mapped unused block, since the loop stops only
    // when the freed bytes exceed zero.
    if ( iNeed < 0 ) return; // nothing need to be done
   }
   int iFreed= 0;
   if ( m_lUnusedTextureBlocks.isEmpty() ) return;

   Iterator<JTextureBlock> it = m_lUnusedTextureBlocks.listIterator(0);
   while(it.hasNext())
   {
	JTextureBlock candidate = it.next();
    if ( !candidate.m_bMapped ) continue; // on the m_lUnusedTextureBlocks list, but maybe was not mapped yet
    int iCandidateSize = candidate.GetSizeInBytes();
    candidate.Unmap();
    iFreed+= iCandidateSize;
    if ( iFreed > iNeed ) break;
   }
   m_iCurrentMappedSize -= iFreed;
  }
  /**
   * New blocks count toward the total but are mapped only when first locked.
   */
  public void AddNewBlock(JTextureBlock pBlock)
  {
   // Ok, lets add a new node in the unused managed list
   m_lUnusedTextureBlocks.add(pBlock);
   int iBlockSize = pBlock.GetSizeInBytes();
   m_iTotalSize +=iBlockSize;
  }
  public void DiscardBlock(JTextureBlock pBlock)
  {
    int iSize = pBlock.GetSizeInBytes();
    if ( pBlock.m_bMapped )
    {
     pBlock.Unmap();
     m_iCurrentMappedSize -= iSize;
    }
    m_iTotalSize -= iSize;
    // Removed from whichever list holds it; the block is no longer managed.
    m_lUsedTextureBlocks.remove(pBlock);
    m_lUnusedTextureBlocks.remove(pBlock);
  }

  public void LockTextureBlock( JTextureBlock pBlock)
  {
   // Locks do not stack: a referenced block keeps its count at 1, so a single release returns it
   // to the unused list.
   if ( pBlock.references > 0 )
   {
    return;
   }
   if ( pBlock.m_bMapped )
   {
    // move from unsused list to used list
    m_lUnusedTextureBlocks.remove(pBlock);
    m_lUsedTextureBlocks.add(pBlock);
   pBlock.references++;
   return;
   }
   // from here on only blocks that were not mapped in
   if ( !pBlock.m_bMapped )
   {
   int iBlockSize = pBlock.GetSizeInBytes();

   // Mapping here does not check m_iMaxMappedSize; NeedSpace is what brings the mapped size back
   // down.
   pBlock.Map();
   m_iCurrentMappedSize +=iBlockSize;
   m_lUnusedTextureBlocks.remove(pBlock);
   m_lUsedTextureBlocks.add(pBlock);
   pBlock.references+=1;
   return;
   }

  }


  public void ReleaseTextureBlock(JTextureBlock pBlock)
  {
   // A release with no references is ignored.
   if ( pBlock.references > 0 && --pBlock.references == 0 )
   {
    // move from used list to unused list
    m_lUsedTextureBlocks.remove(pBlock);
    m_lUnusedTextureBlocks.add(pBlock);
   }
  }

  public void ContextLost()
  {
   if ( m_lUsedTextureBlocks.isEmpty() && m_lUnusedTextureBlocks.isEmpty() ) return;

   // Iterates a copy because ReleaseTextureBlock moves blocks out of m_lUsedTextureBlocks.
   Iterator<JTextureBlock> it = new ArrayList<JTextureBlock>(m_lUsedTextureBlocks).listIterator(0);
   while(it.hasNext())
   {
    JTextureBlock candidate = it.next();
    while ( candidate.references > 0 )
    {
     ReleaseTextureBlock( candidate);
    }
   }
   if ( m_lUnusedTextureBlocks.isEmpty() ) return;
   // Unmap mapped textures from the unused list
   Iterator<JTextureBlock> it1 = m_lUnusedTextureBlocks.listIterator(0);
   // Afterwards every block is unused and unmapped but still counted in m_iTotalSize.
   while(it1.hasNext())
   {
    JTextureBlock candidate = it1.next();
    if ( candidate.m_bMapped )
    {
    int iCandidateSize = candidate.GetSizeInBytes();
    candidate.Unmap();
    m_iCurrentMappedSize -= iCandidateSize;
    }
   }
  }

}
