/*
 * Collects the outcome of a property-collector query, keyed by managed object reference. It holds
 * the requested references, the ones actually seen in a result, per-property values and faults,
 * whole-object errors, and whole-server errors keyed by guid. Result items fill it through the add
 * methods. The per-object adders reject references outside the requested set, so addMoRef must
 * come first for extra objects. checkForNotFoundMoRefs then marks unseen references as not found.
 * getProperty reads a value back, throwing PcResultException whenever an error applies to that
 * object or property.
 */
package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcResultImpl implements PcResult
{
   private static final Logger       LOGGER      = LoggerFactory
                                                    .getLogger(PcResultImpl.class);

   /**
    * Server-wide errors; getMoRefError looks one up by each reference's server guid, so any error
    * stored here hides per-object errors for every reference on that server.
    */
   final Map<String, Exception>      _guidToError = new HashMap<String, Exception>();

   /**
    * The requested set that every per-object adder and getProperty checks against; getMoRefs hands
    * out this set itself, not a copy.
    */
   final Set<ManagedObjectReference> _moRefs = new HashSet<ManagedObjectReference>();

   /**
    * References seen in a retrieval, compared against the requested set by checkForNotFoundMoRefs.
    */
   final Set<ManagedObjectReference> _moRefsInResult = new HashSet<ManagedObjectReference>();

   /**
    * Values are stored as given, including null, so a null read back may be a null value or a name
    * never stored for an object that has other values.
    */
   final Map<ManagedObjectReference, Map<String, Object>>    _moRefToProps            = new HashMap<ManagedObjectReference, Map<String, Object>>();

   final Map<ManagedObjectReference, Map<String, Exception>> _moRefToMissingProps     = new HashMap<ManagedObjectReference, Map<String, Exception>>();

   final Map<ManagedObjectReference, Exception>              _moRefToError            = new HashMap<ManagedObjectReference, Exception>();

   public PcResultImpl(Collection<ManagedObjectReference> moRefs)
   {
      Validate.notNull(moRefs, "moRefs");
      // An empty collection is accepted and simply leaves the requested set empty.
      if (!moRefs.isEmpty())
      {
         _moRefs.addAll(moRefs);
      }
   }

   public void addMoRef(ManagedObjectReference moRef)
   {
      Validate.notNull(moRef, "moRef");
      _moRefs.add(moRef);
   }

   public void addMoRefInResult(ManagedObjectReference moRef)
   {
      Validate.notNull(moRef, "moRef");
      _moRefsInResult.add(moRef);
   }

   public void addGeneralError(String guid, Exception ex)
   {
      Validate.notEmpty(guid, "guid");
      Validate.notNull(ex, "ex");
      _guidToError.put(guid, ex);
   }

   public void addMoRefError(ManagedObjectReference moRef, Exception ex)
   {
      Validate.notNull(moRef, "moRef");
      Validate.notNull(ex, "ex");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");
      _moRefToError.put(moRef, ex);
   }

   public void addPropertyError(ManagedObjectReference moRef, String propName, Exception ex)
   {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(propName, "propName");
      Validate.notNull(ex, "ex");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      // The per-object fault map is created on the first fault for that reference; a later fault
      // for the same property name replaces the earlier one.
      Map<String, Exception> propErrorMap = _moRefToMissingProps.get(moRef);
      if (propErrorMap == null)
      {
         propErrorMap = new HashMap<String, Exception>();
         _moRefToMissingProps.put(moRef, propErrorMap);
      }
      propErrorMap.put(propName, ex);
   }

   public void addPropertyValue(ManagedObjectReference moRef, String propName, Object value)
   {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(propName, "propName");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      Map<String, Object> propValueMap = _moRefToProps.get(moRef);
      if (propValueMap == null)
      {
         propValueMap = new HashMap<String, Object>();
         _moRefToProps.put(moRef, propValueMap);
      }
      propValueMap.put(propName, value);
   }

   @Override
   public Collection<ManagedObjectReference> getMoRefs()
   {
      return _moRefs;
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T> T getProperty(ManagedObjectReference moRef, String propName)
   {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(propName, "propName");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      // Checks run in a fixed order: server or object error, then a fault for this property, then
      // an object with no values at all; only after all three pass is a value returned.
      Exception moRefError = getMoRefError(moRef);
      if (moRefError != null)
      {
         throw new PcResultException(moRef, moRefError);
      }

      Map<String, Exception> missingPropMap = _moRefToMissingProps.get(moRef);
      if (missingPropMap != null)
      {
         Exception missingPropError = missingPropMap.get(propName);
         if (missingPropError != null)
         {
            throw new PcResultException(moRef, propName, missingPropError);
         }
      }

      Map<String, Object> objectProps = _moRefToProps.get(moRef);
      if (objectProps == null)
      {
         // This exception applies only when the object has no stored values; an unknown name on an
         // object that has other values returns null instead.
         throw new PcResultException(moRef, propName, new UnknownPropertyException(moRef, propName));
      }
      return (T) objectProps.get(propName);
   }

   @Override
   public Exception getErrorForGuid(String guid)
   {
      return _guidToError.get(guid);
   }

   /**
    * Run this after every result item has been applied, otherwise objects from later items are
    * wrongly marked. For example, if A and B were requested and only A appeared, B gets
    * ManagedObjectNotFound and getProperty on B throws.
    */
   public void checkForNotFoundMoRefs()
   {
      for (ManagedObjectReference mor : _moRefs)
      {
         if (!_moRefsInResult.contains(mor))
         {
            LOGGER.warn("Adding MONF for [{}].", mor);
            addMoRefError(mor, new ManagedObjectNotFound(mor));
         }
      }
   }

   private Exception getMoRefError(ManagedObjectReference moRef)
   {
      Exception ex = _guidToError.get(moRef.getServerGuid());
      return ex != null ? ex : _moRefToError.get(moRef);
   }
}
