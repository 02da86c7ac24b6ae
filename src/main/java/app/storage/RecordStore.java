/*
 * Holds three name and score entries in static arrays and stores them in .mvmdata inside the given
 * directory as alternating name and score lines. shortNames mirrors names cut to 22 characters,
 * and both load and save refresh it. Errors are swallowed, so whatever was already loaded or set
 * is kept.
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

public class RecordStore {
   public static String[] names = new String[3];
   public static long[] scores = new long[3];
   /**
    * names[i] cut to at most 22 characters; a 30-character name keeps its first 22.
    */
   public static String[] shortNames = new String[3];

   public static void load(StorageDir dir) {
      BufferedReader reader = null;

      try {
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir.dir, ".mvmdata"))));
         int i = 0;

         do {
            if(i >= 3) {
               // Returning here still runs finally, so the reader is closed after three pairs; any
               // further lines in the file are ignored.
               return;
            }

            String name = reader.readLine();
            // A missing line or a score that is not a number makes this throw before the pair is
            // stored. That is caught, so entries already read are kept and the rest keep their
            // previous values.
            long score = Long.parseLong(reader.readLine());
            names[i] = name;
            shortNames[i] = names[i];
            if(shortNames[i].length() > 22) {
               shortNames[i] = shortNames[i].substring(0, 22);
            }

            scores[i] = score;
            ++i;
         } while(true);
      } catch (Exception e) {
      } finally {
         if(reader != null) {
	try {
	   reader.close();
	} catch (IOException e) {
	}
     }
      }

   }

   public static void save(StorageDir dir) {
      BufferedWriter writer = null;

      int i;
      try {
         for(i = 0; i < 3; ++i) {
            // Every entry in names must be non-null. A null throws here, before the file is
            // opened, so nothing is written. The arrays start out as nulls, so all three names
            // must be set or loaded before save writes anything.
            shortNames[i] = names[i];
            if(shortNames[i].length() > 22) {
               shortNames[i] = shortNames[i].substring(0, 22);
            }
         }

         writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir.dir, ".mvmdata"))));

         // Same format that load reads: a name line, then a score line, three times. A name
         // containing a line break would shift the pairs on the next load.
         for(i = 0; i < 3; ++i) {
            writer.write(names[i]);
            writer.write("\n");
            writer.write(Long.toString(scores[i]));
            writer.write("\n");
         }
      } catch (Exception e) {
      } finally {
	if(writer != null) {
	   try {
	      writer.close();
	   } catch (IOException e) {
	   }
	}
      }

   }
}
