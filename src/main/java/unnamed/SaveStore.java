/*
 * Wraps ScoreStore in an open/read/write record shape; open only keeps the name, and the record
 * numbers are never read, so each name holds one value.
 */
package unnamed;

/**
 * One string in record 1 of a named record store, kept by ScoreStore.
 */
public class SaveStore {
   private String name;

   public void open(String name) {
      this.name = name;
   }

   public boolean exists(int record) {
      return ScoreStore.readScore(this.name) != null;
   }

   public String read(int record) {
      return ScoreStore.readScore(this.name);
   }

   public void write(int record, String value) {
      ScoreStore.writeScore(value, this.name);
   }

   public void close() {
   }
}
