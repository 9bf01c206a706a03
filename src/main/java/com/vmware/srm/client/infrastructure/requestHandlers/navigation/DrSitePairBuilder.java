package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.DrSitePair;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.ServerPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;

/**
 * Helper class to build Sites Pairs
 */
public final class DrSitePairBuilder {

   // VC1 GUID
   private final String _vcGuid1;

   // VC2 GUID
   private final String _vcGuid2;

   // VC prefered for HMS-HMS pairing
   private final String _vcGuidBias;

   // extension pairs on VC1
   private final List<SitePairHelper.VcExtPair> _srms1 = new ArrayList<>();

   // extension pairs on VC2
   private final List<SitePairHelper.VcExtPair> _srms2 = new ArrayList<>();

   // enabled HMS on VC1
   private SitePairHelper.VcExtPair _hms1 = null;

   // enabled HMS on VC2
   private SitePairHelper.VcExtPair _hms2 = null;

   /**
    * vcGuidBias is not validated and may be null or empty; it is only passed on to
    * SitePairPicker.select.
    */
   DrSitePairBuilder(String vcGuid1, String vcGuid2, String vcGuidBias) {
      Validate.notEmpty(vcGuid1, "vcGuid1");
      Validate.notEmpty(vcGuid2, "vcGuid2");
      // The two GUIDs must differ, so each VC pair below can match exactly one site VC per side.
      Validate.isTrue(!vcGuid1.equals(vcGuid2));

      _vcGuid1 = vcGuid1;
      _vcGuid2 = vcGuid2;
      _vcGuidBias = vcGuidBias;
   }

   // validate pair of extensions
   private void validatePair(SitePairHelper.VcExtPair pair) {
      ServerPair vcs = pair.getVcPair();
      String vcGuid1 = vcs.getServer().getGuid();
      String vcGuid2 = vcs.getPairServer().getGuid();
      // Each end of the pair must be one of the two site VCs; any other VC fails with
      // IllegalArgumentException.
      Validate.isTrue(vcGuid1.equals(_vcGuid1) ^ vcGuid1.equals(_vcGuid2));
      Validate.isTrue(vcGuid2.equals(_vcGuid1) ^ vcGuid2.equals(_vcGuid2));
   }

   /**
    * Add SRM extension pair to one of the sites depending on VC
    * @param srm SRM extension pair from the common VC
    */
   void addSrm(SitePairHelper.VcExtPair srm) {
      validatePair(srm);
      // The pair's own server side decides the site: VC1 pairs go to _srms1, everything else that
      // passed validation goes to _srms2.
      if (_vcGuid1.equals(srm.getVcPair().getServer().getGuid())) {
         _srms1.add(srm);
      } else {
         _srms2.add(srm);
      }
   }

   /**
    * Add HMS extension pair to one of the sites depending on VC
    * @param hms HMS extension pair from the common VC
    */
   void addHms(SitePairHelper.VcExtPair hms) {
      validatePair(hms);
      if (_vcGuid1.equals(hms.getVcPair().getServer().getGuid())) {
         // Only one HMS is kept per VC; a later call for the same VC replaces the earlier one.
         _hms1 = hms;
      } else {
         _hms2 = hms;
      }
   }

   /**
    * Create DrSitePair list from all added extensions
    * @return DrSitePair list
    */
   List<DrSitePair> build() {
      DrSitePair dsp1 = new DrSitePair();
      DrSitePair dsp2 = new DrSitePair();

      // group pairs by unordered server guids, not considering ext types
      Map<SitePairHelper.UnorderedKey, List<SitePairHelper.VcExtPair>> srmPairs1 = _srms1.stream().collect(
         Collectors.groupingBy(SitePairHelper::getGroupByPairsUnorderedKey));

      Map<SitePairHelper.UnorderedKey, List<SitePairHelper.VcExtPair>> srmPairs2 = _srms2.stream().collect(
         Collectors.groupingBy(SitePairHelper::getGroupByPairsUnorderedKey));

      // make pair for each SRM group, VC1 groups first
      boolean hmsPairUsed = false;
      // Each pass removes one group from srmPairs1 or srmPairs2, so the loop ends once both maps
      // are drained.
      for (;;) {
         if (srmPairs1.isEmpty() && srmPairs2.isEmpty())
            break;

         SitePairHelper.VcExtPair srm1 = null;
         SitePairHelper.VcExtPair srm2 = null;

         Map.Entry<SitePairHelper.UnorderedKey, List<SitePairHelper.VcExtPair>> entry = null;
         Iterator<Map.Entry<SitePairHelper.UnorderedKey, List<SitePairHelper.VcExtPair>>> iter = null;

         if (!srmPairs1.isEmpty()) {
            // take SRM from VC1 group
            iter = srmPairs1.entrySet().iterator();
            entry = iter.next();
            iter.remove(); // remove it to next iteration
            // Only the first pair of a group is used; other pairs with the same unordered key are
            // dropped.
            srm1 = entry.getValue().get(0);

            // find paired SRM on VC2
            List<SitePairHelper.VcExtPair> srms2 = srmPairs2.remove(entry.getKey());
            // The matching VC2 group is removed here too, so it is not paired again in a later
            // VC2-only pass; without a match, srm2 stays null.
            if (srms2 != null) {
               srm2 = srms2.get(0);
            }
         } else {
            // take SRM from VC2 group
            iter = srmPairs2.entrySet().iterator();
            entry = iter.next();
            iter.remove();
            // Reached only when VC1 groups are exhausted, so these VC2 groups had no VC1
            // counterpart and srm1 stays null.
            srm2 = entry.getValue().get(0);
         }
         SitePairPicker.select(srm1, srm2, _hms1, _hms2, _vcGuidBias, dsp1, dsp2);
         // The HMS pair was offered to select, so the HMS-only call below is skipped.
         hmsPairUsed = true;
      }

      // With no SRM on either VC, HMS pairs still get a chance to form a site pair.
      if (!hmsPairUsed) { // no SRM added, add HMS (if any)
         SitePairPicker.select(null, null, _hms1, _hms2, _vcGuidBias, dsp1, dsp2);
      }

      // A site pair with no VC pair set is left out, so the result has zero, one or two entries.
      List<DrSitePair> result = new ArrayList<>(2);
      if (dsp1.getVcPair() != null) {
         result.add(dsp1);
      }
      if (dsp2.getVcPair() != null) {
         result.add(dsp2);
      }
      return result;
   }
}
