/*
 * Checks whether a proposed name for a protection group, folder or recovery plan is already used
 * by sibling objects, and answers with a ValidationResult. handle normalizes folder references,
 * picks the entity to search from, then calls validate and turns any failure into a false result
 * carrying a localized fault. validate skips the search in edit mode when the name is unchanged.
 * Otherwise isNameUnique builds a property-collector traversal to the siblings and reads each
 * sibling's name property through TYPE_TO_NAME_PROPERTY, which must hold a name property for every
 * type that getChildTypes returns.
 */
package com.vmware.srm.client.infrastructure.validation;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.commonData.ValidationResult;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.validation.data.NameValidationData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(NameValidationData.class)
public class NameValidationDataHandler implements FreeRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(NameValidationDataHandler.class);
   /**
    * Keyed by managed object type. It is read both when building property specs and when reading
    * names back, so a type missing here would yield a null property name.
    */
   private static final Map<String, String> TYPE_TO_NAME_PROPERTY = new HashMap<>();

   // Name property to read for each child type
   static {
      TYPE_TO_NAME_PROPERTY.put("DrReplicationVmProtectionGroup", PROTECTION_GROUP.BASIC_SETTINGS_.NAME);
      TYPE_TO_NAME_PROPERTY.put("DrReplicationStorageProfileProtectionGroup", PROTECTION_GROUP.BASIC_SETTINGS_.NAME);
      TYPE_TO_NAME_PROPERTY.put("DrFolder", "name");
      TYPE_TO_NAME_PROPERTY.put("DrRecoveryRecoveryPlan", RECOVERY_PLAN.INFO_.NAME);
   }

   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {
      NameValidationData data = (NameValidationData) input;
      MoRefData location = fixFolderRef(getLocation(data));

      // In create mode the location folder is the entity and its children are searched. In edit
      // mode the edited object is the entity and its siblings are searched. A null entity makes
      // validate throw synchronously, before materialize can catch it.
      MoRefData entity = data.isEditMode() ? fixFolderRef(data.getMoRef()) : location;
      return validate(entity, data, context)
            .materialize()
            .thenCompose(promiseResult -> {
               if (!promiseResult.isSuccessful()) {
                  // The error first goes through the permission check with the view, and whatever
                  // error that yields becomes the cause of the localized fault.
                  return ExceptionUtil.checkNoPermission(promiseResult.getError(), context.view()).thenApply(error -> {
                     ValidationResult result = new ValidationResult();
                     result.setEntity(entity);
                     result.setResult(false);
                     result.setError(DrFaultImpl.from(L10N.localize("cannotValidateName"), error));
                     LOGGER.warn("Cannot validate name.", error);
                     return result;
                  });
               } else {
                  return Promises.resolve(promiseResult.getResult());
               }
            });
   }

   public Promise<ValidationResult> validate(MoRefData entity, NameValidationData spec, FreeRequestContext context) {
      Validate.notNull(entity, "entity");

      ValidationResult result = new ValidationResult();
      result.setEntity(entity);
      // Starts as valid. isNameUnique later sets the real outcome on this same instance.
      result.setResult(true);

      ServersView view = context.view();
      if (!spec.isEditMode()) {
         // The requested name is trimmed for the sibling comparison.
         return isNameUnique(view, entity, spec.getName().trim(), spec.getTargetType(), false, result);
      } else {
         return getName(entity, context)
               .thenCompose(nameResult -> {
                  String name = nameResult.getValue();
                  // Compares against the untrimmed requested name. For example, a stored "PG1" and
                  // a request of "PG1 " differ, so the uniqueness check runs with "PG1", the
                  // entity itself is excluded, and the result stays true.
                  if (name.equals(spec.getName())) {
                     return Promises.resolve(result);
                  } else {
                     return isNameUnique(view, entity, spec.getName().trim(), spec.getTargetType(), true, result);
                  }
               });
      }
   }

   private Promise<StringDrData> getName(MoRefData entity, FreeRequestContext context) {
      // Delegates to whichever handler the context dispatches "getSrmObjectName" to.
      return context.dispatch("getSrmObjectName", entity);
   }

   private Promise<ValidationResult> isNameUnique(ServersView view, MoRefData objRef, String name, String type,
                                        Boolean isEditMode, ValidationResult result) {

      ObjectSpecBuilder builder = new ObjectSpecBuilder(objRef);
      PropertyCollector.ObjectSpec objectSpec;
      if (isEditMode) {
         // In edit mode the siblings are the other children of the parent folder
         builder.traverseTo("parentEntity", true)
                .traverseTo("DrFolder", "childEntity");
         objectSpec = builder.build();
      } else {
         builder.traverseTo("childEntity");
         objectSpec = builder.build();
      }

      // An unrecognized target type gives an empty list, so no property specs are built and no
      // names are compared.
      List<String> childTypes = getChildTypes(type);
      List<PropertyCollector.PropertySpec> props = childTypes.stream()
                                          .map(childType -> PCUtil.createPropertySpec(childType, TYPE_TO_NAME_PROPERTY.get(childType)))
                                          .collect(Collectors.toList());

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpec, props.toArray(new PropertyCollector.PropertySpec[props.size()]));
      return PCUtil.retrieveProperties(view, filterSpec)
            .thenApply(pcResult -> {
               // Only an error for the entity's server is rethrown. Throwing here fails the
               // promise, which handle converts into a failed ValidationResult.
               Exception error = pcResult.getErrorForGuid(objRef.getServerGuid());
               if (error != null) {
                  throw Exceptions.getRuntimeException(error);
               }
               // Skips objRef so an edited object never clashes with its own name. The match is
               // exact and case-sensitive against the trimmed name.
               boolean hasDuplicateName = pcResult.getMoRefs()
                     .stream()
                     .filter(item -> !item.equals(objRef))
                     .map(item -> pcResult.getProperty(item, TYPE_TO_NAME_PROPERTY.get(item.getType())))
                     .anyMatch(childName -> childName.equals(name));
               result.setResult(!hasDuplicateName);
               return result;
            });
   }

   private List<String> getChildTypes(String parentType) {
      List<String> result = new ArrayList<>();
      switch (parentType) {
         // Both protection group kinds are searched together, so a VM protection group and a
         // storage profile protection group cannot share a name.
         case "DrReplicationProtectionGroup":
            result.add("DrReplicationVmProtectionGroup");
            result.add("DrReplicationStorageProfileProtectionGroup");
            break;

         case "DrFolder":
            result.add("DrFolder");
            break;

         case "DrRecoveryRecoveryPlan":
            result.add("DrRecoveryRecoveryPlan");
            break;

         default:
            break;
      }

      return result;
   }

   /**
    * A service-instance location is replaced by the replication or recovery root folder, depending
    * on the target type. For other target types the service instance's value is kept.
    */
   private MoRefData getLocation(NameValidationData data) {
      MoRefData location = data.getLocationRef();

      if (location != null && "DrServiceInstance".equals(location.getType())) {
         if ("DrReplicationProtectionGroup".equals(data.getTargetType())) {
            location = new MoRefData("DrFolder", "DrReplicationRootFolder", location.getServerGuid());
         } else if ("DrRecoveryRecoveryPlan".equals(data.getTargetType())) {
            location = new MoRefData("DrFolder", "DrRecoveryRootFolder", location.getServerGuid());
         }
      }

      // Every non-null location is retyped to DrFolder while keeping its value and server GUID.
      location = location == null ? null : new MoRefData("DrFolder", location.getValue(), location.getServerGuid());
      return location;
   }

   private static MoRefData fixFolderRef(MoRefData moRef) {
      if (moRef == null) {
         return null;
      }

      // These four folder types collapse to DrFolder, the type the edit-mode traversal steps
      // through. Any other type is returned unchanged.
      if ("DrRecoveryFolder".equals(moRef.getType()) ||
            "DrRecoveryRootFolder".equals(moRef.getType()) ||
            "DrReplicationFolder".equals(moRef.getType()) ||
            "DrReplicationRootFolder".equals(moRef.getType())) {
         return new MoRefData("DrFolder", moRef.getValue(), moRef.getServerGuid());
      } else {
         return moRef;
      }
   }

}
