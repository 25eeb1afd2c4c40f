/*
 * Rewrites the sort parameters of a search request in the service binder, but only when the shared
 * Components table lists "RmaPersonalization". If that lookup throws, the error is logged and the
 * rewrite still runs. For search engines whose name starts with DATABASE, a SortSpec of column and
 * direction pairs is checked and rebuilt into an ORDER BY clause. Known document fields get a
 * table prefix from appendTableName. A SortOrder of -1 is cleared, and a lone valid SortField
 * becomes the SortSpec when neither a spec nor an order was supplied.
 */
package norrano;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class MultiSortHandler extends ServiceHandler
{
	public void tweakSortSpec( ) throws DataException, ServiceException
	{
		try
		{
			DataResultSet enabledComponents = SharedObjects.getTable( "Components" );
			// findValue yields null when no row is named RmaPersonalization, and the method then
			// returns without touching any sort value.
			String name = ResultSetUtils.findValue( enabledComponents, "name", "RmaPersonalization", "name" );
			if( name == null )
			{
				return;
			}
		}
		catch( DataException e )
		{
			SystemUtils.dumpException( null, e );
		}
		String order = m_binder.getLocal( "SortOrder" );
		String field = m_binder.getLocal( "SortField" );
		String sortSpec = m_binder.getLocal( "SortSpec" );
		
		String sName = SearchIndexerUtils.getSearchEngineName( m_service );
		if( sName.startsWith( "DATABASE" ) )
		{
			// A SortSpec that already starts with ORDER is only checked, not rewritten, so running
			// this a second time does not add the prefix again.
			if( sortSpec != null && sortSpec.startsWith( "ORDER" ) && !isOrderByClause( sortSpec ) )
			{
				throw new ServiceException( "wwInvalidSortSpec" );
			}
			if( sortSpec != null && sortSpec.length() > 0 && !sortSpec.startsWith( "ORDER" ) )
			{
				StringBuffer tempSortSpec = new StringBuffer();				
				// With an engine name that does not end in FULLTEXT, "dDocName asc dInDate DESC"
				// becomes "ORDER BY Revisions.dDocName asc,dInDate DESC".
				Vector tempList = StringUtils.parseArray( sortSpec.trim(), ' ', '^' );
				if( tempList != null )
				{
					int size = tempList.size();
					// An odd token count means some column has no direction.
					if( size % 2 != 0 )
					{
						throw new ServiceException( "wwInvalidSortSpec" );
					}
					for( int i = 0; i < size; i++ )
					{
						String tempField = ( String )tempList.elementAt( i );
						tempField =  appendTableName( tempField );
						// The index moves twice per pass, so even positions are columns and odd
						// positions are directions.
						i++;
						String tempOrder = ( String )tempList.elementAt( i );
						if( !isSortColumnName( tempField ) || tempOrder == null
							|| !( tempOrder.equalsIgnoreCase( "ASC" ) || tempOrder.equalsIgnoreCase( "DESC" ) ) )
						{
							throw new ServiceException( "wwInvalidSortSpec" );
						}
												
						if( tempSortSpec.length()== 0 )
						{
							tempSortSpec.append( tempField + " " + tempOrder );	
						}
						else
						{
							tempSortSpec.append( "," + tempField + " " + tempOrder );	
						}
					}
					m_binder.putLocal( "SortSpec", "ORDER BY " + tempSortSpec.toString() );
				}
			}
			else if( field != null && field.length() > 0 )
			{	
				// This reassigns the local field as well, so the check at the end sees the
				// prefixed name.
				field = appendTableName( field );
				m_binder.putLocal( "SortField", field );	
			}			
		}
		if( order != null && order.equals("-1") ) 
		{
			order = null;
			m_binder.putLocal( "SortOrder", "" );
		}
		// sortSpec and order hold the values read at the start, except that order becomes null
		// after the -1 case. A spec rebuilt above is therefore never replaced here.
		if ( ( sortSpec == null || sortSpec.length() == 0 ) &&
				   ( order == null || order.length() == 0 ) &&
				     ( field != null ) && isSortColumnName( field ) )
		{
			m_binder.putLocal( "SortSpec", field );
		}
	}
	private static boolean isOrderByClause( String spec )
	{
		if( !spec.startsWith( "ORDER BY " ) )
		{
			return false;
		}
		// Skips the nine characters of "ORDER BY ". An item without a direction counts as ASC, so
		// "ORDER BY dInDate, dDocName DESC" passes.
		Vector items = StringUtils.parseArray( spec.substring( 9 ), ',', '^' );
		if( items == null || items.size() == 0 )
		{
			return false;
		}
		for( int i = 0; i < items.size(); i++ )
		{
			String item = ( ( String )items.elementAt( i ) ).trim();
			int sp = item.indexOf( ' ' );
			String col = sp < 0 ? item : item.substring( 0, sp );
			String ord = sp < 0 ? "ASC" : item.substring( sp + 1 ).trim();
			if( !isSortColumnName( col ) || !( ord.equalsIgnoreCase( "ASC" ) || ord.equalsIgnoreCase( "DESC" ) ) )
			{
				return false;
			}
		}
		return true;
	}
	private static boolean isSortColumnName( String name )
	{
		// A null or empty name is rejected. Dots are allowed so that table-prefixed names such as
		// Revisions.dDocName pass.
		if( name == null || name.length() == 0 )
		{
			return false;
		}
		for( int i = 0; i < name.length(); i++ )
		{
			char c = name.charAt( i );
			if( !Character.isLetterOrDigit( c ) && c != '_' && c != '.' )
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the field unchanged unless it exactly matches a mapped name. A null field is
	 * returned as null.
	 */
	protected String appendTableName( String field )
	{
		String indA = "Revisions.";
		String indB = "DocMeta.";
		String sName = SearchIndexerUtils.getSearchEngineName( m_service );
		// We only need to append table name for Database based search engine. For Fulltext search engine, do not append
		if( sName.endsWith( "FULLTEXT" ) )
		{
			indA = "";
			indB = indA;
		}
		
		String tempStr = field;
		
		// The first four names take the Revisions prefix and the two x-fields take the DocMeta
		// prefix. Both prefixes are empty for FULLTEXT engines.
		final String TABLE_MAP[][] =
		{
			{ "dDocName", indA }, { "dDocAuthor", indA }, { "dSecurityGroup", indA },
			{ "dDocAccount", indA }, { "xClbraUserList", indB }, { "xClbraAliasList", indB }			
		};
		
		if( ( tempStr != null ) )
		{
			for( int i = 0; i < TABLE_MAP.length; i++ )
			{
				if( tempStr.equals( TABLE_MAP[i][0] ) )
				{
					tempStr = TABLE_MAP[i][1] + tempStr;
					break;
				}
			}
		}
		
		return tempStr;
	}
	/**
	 * Returns the version number of the Java class.
	 * @return build version
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}	

}
