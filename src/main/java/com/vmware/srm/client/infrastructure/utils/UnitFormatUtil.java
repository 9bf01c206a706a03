package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

import java.text.NumberFormat;
import java.util.Locale;

public class UnitFormatUtil {

   /**
    * These fit in int because MS_PER_DAY is 86,400,000. Dividing the long remainder by them is
    * done in long.
    */
   private static final int MS_PER_MINUTE   = (1000 * 60);

   private static final int MS_PER_HOUR     = (1000 * 60 * 60);

   private static final int MS_PER_DAY      = (1000 * 60 * 60 * 24);

   /**
    * Time span formatter.
    * @param diffTime Diff time.
    * @param showMilliseconds Flag indicating whether to show milliseconds.
    * @return Formatted time span string.
    */
   public static String formatTimeSpan(long diffTime, boolean showMilliseconds) {
      // The format key follows the largest nonzero unit. For example, 90,061,000 ms gives 1 day, 1
      // hour, 1 minute and 1 second with "daysStringFormat". Sub-second time is dropped unless the
      // whole span is under one second.
      long currentRemainingTime = diffTime;
      String elapsedTime;
      long days = 0;
      long hours = 0;
      long minutes = 0;
      long seconds = 0;

      if (currentRemainingTime >= MS_PER_DAY) {
         days = (currentRemainingTime / MS_PER_DAY);
         currentRemainingTime = (currentRemainingTime % MS_PER_DAY);
      }

      if (currentRemainingTime >= MS_PER_HOUR) {
         hours = (currentRemainingTime / MS_PER_HOUR);
         currentRemainingTime = (currentRemainingTime % MS_PER_HOUR);
      }

      if (currentRemainingTime >= MS_PER_MINUTE) {
         minutes = (currentRemainingTime / MS_PER_MINUTE);
         currentRemainingTime = (currentRemainingTime % MS_PER_MINUTE);
      }

      // Integer division drops the milliseconds, so 1,999 ms gives 1 second.
      seconds = currentRemainingTime / 1000L;

      if (days > 0) {
         elapsedTime = L10N.localize("daysStringFormat", days,  hours, minutes, seconds);
      } else if (hours > 0) {
         elapsedTime = L10N.localize("hoursStringFormat", hours, minutes, seconds);
      } else if (minutes > 0) {
         elapsedTime = L10N.localize("minutesStringFormat", minutes, seconds);
      } else if (seconds > 0) {
         elapsedTime = L10N.localize("secondsStringFormat", seconds);
      } else {
         // Only spans under one second, or negative ones, reach here. The remainder is then the
         // whole span, e.g. 450 shows as 450 ms.
         if (showMilliseconds) {
            elapsedTime = L10N.localize("msStringFormat", currentRemainingTime);
         } else {
            // Without milliseconds, a sub-second span shows as 0 seconds.
            elapsedTime = L10N.localize("secondsStringFormat", seconds);
         }
      }
      return elapsedTime;
   }

   /**
    * AUTO is -1, which matches none of the unit sizes below.
    */
   public static final int  AUTO            = -1;
   public static final long UNIT_FACTOR_B   = 1024L;
   public static final long B               = 1L;
   public static final long KB              = UNIT_FACTOR_B;
   public static final long MB              = UNIT_FACTOR_B * KB;
   public static final long GB              = UNIT_FACTOR_B * MB;
   public static final long TB              = UNIT_FACTOR_B * GB;

   /**
    * Formats a storage value in the given target unit, or in the largest fitting unit when the target is AUTO.
    *
    * @param value the storage to be formated
    * @param precision precision used for formatting
    * @param valueUnit unit how to interpret the input value
    * @param targetUnit unit to be used for display, or AUTO
    * @param includeLabel whether to append the unit label
    * @return the formated storage value
    */
   public static String formatStorage(double value, int precision, long valueUnit, long targetUnit, boolean includeLabel) {
      // The value is converted to bytes first. For example, 1.5 with MB gives 1,572,864 bytes,
      // which AUTO shows as 1.50 MB at precision 2.
      value = value * valueUnit;
      String label = getStorageLabel(B);
      if (targetUnit == AUTO) {
         if (value >= TB) {
            value = value / TB;
            label = getStorageLabel(TB);
         } else if (value >= GB) {
            value = value / GB;
            label = getStorageLabel(GB);
         } else if (value >= MB) {
            value = value / MB;
            label = getStorageLabel(MB);
         } else if (value >= KB) {
            value = value / KB;
            label = getStorageLabel(KB);
         } else {
            // It is B , no need to divide
         }
      } else {
         // An explicit target unit is used as given. A unit other than B, KB, MB, GB or TB gets
         // the "?" label.
         value = value / targetUnit;
         label = getStorageLabel(targetUnit);
      }
      Locale fmtLocale = L10NHelper.getLocale();
      NumberFormat formatter = NumberFormat.getInstance(fmtLocale);
      // Setting both limits fixes the digit count, so 2 prints as "2.00" at precision 2, with a
      // separator that depends on the locale.
      formatter.setMaximumFractionDigits(precision);
      formatter.setMinimumFractionDigits(precision);
      String returnString = formatter.format(value);
      if (includeLabel) {
         returnString = returnString + " " + label;
      }
      return returnString;
   }

   private static String getStorageLabel(long targetUnit) {
      if (targetUnit == TB) {
         return L10N.localize("teraByte.label");
      } else if (targetUnit == GB) {
         return L10N.localize("gigaByte.label");
      } else if (targetUnit == MB) {
         return L10N.localize("megaByte.label");
      } else if (targetUnit == KB) {
         return L10N.localize("kiloByte.label");
      } else if (targetUnit == B) {
         return L10N.localize("byte.label");
      }
      return "?";
   }

}
