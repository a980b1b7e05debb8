/*
 * Keeps the unsent points in a static field backed by the "points" store: setPoints clamps and
 * saves, the constructor reloads, and upload clears them only when the charge call through the
 * MIDlet returns without an exception.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

/**
 * The points a player has not uploaded yet, kept in their own record store. An upload is one
 * charge SMS through the MIDlet.
 */
public class Wallet {
   public static final String STORE = "points";
   public static final int MAX_POINTS = 5000;
   private static Main midlet;
   private static int points;
   private static int rate = 1;
   private static int fee = 1;

   public Wallet(Main midlet) {
      Wallet.midlet = midlet;
      String saved = ScoreStore.readScore(STORE);
      // A missing record means 0 points; a record that is not a number makes parseInt throw.
      points = saved == null ? 0 : Integer.parseInt(saved);
   }

   /**
    * Coins per point and yuan per upload.
    */
   public static void configure(int rate, int fee) {
      Wallet.rate = rate;
      Wallet.fee = fee;
   }

   public static int getPoints() {
      return points;
   }

   /**
    * Points accumulate up to 5000 until they are uploaded.
    */
   public static void setPoints(int value) {
      points = value > MAX_POINTS ? MAX_POINTS : value;
      ScoreStore.writeScore("" + points, STORE);
   }

   public static int getCoins() {
      // For example, 70 points at the default rate 1 give 70 coins.
      return points * rate;
   }

   public static int getFee() {
      return fee;
   }

   /**
    * Sends the points; they become 0 only when the SMS went out.
    */
   public static boolean upload() {
      // Before any Wallet is built, midlet is null, and the exception from the call is caught like
      // a failed send, so the result is false.
      try {
         ((SmsFeeApi) midlet).a("0004", 3);
         setPoints(0);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
