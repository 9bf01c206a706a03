/*
 * Distributes up to four pairings (SRM and HMS, each seen from side 1 and side 2) between two
 * DrSitePairs. select encodes which arguments are non-null as a 4-bit index and runs the matching
 * PICKERS entry. When the same kind is present on both sides, pickPair keeps one side only,
 * preferring the bias VC guid and then the smaller VC name.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.DrSitePair;

import java.util.function.Supplier;

public class SitePairPicker {

   /**
    * Bit values that make up the PICKERS index: SRM1 is 1, SRM2 is 2, HMS1 is 4 and HMS2 is 8.
    */
   private static final byte SRM1 = 0b0001;
   private static final byte SRM2 = 0b0010;
   private static final byte HMS1 = 0b0100;
   private static final byte HMS2 = 0b1000;

   @FunctionalInterface
   private interface Picker {
      void add(SitePairHelper.VcExtPair srm1,
               SitePairHelper.VcExtPair srm2,
               SitePairHelper.VcExtPair hms1,
               SitePairHelper.VcExtPair hms2,
               String vcGuidBias,
               DrSitePair dsp1,
               DrSitePair dsp2);
   }

   /**
    * The side whose local VC guid equals the bias wins, with side 1 checked first; a null bias
    * never matches. Otherwise a side with a null VC name loses, and the smaller name wins, with
    * ties going to side 1: for "alpha" against "beta", s1 runs.
    */
   private static DrSitePair pickPair(SitePairHelper.VcExtPair vex1,
                                      SitePairHelper.VcExtPair vex2,
                                      String vcGuidBias,
                                      Supplier<DrSitePair> s1,
                                      Supplier<DrSitePair> s2) {
      if (vex1.getVcPair().getServer().getGuid().equals(vcGuidBias)) {
         return s1.get();
      }
      if (vex2.getVcPair().getServer().getGuid().equals(vcGuidBias)) {
         return s2.get();
      }

      String vcName1 = vex1.getVcPair().getServer().getName();
      String vcName2 = vex2.getVcPair().getServer().getName();
      if (vcName1 == null) {
         if (vcName2 == null) {
            return s1.get();
         }
         return s2.get();
      }
      if (vcName2 == null) {
         return s1.get();
      }
      if (vcName1.compareTo(vcName2) <= 0) {
         return s1.get();
      }
      return s2.get();
   }

   /**
    * Overwrites the site pair's VC pair and appends the extension pair, so the SRM list must
    * already exist.
    */
   private static DrSitePair addSrm(SitePairHelper.VcExtPair vex, DrSitePair dsp) {
      dsp.setVcPair(vex.getVcPair());
      dsp.getSrmPairs().add(vex.getExtPair());
      return dsp;
   }

   /**
    * Overwrites both the VC pair and the single HMS pair of the site pair.
    */
   private static DrSitePair addHms(SitePairHelper.VcExtPair vex, DrSitePair dsp) {
      dsp.setVcPair(vex.getVcPair());
      dsp.setHmsPair(vex.getExtPair());
      return dsp;
   }

   // Indexed by the bitmask of present pairs built in select()
   private static final Picker[] PICKERS = {
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> { },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> addSrm(srm1, dsp1),
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> addSrm(srm2, dsp2),
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) ->
         pickPair(srm1, srm2, vcGuidBias, () -> addSrm(srm1, dsp1), () -> addSrm(srm2, dsp2)),
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> addHms(hms1, dsp1),
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm1, dsp1);
         addHms(hms1, dsp1);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addHms(hms1, dsp1);
         addSrm(srm2, dsp2);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm1, dsp1);
         addHms(hms1, dsp1);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> addHms(hms2, dsp2),
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm1, dsp1);
         addHms(hms2, dsp2);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm2, dsp2);
         addHms(hms2, dsp2);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm2, dsp2);
         addHms(hms2, dsp2);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) ->
         pickPair(hms1, hms2, vcGuidBias, () -> addHms(hms1, dsp1), () -> addHms(hms2, dsp2)),
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm1, dsp1);
         addHms(hms1, dsp1);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) -> {
         addSrm(srm2, dsp2);
         addHms(hms2, dsp2);
      },
      (srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2) ->
         pickPair(srm1, srm2, vcGuidBias, 
                  () -> addHms(hms1, addSrm(srm1, dsp1)), 
                  () -> addHms(hms2, addSrm(srm2, dsp2)))
   };

   /**
    * Each non-null argument sets its bit: with srm1 and hms2 present the index is 1 | 8 = 9, so
    * srm1 goes to dsp1 and hms2 goes to dsp2.
    */
   public static void select(SitePairHelper.VcExtPair srm1,
                             SitePairHelper.VcExtPair srm2,
                             SitePairHelper.VcExtPair hms1,
                             SitePairHelper.VcExtPair hms2,
                             String vcGuidBias,
                             DrSitePair dsp1,
                             DrSitePair dsp2) {
      byte index = 0;
      if (srm1 != null) {
         index |= SRM1;
      }
      if (srm2 != null) {
         index |= SRM2;
      }
      if (hms1 != null) {
         index |= HMS1;
      }
      if (hms2 != null) {
         index |= HMS2;
      }

      // The index is at most 15, which is the last entry of the 16-entry table, so every
      // combination of present and absent arguments has a picker.
      PICKERS[index].add(srm1, srm2, hms1, hms2, vcGuidBias, dsp1, dsp2);
   }
}
