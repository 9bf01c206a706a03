/*
 * Folds the pages of one successful retrieval into a PcResultImpl and returns that same object.
 * For each returned object it marks the reference as seen and adds it to the requested set if
 * missing. It then records a fault for each missing property and stores each property value,
 * unescaping the value of "name".
 */
package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuccessPcResultItem extends PcResultItem
{
   private static final Logger                                  LOGGER = LoggerFactory
                                                                          .getLogger(SuccessPcResultItem.class);

   private final Collection<PropertyCollector.RetrieveResult>   _retrievedResult;

   public SuccessPcResultItem(String guid, Collection<RetrieveResult> retrievedResult)
   {
      super(guid);
      _retrievedResult = retrievedResult;
   }

   public Collection<RetrieveResult> getRetrievedResult()
   {
      return _retrievedResult;
   }

   @Override
   public PcResultImpl applyResult(PcResultImpl pcResult)
   {
      Collection<RetrieveResult> items = getRetrievedResult();
      for (RetrieveResult item : items)
      {
         for (PropertyCollector.ObjectContent content : item.objects)
         {
            pcResult.addMoRefInResult(content.obj);
            // Needed because addPropertyError and addPropertyValue reject references outside the
            // requested set; objects returned beyond the request would otherwise fail validation.
            if (!pcResult.getMoRefs().contains(content.obj))
            {
               pcResult.addMoRef(content.obj);
            }

            // Faults and values are both recorded for an object, and getProperty reports the fault
            // before looking at any value.
            if (content.missingSet != null)
            {
               for (PropertyCollector.MissingProperty missingProp : content.missingSet)
               {
                  LOGGER.warn("Adding missing property for [{}]. Property '{}'. Reason: {}.",
                        content.obj, missingProp.path, missingProp.fault);
                  pcResult.addPropertyError(content.obj, missingProp.path, missingProp.fault);
               }
            }

            if (content.propSet != null)
            {
               for (DynamicProperty prop : content.propSet)
               {
                  Object value = prop.getVal();

                  // Only the "name" property is unescaped, and its value is cast to String.
                  if (prop.getName().equals("name"))
                  {
                     value = MixedUtil.unescapeVimEntityNameSpecialChars((String) value);
                  }

                  pcResult.addPropertyValue(content.obj, prop.getName(), value);
               }
            }
         }
      }

      return pcResult;
   }
}
