/*
 * Keeps one score string in the first record of a named record store, written with writeUTF and
 * read back with readUTF. Each call opens the store, creating it if absent, and closes it before
 * returning.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreStore {
   public static String readScore(String recordName) {
      String score = null;

      try {
         // A record longer than 50 bytes makes getRecord throw, which is caught and yields null;
         // writeUTF spends 2 bytes on the length, leaving 48 for the encoded text.
         byte[] buffer = new byte[50];
         RecordStore records = RecordStore.openRecordStore(recordName, true);
         records.enumerateRecords(null, null, true);
         ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
         DataInputStream dataInput = new DataInputStream(inputStream);
         // An empty store returns null without printing the read message.
         if (records.getNumRecords() == 0) {
            records.closeRecordStore();
            return null;
         }

         // Record id 1 is the one writeScore adds to an empty store and later overwrites.
         records.getRecord(1, buffer, 0);
         score = dataInput.readUTF();
         inputStream.reset();
         inputStream.close();
         dataInput.close();
         records.closeRecordStore();
         inputStream = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.out.println(new StringBuffer().append("RMS read successfully! score=").append(score).toString());
      return score;
   }

   public static void writeScore(String score, String recordName) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(recordName, true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(byteStream);
         dataOutput.writeUTF(score);
         dataOutput.flush();
         byte[] buffer = byteStream.toByteArray();
         // The first write adds the record, which gets id 1 in a newly created store; later writes
         // replace record 1.
         if (records.getNumRecords() == 0) {
            records.addRecord(buffer, 0, buffer.length);
         } else {
            records.setRecord(1, buffer, 0, buffer.length);
         }

         byteStream.reset();
         byteStream.close();
         dataOutput.close();
         records.closeRecordStore();
         byteStream = null;
      } catch (Exception e) {
         System.out.println(e);
         System.out.println(new StringBuffer().append("during writerms exception:").append(e.toString()).toString());
         // A failed write still closes the store it opened.
         if (records != null) {
            try {
               records.closeRecordStore();
            } catch (Exception closeFailed) {
            }
         }
      }

      System.out.println(new StringBuffer().append("writerms success score=").append(score).toString());
   }
}
