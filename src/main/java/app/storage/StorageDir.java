/*
 * Holds the directory in which FlagStore and RecordStore read and write their files.
 */
package app.storage;

import java.io.File;

public class StorageDir {
   File dir;

   public StorageDir(File dir) {
      this.dir = dir;
   }
}
