package norrano.simplestorage;

import java.io.InputStream;
import java.util.Properties;

/**
 * Storage target for archived content. Connection settings arrive in the Properties argument of
 * each call, and either method may throw when a transfer fails.
 */
public interface SimpleStorage {

   /**
    * Store a ZIP file's content to SimpleStorage
    * @param fileName - ZIP file name.
    * @param p - Storage connection properties.
    * @throws Exception
    */
   public void insertFileUnpacked(String fileName, Properties p) throws Exception;

   /**
    * Store the contents of the specified InputStream object as a file in the storage.
    * @param ID - the archive batch ID
    * @param is - The InputStream object associated with the file. 
    * @param isMetadata - flag that indicates if the file contains metadata.
    * @param p - Storage connection properties.
    * @throws Exception   
    */
   public void insertFileArchive(String ID, InputStream is, boolean isMetadata, Properties p) throws Exception;

}
