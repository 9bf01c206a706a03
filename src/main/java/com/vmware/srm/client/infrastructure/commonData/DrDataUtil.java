package com.vmware.srm.client.infrastructure.commonData;

import java.math.BigInteger;

public class DrDataUtil {

   /**
    * The maximum whole value that can be precisely represented by a Number in JS and by BigInteger Java used in vmomi
    */
   private static final long JS_MAX_NUMBER = 9007199254740991L;

   /**
    * Caps the value at JS_MAX_NUMBER (2^53 - 1), so 9007199254740992 returns 9007199254740991.
    * Only the upper bound is applied.
    */
   public static long toJsLong(long number) {
      return Math.min(JS_MAX_NUMBER, number);
   }

   /**
    * If number is represented as BigInteger then it might be greater than JS_MAX_NUMBER.
    * It is better to use this function before pass the number to JavaScript.
    * JavaScript Number type does not have enough precision to precisely represent more than 53 bits.
    * @param number - long number represented as BigInteger
    * @return long number which can be processed by JS (max with value JS_MAX_NUMBER)
    */
   public static long toJsLong(BigInteger number) {
      // A null BigInteger maps to 0.
      if (number == null) {
         return 0;
      }
      // Any value that does not fit in a long returns JS_MAX_NUMBER.
      try {
         return toJsLong(number.longValueExact());
      } catch (ArithmeticException e) {
         return JS_MAX_NUMBER;
      }
   }

}
