package norrano;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RmaZipFunctions
{
  /**
     * Read the contents of a zip file.
     * @param zipFilename the zip filename
     * @return Hashtable of zip file contents
     */
  public static Hashtable readZipFile( String zipFilename )
      throws IOException, ServiceException
  {
    // Keyed by entry path after fileSlashes. Duplicate names keep the last entry.
    Hashtable entries = new Hashtable();
    ZipFile zipFile = null;

    try
      {
        File file = new File( zipFilename );
        // A missing file raises ServiceException rather than an IOException from ZipFile.
        if ( !file.exists() )
          {
            throw new ServiceException( "!syZipFileNotFound", null );
          }

        zipFile = new ZipFile( file );
        for ( Enumeration en = zipFile.entries(); en.hasMoreElements(); )
          {
            ZipEntry entry =
                (ZipEntry)en.nextElement();
            String name = FileUtils.fileSlashes( entry.getName() );
            entries.put( name, entry );
          }
      }
    finally
      {
        // The zip is closed before returning, so the entries serve as metadata. Reading content
        // requires opening the file again, for example through extractFileAsString.
        FileUtils.closeObject( zipFile );
      }
    return entries;
  }

  /**
     * Extract a file from a zip file as a string
     * @param zipFileName The name of the zip file to extract the string from
     * @param fileName The name of the file in the zip file to extract
     * @return string containing the specified file from the zip file
     */
  public static String extractFileAsString( String zipFileName, String fileName )
      throws DataException
  {
    ZipFile zipFile = null;
    try
      {
        zipFile = new ZipFile( zipFileName );
        // The name must match the stored path exactly, with no slash normalization. Null for an
        // absent name, which the overload reports with fileName.
        ZipEntry entry = zipFile.getEntry( fileName );
        String fileData = extractFileAsString( zipFile, entry, fileName );
        zipFile.close();
        return fileData;
      }
    catch ( IOException e )
      {
        // Any IOException, including failure to open, becomes a DataException carrying the zip
        // name.
        String msg = LocaleUtils.encodeMessage( "syZipFileReadError"/*localize*/, e.getMessage(), zipFileName );
        throw new DataException( msg, e );
      }
    finally
      {
        FileUtils.closeObject( zipFile );
      }
  }

  /**
     * Extract a ZipEntry as a string
     * @param zipFile The zip file to extract the string from
     * @param entry The entry in the zip file to extract
     * @param path The path of the entry, used in the error message when the entry is missing
     * @return The string containing the contents of the entry
     */
  public static String extractFileAsString( ZipFile zipFile, ZipEntry entry,
                                            String path ) throws DataException
  {
    // The caller owns zipFile. Only the entry's stream is closed here.
    if ( zipFile == null )
      {
        throw new DataException( "!syZipFileNull" );
      }
    if ( entry == null )
      {
        String msg;
        if ( path != null )
          {
            msg = LocaleUtils.encodeMessage( "syFileNotInZip2", null, path );
          }
        else
          {
            msg = LocaleUtils.encodeMessage( "syFileNotInZip", null );
          }
        throw new DataException( msg );
      }
    InputStream input = null;
    StringWriter writer = new StringWriter();
    try
      {
        input = zipFile.getInputStream( entry );
        BufferedInputStream bstream = new BufferedInputStream( input );
        // Deal with detecting and setting the correct character encoding
        DataBinder dBinder = new DataBinder();
        String encoding =
            DataSerializeUtils.detectEncoding( dBinder, bstream,
                                               null );
        BufferedReader inReader = FileUtils.openDataReader( bstream, encoding );
        int length = -1;
        char[] buf = new char[1028];
        // Reads until end of stream. The buffer holds up to 1028 chars per pass.
        while ( ( length = inReader.read( buf ) ) > 0 )
          {
            writer.write( buf, 0, length );
          }
      }
    catch ( IOException e )
      {
        String msg = LocaleUtils.encodeMessage( "syZipExtractionError"/*localize*/, e.getMessage(), zipFile.getName() );
        throw new DataException( msg, e );
      }
    finally
      {
        FileUtils.closeObject( input );
      }

    return writer.toString();
  }

  public static Object idcVersionInfo( Object arg )
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}
