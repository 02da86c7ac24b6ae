/*
 * Reads and writes one boolean, flag, as text in the file .mvmset inside the given directory,
 * ignoring every error.
 */
package app.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FlagStore {
   public static boolean flag;

   public static void load(StorageDir dir) {
      BufferedReader reader = null;

      try {
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir.dir, ".mvmset"))));
         // parseBoolean returns true only for "true" in any case. An empty file gives a null line
         // and so false, while a missing file throws and leaves flag unchanged.
         flag = Boolean.parseBoolean(reader.readLine());
      } catch (Exception e) {
      } finally {
         if(reader != null) {
	try {
	   reader.close();
	} catch (IOException e1) {
	}
     }
      }

   }

   public static void save(StorageDir dir) {
      BufferedWriter writer = null;

      try {
         writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir.dir, ".mvmset"))));
         // Writes only "true" or "false" with no newline; a failed save gives no signal.
         writer.write(Boolean.toString(flag));
      } catch (Exception e) {
      } finally {
         if(writer != null) {
    	try {
    	   writer.close();
    	} catch (IOException e1) {
    	}
         }
      }
   }
}
