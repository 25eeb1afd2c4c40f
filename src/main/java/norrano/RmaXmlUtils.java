/*
 * Turns an XML string into result sets on a DataBinder. parseIntoBinder parses the text once with
 * XmlDataMerger and then, for each mapping entry, finds the element named by the key, reads its
 * repeated child elements as rows, and stores the rows under the mapped binder name. The other
 * static helpers support this walk: they fetch a node's first child, strip any namespace prefix
 * from a tag, and read an attribute, returning null or "" on missing input. The class holds no
 * state, so calls are independent of one another.
 */
package norrano;

import zendatra.common.PropertiesTreeNode;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.resource.XmlDataMerger;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class RmaXmlUtils
{

  /*******************************************************************************
     * Merge XML into a DataBinder
     * The keys of resultSets are the result set names used in the XML, the values
     * are the result set names used in the DataBinder.
     *******************************************************************************
     */
  public static void parseIntoBinder( DataBinder dBinder, String xmlDataString,
                                      HashMap resultSets, int firstRow, int maxRows, boolean append )
      throws DataException
  {
    // The whole document is parsed once up front, and every mapping key below is looked up in the
    // same node list.
    StringReader xmlReader = new StringReader( xmlDataString );
    XmlDataMerger dataMerger = new XmlDataMerger();
    dataMerger.parse( xmlReader, null );
    List nodeList = dataMerger.getNodes();

    Set keySet = resultSets.keySet();

    for ( Iterator keyIterator = keySet.iterator(); keyIterator.hasNext(); )
      {
        String rsKey = (String)keyIterator.next();
        String rsName = (String)resultSets.get( rsKey );

        PropertiesTreeNode rsNode = dataMerger.findNode( nodeList, rsKey );

        DataResultSet tempRS = null;
        // With append set, rows go onto the result set already in the binder under rsName; when
        // there is none, or append is false, a fresh empty set is used.
        if ( append )
          {
            tempRS = (DataResultSet)dBinder.getResultSet( rsName );
          }

        if ( tempRS == null )
          {
            tempRS = new DataResultSet();
          }

        // Seeding this list with the existing field names means columns the result set already has
        // are never merged in a second time.
        Vector tempColumns = new Vector();
        int tempNumFields = tempRS.getNumFields();

        for ( int i = 0; i < tempNumFields; i++ )
          {
            tempColumns.add( tempRS.getFieldName( i ) );
          }

        if ( rsNode != null )
          {
            // The first child's tag, without its prefix, decides which children count as rows; for
            // example, a first child "ns:Item" makes a child "item" a row, while a child "Meta" is
            // skipped.
            PropertiesTreeNode rowNode = getFirstSubNode( rsNode.m_subNodes );
            String rsRowNameTag = getNodeName( rowNode );

            // without a row tag there are no rows to read, but the result set is still added
            if ( rsRowNameTag.length() > 0 )
              {
                int rowCount = 0;
                int rowIndex = 0;
                for ( Enumeration rowEnum = rsNode.m_subNodes.elements();
                      rowEnum.hasMoreElements(); )
                  {
                    rowNode = (PropertiesTreeNode)rowEnum.nextElement();
                    // rowIndex counts every child, including non-row tags, and is increased before
                    // the test; so firstRow 3 skips the first two children, and 0 or 1 skips none.
                    if ( ++rowIndex < firstRow )
                      {
                        continue;
                      }

                    Vector newColumns = new Vector();
                    Properties rowValues = new Properties();

                    String rowNameTag = getNodeName( rowNode );

                    if ( rsRowNameTag.equalsIgnoreCase( rowNameTag ) )
                      {
                        for ( Enumeration colEnum = rowNode.m_subNodes.elements();
                              colEnum.hasMoreElements(); )
                          {
                            PropertiesTreeNode colNode = (PropertiesTreeNode)colEnum.nextElement();
                            String colNameTag = getNodeName( colNode );
                            // Column tags not seen before are queued as new fields; if a tag
                            // repeats within one row, the later value replaces the earlier one in
                            // rowValues.
                            if ( !tempColumns.contains( colNameTag ) )
                              {
                                tempColumns.add( colNameTag );
                                FieldInfo fi = new FieldInfo();
                                fi.m_name = colNameTag;
                                newColumns.addElement( fi );
                              }
                            rowValues.put( colNameTag, colNode.m_value );
                          }
                      }
                    else
                      {
                        continue;
                      }

                    // New fields are merged before the row is built, so createRow can place a
                    // value for every column named in this row.
                    tempRS.mergeFieldsWithFlags( newColumns, 0 );
                    PropParameters params = new PropParameters( rowValues );
                    Vector row = tempRS.createRow( params );
                    tempRS.addRow( row );
                    rowCount++;
                    // maxRows of zero or less means no limit; only rows actually added are
                    // counted.
                    if ( ( maxRows > 0 ) && ( rowCount >= maxRows ) )
                      {
                        break;
                      }
                  }
              }
          }
        // The set is stored even when the element was absent or had no rows, so the binder always
        // gets an entry under rsName.
        dBinder.addResultSet( rsName, tempRS );
      }
  }


  /*******************************************************************************
     * getFirstSubNode
     * helper function to retrieve an element with the next level of a node
     *******************************************************************************
     */
  public static PropertiesTreeNode getFirstSubNode( Vector nodeList )
  {
    if ( ( nodeList != null ) && ( nodeList.size() > 0 ) )
      {
        PropertiesTreeNode node = (PropertiesTreeNode)nodeList.elementAt( 0 );
        return node;
      }
    return null;
  }

  /*******************************************************************************
     * getNodeName
     * helper function to normalize the tag name of an XML element stripping off
     * any namespace prefix characters
     *******************************************************************************
     */
  public static String getNodeName( PropertiesTreeNode node )
  {
    if ( null == node )
      {
        return "";
      }
    String name = node.m_name;
    // Only the text up to the first colon is removed, so "a:b:c" becomes "b:c".
    int index = name.indexOf( ':' );
    if ( index >= 0 )
      {
        name = name.substring( index + 1 );
      }
    return name;
  }

  /*******************************************************************************
     * getNodeProperty
     * helper function to retrieve a named attribute from an element
     *******************************************************************************
     */
  public static String getNodeProperty( PropertiesTreeNode node, String key )
  {
    // Null is returned when there is no node, no attribute table, or no such attribute.
    if ( node == null )
      {
        return null;
      }
    else if ( node.m_properties == null )
      {
        return null;
      }
    return node.m_properties.getProperty( key );
  }

  /**
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo( Object arg )
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}
