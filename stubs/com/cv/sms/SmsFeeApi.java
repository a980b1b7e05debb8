/*
 * Stand-in for the SMS billing SDK, which cannot be had. It knows no fees and sends no SMS:
 * every charge fails (unpaid). Only a test's own call may set it paid.
 */
package com.cv.sms;

import javax.microedition.midlet.MIDlet;

public abstract class SmsFeeApi extends MIDlet {
   private static boolean paid = false;

   /**
    * The fee text for a charge type; the stand-in knows none, so the game uses its own.
    */
   public static String c(int type) {
      return "";
   }

   /**
    * Sends one charge SMS; throws when the charge is not paid.
    */
   public void a(String code, int type) throws Exception {
      if (!paid) {
         throw new Exception("unpaid: " + code);
      }
   }
}
