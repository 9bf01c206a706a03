/*
 * Turns privilege data into values for display: a per-entity yes/no map for one privilege, and a
 * readable label path built from a dotted privilege id.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.srm.client.infrastructure.authorization.data.EntityPrivilege;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeAvailability;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.localization.LocalizationUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PrivilegeUtil {
   private static final String DOT_SEPARATOR = ".";
   private static final String PRIVILEGE_LABEL_KEY = "privilege.%s.label";
   private static final String PRIVILEGE_TEXT_SEPARATOR = " > ";

   public static Map<MoRefData, Boolean> getPrivilegesMap(List<EntityPrivilege> vmPrivileges,
         String privilege) {
      // Collectors.toMap throws IllegalStateException if two entries have equal MoRefs.
      return vmPrivileges.stream()
            .collect(Collectors.toMap(entityPrivilege -> entityPrivilege.getMoRef(),
                  entityPrivilege -> {
                     PrivilegeAvailability[] privilegeAvailabilities = entityPrivilege
                           .getPrivilegeAvailabilities();
                     // True when the entity lists no availabilities, or exactly one that is the
                     // requested privilege and granted; any other case, such as two entries or one
                     // ungranted, gives false.
                     return privilegeAvailabilities.length == 0
                           || (privilegeAvailabilities.length == 1
                                 && privilegeAvailabilities[0].getPrivilegeId().equals(privilege)
                                 && privilegeAvailabilities[0].isGranted());
                  }));
   }

   public static String getPrivilegeText(String privilegeId) {
      String[] privilegeIdParts = privilegeId.split("\\.");
      StringBuilder resultBuffer = new StringBuilder();
      StringBuilder partsBuffer = new StringBuilder(privilegeId.length());

      // Example: "A.B.C" looks up privilege.A.label, privilege.A.B.label and privilege.A.B.C.label
      // in turn; if only the first and last resolve, the result is their two labels joined by " >
      // ".
      for (int i = 0; i < privilegeIdParts.length; i++) {
         if (i > 0) {
            partsBuffer.append(DOT_SEPARATOR);
         }

         partsBuffer.append(privilegeIdParts[i]);
         String privilegePart = partsBuffer.toString();
         String messageKey = String.format(PRIVILEGE_LABEL_KEY, privilegePart);
         String message = LocalizationUtil.getLocalizedMessage(messageKey);
         // A lookup that returns null or echoes its own key counts as missing and is skipped, so
         // an id with no labels yields an empty string.
         if (message != null && !messageKey.equals(message)) {
            if (resultBuffer.length() > 0) {
               resultBuffer.append(PRIVILEGE_TEXT_SEPARATOR);
            }

            resultBuffer.append(message);
         }
      }

      return resultBuffer.toString();
   }
}
