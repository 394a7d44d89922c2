package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The IMFilterPNSTring class is a container for an IMFilter.
 *
 * It holds 5 LISTS of IMFilterStringParts. The UI will display the 5 pieces of text that will
 * correspond to the 5 lists. The DB/evaluator will process each string piece with the corresponding
 * list of IMFilterStringParts. The rules are AND-ed.
 *
 * This holds multiple IMFilterStringParts.
 */

public class IMFilterPNString extends IMFilterString
{
	/**
	 * Tags delimiting a person name filter string.
	 */
	
	private static final String PNFILTERPREFIX = "<pnfilter"; 
	/**
	 * The prefix has no closing ">" because the optional "!" and "~"/"^" flags sit between it and
	 * ">". The full form is <pnfilter[!][~|^]>p0^p1^p2^p3^p4</pnfilter>, and each piece joins its
	 * parts with ";".
	 */
	private static final String PNFILTERSUFFIX = "</pnfilter>"; 

	/**
	 * Holds each filter string part for each piece of text.
	 */
	
	private final List<IMFilterStringPart>[] m_pnFSPs;

	
	public IMFilterPNString()
	{
		super();
		// There are exactly five lists, one per name piece, and all loops here assume indices 0 to
		// 4.
		m_pnFSPs = new List[] { new ArrayList<IMFilterStringPart>(), new ArrayList<IMFilterStringPart>(), new ArrayList<IMFilterStringPart>(), new ArrayList<IMFilterStringPart>(), new ArrayList<IMFilterStringPart>() };
	}


	/**
	 * Adds a filter string part to the nth list. This is NOT A ====OVERRIDE==== of the inherited addFilterStringPart from IMFilterString!
	 */
	
	public void addFilterStringPart( int n, IMFilterStringPart fsp )
	{
		// Adding any part switches the filter to search style and marks it in use.
		m_isSelectStyle = false;
		m_isInUse = true;
		m_pnFSPs[ n ].add( fsp );
	}


	/**
	 * Returns TRUE if the given filter appears to be a person name filter.
	 */
	
	static public boolean isFilterPNStyle( String filter )
	{
		return filter != null && filter.startsWith( PNFILTERPREFIX ) && filter.endsWith( PNFILTERSUFFIX );
	}


	/**
	 * Clears the content of the instance.
	 */
	
	public void clear( )
	{
		super.clear( );

		for ( int i = 0; i < m_pnFSPs.length; i++ )
			m_pnFSPs[ i ].clear( );
	}


	/**
	 * Composes a FilterString with the information from all the lists. We CAN NOT use the parent's
	 * method since we need to do separate processing for multiple lists. sigh.
	 *
	 * @return the composed filter string.
	 */
	
	public String generateFilterString( )
	{
		// we could do a comparison with super.isFilterSearchStyle( ) -
		// if everything else has been called properly, then these
		// should be the same - but even so, this call comes from
		// this derived class, so we just want to "return the inherited
		// generateFilterString( )" as soon as possible.

		if ( m_isSelectStyle )
			return super.generateFilterString( );

		// A filter that is never in use produces an empty string rather than empty tags.
		if ( ! m_isInUse )
			return "";
		
		StringBuffer filterString = new StringBuffer( PNFILTERPREFIX );
		
		// Flag order must be "!" before the strictness sign, because parseFilterString strips them
		// in that order.
		if ( m_isGloballyNegated )
			filterString.append( "!" );

		if ( m_globalStrictness == LIKE )
			filterString.append( "~" );
		else if ( m_globalStrictness == STARTSWITH )
			filterString.append( "^" );

		filterString.append( ">" );

		// All five pieces are always written with four "^" separators, even when empty. With all
		// pieces empty the body is "^^^^".
		for ( int i = 0; i < 5; i++ )
		{
			StringBuffer tmp = new StringBuffer( );

			for ( int j = 0; j < m_pnFSPs[ i ].size( ); j++ )
			{
				IMFilterStringPart fsp = m_pnFSPs[ i ].get( j );
				
				if ( tmp.length( ) > 0 )
					tmp.append( ";" );
				
				tmp.append( fsp.generateFilterStringPart( ) );
			}

			filterString.append( tmp.toString( ) );

			if ( i < 4 )
				filterString.append( "^" );
		}

		filterString.append( PNFILTERSUFFIX );

		return filterString + "";
	}


	/**
	 * Overrides/interrupts the default getFilterStringParts method since it is not valid
	 * for this type of object.
	 */
	
	public IMFilterStringPart[] getFilterStringParts( )
	{
		// Search-style instances hold their parts per piece, so callers must use
		// getFilterStringParts(int) instead.
		if ( ! m_isSelectStyle )
			throw new RuntimeException( "what should I do?" );
		
		return super.getFilterStringParts( ); // default behavior, which is overridden.
	}
	
	/**
	 * Produces an array of IMFilterStringParts for a particular list.
	 *
	 * @param n the number of the list
	 *
	 * @return the newly formed array of IMFilterStringParts 
	 */
	
	public IMFilterStringPart[] getFilterStringParts( int n )
	{
		return m_pnFSPs[ n ].toArray( new IMFilterStringPart[ 0 ] );
	}


	/**
	 * Logic the checks whether the nth list is restrictive or not.
	 *
	 * @param n is the number of the list we need to check.
	 *
	 * @return TRUE if the nth list is ALWAYS restrictive, FALSE otherwise.
	 */
	
	public boolean isRestrictive( int n )
	{
		List fspl = m_pnFSPs[ n ];

		// An empty piece counts as not restrictive. Otherwise every part in the piece must be
		// restrictive.
		if ( fspl.size( ) == 0 )
			return false;
		
		for ( int i = 0; i < fspl.size( ); i++ )
		{
			if ( ! ((IMFilterStringPart) fspl.get( i )).isRestrictive( ) )
				return false;
		}

		return true;
	}


	/**
	 * Logic the checks whether the nth list is falsifyng or not.
	 *
	 * @param n is the number of the list we need to check.
	 *
	 * @return TRUE if the nth list is ALWAYS falsyfing, FALSE otherwise.
	 */
	
	public boolean isFalse( int n )
	{
		List fspl = m_pnFSPs[ n ];

		// An empty piece counts as not false. Otherwise every part in the piece must be false.
		if ( fspl.size( ) == 0 )
			return false;
		
		for ( int i = 0; i < fspl.size( ); i++ )
		{
			if ( ! ((IMFilterStringPart) fspl.get( i )).isFalse( ) )
				return false;
		}

		return true;
	}


	/**
	 * Logic that tests whether any part of the filter is restrictive.
	 *
	 * @return TRUE if any of the five parts of the filter is restrictive (FALSE otherwise).
	 */
	
	public boolean isAnyPartRestrictive( )
	{
		for ( int i = 0; i < 5; i++ )
		{
			if ( isRestrictive( i ) )
				return true;
		}

		return false;
	}

	String getQRPreFilter( )
	{
		// A globally negated filter gets no pre-filter.
		if ( m_isGloballyNegated )
			return "";

		StringBuffer preFilter = new StringBuffer( );

		// We use individual PART's, since the words are loose!
		for ( int i = 0; i < 5; i++ )
		{
			IMFilterStringPart [] fsps = m_pnFSPs[ i ].toArray( new IMFilterStringPart[ 0 ] );
			if ( fsps != null )
			{
				for ( int j = 0; j < fsps.length; j++ )
				{
					String part = fsps[ j ].getContent( true, false );

					// Non-empty part contents from all pieces, in piece order, are wrapped in "*".
					// Parts "a" and "b" give "*a*b*"; no content gives "".
					if ( part != null && ! "".equals( part ) )
						preFilter.append( "*" ).append( part );
				}
			}
		}

		if ( preFilter.length( ) == 0 )
			return "";
			
		preFilter.append( "*" );
		
		return preFilter.toString( );

	}
	
	public String getQRClause( String fieldname, boolean business )
	{
		if ( ! m_isSelectStyle )
		{
			// Since we use PARTS instead of the entire string,
			// we should use "*" anyway around the name *parts*!

			String preFilter = getQRPreFilter( );

			// The brackets may be empty when getQRPreFilter returns "".
			return "(" + fieldname + ") [" + preFilter + "]\n";
		}
		else
			return super.getQRClause( fieldname, business );
	}
	
	/**
	 * This method returns a valid SQL clause that can be AND-ed into the
	     * query based on the filter string's content. The field corresponding
	 * to this filter should be passed as the fieldname parameter.
	 *
		 * @param fieldname is the field that should be filtered in the SQL.
		 * @param business tells whether this is being generated for the business or PN version.
	     */
		
	public String getSQLClause( String fieldname, boolean business )
	{
		if ( m_isSelectStyle )
			return super.getSQLClause( fieldname, business );
		
		StringBuilder complexFilter = new StringBuilder( 256 );
		
		// A starts-with filter with exactly one part in piece 0 uses that part's own SQL clause
		// instead of a regexp. " AND " is prepended so it chains like the regexp clauses.
		if ( m_globalStrictness == STARTSWITH && m_pnFSPs[ 0 ].size( ) == 1 )
			complexFilter.append( " AND " + m_pnFSPs[ 0 ].get( 0 ).getSQLClause( fieldname, business ) );
		else
			complexFilter.append( regexpFilterSQLClauseAND( fieldname, 0 ) );
		
		for ( int i = 1; i < 5; i++ )
		{
			complexFilter.append( regexpFilterSQLClauseAND( fieldname, i ) );
		}

		// No parts in any piece means nothing to AND, so "" is returned.
		if ( complexFilter.length( ) == 0 )
			return complexFilter.toString( );

		// If the negation flag is activated, we do regexped NOT(...)
		if ( m_isGloballyNegated )
		{
			// Every appended clause starts with " AND " (5 characters). Example: " AND (x) AND
			// (y)" becomes "(x) AND (y)", then " AND NOT ((x) AND (y))".
			String filter = complexFilter.toString( ).substring( 5 ); // AND ( -> (
			return " AND NOT (" + filter + ")";
		}
		else
			return complexFilter.toString( );
	}

	
	/**
	 * A helper function that produces a valid regexped clause for a field name and a
	 * list of IMFilterStringParts corresponding to a particular printable piece of the filter (of 5).
	 * 
	 * @param fieldname the field name.
	 * @param n the index of the printable piece corresponding to the list from which IF SHOULD retrieve the FSPs.
	 * @return the regexped clause.
	 */

	public String regexpFilterSQLClauseAND( String fieldname, int n )
	{
		IMFilterStringPart[] fsps = m_pnFSPs[ n ].toArray( new IMFilterStringPart[ 0 ] );
		StringBuffer clause = new StringBuffer( );
		
		for ( int i = 0; i < fsps.length; i++ )
		{
			if ( clause.length( ) > 0 )
				clause.append( " OR " );

			// Parts within one piece are OR-ed, and a negated part uses "not rlike". The pieces
			// themselves are AND-ed by getSQLClause.
			clause.append( "concat(" + fieldname + ",'^^^^')" + (fsps[ i ].isNegated( ) ? " not" : "") + " rlike " + fsps[ i ].singleFilter2Regexp( n ) );
		}

		

		// this clause ALWAYS returns something that can be AND-ed. sweet.
		return (clause.length( ) > 0 ? " AND (" + clause + ")" : "" );
	}



	/**
	 * Parses a filter string and creates the necessary filter string parts.
	 *
	 * @param filterString the filter string
	 *
	 */
	
	public void parseFilterString( String filterString ) throws IMException
	{
		clear( );

		if ( ! isFilterPNStyle( filterString ) )
		{
			super.parseFilterString( filterString );
			// A string without pnfilter tags is parsed by the parent, and the parent's list
			// becomes piece 0. The two then share one list, so clear() empties both.
			m_pnFSPs[ 0 ] = m_fspList;
			return;
		}
		
		m_isSelectStyle = false;

		// This strips both tags. What remains starts with the optional flags, then ">".
		String filterContent = filterString.substring( PNFILTERPREFIX.length( ), filterString.length( ) - PNFILTERSUFFIX.length( ) );

		m_isGloballyNegated = filterContent.startsWith( "!" );

		if ( m_isGloballyNegated )
			filterContent = filterContent.substring( 1 );

		if ( filterContent.startsWith( "~" ) || filterContent.startsWith( "^" ) )
		{
			m_globalStrictness = filterContent.startsWith( "^" ) ? STARTSWITH : LIKE;
			filterContent = filterContent.substring( 1 );
		}
		else
			m_globalStrictness = STRICT;

		
		// char 0 is the closing '>' of the prefix tag
		String newStuff = filterContent.substring( 1 );

		// At most five '^'-separated pieces are read. Extra text is ignored, and missing pieces
		// stay empty.
		IMStringTokenizer tok = new IMStringTokenizer( newStuff, '^' );

		for ( int i = 0; i < 5 && tok.hasMoreTokens( ); i++ )
		{
			String filterStringPart = tok.nextToken( );

			// Each call consumes one part and returns the unconsumed rest. The loop ends when
			// nothing is left.
			while ( filterStringPart.length( ) > 0 )
			{
				IMFilterStringPart fsp = new IMFilterStringPart( this );
			
				try
				{
					filterStringPart = fsp.parseFilterStringPart( filterStringPart );
				}
				catch ( IMException ie )
				{
					Helper.DEBUG( "IMFilterString.parseFilterString", "error: " + ie.getMessage( ) );
					// The error is rethrown, so the caller may be left with the pieces filled
					// before the failing part.
					throw ie;
				}

				addFilterStringPart( i, fsp );
			}
		}
	}	


}
