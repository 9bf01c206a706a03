/*
 * Holds the outcome of a privilege check on one managed object: its reference, the availability of
 * each requested privilege, and an optional fault. Constructors accept either a vim
 * ManagedObjectReference, which is wrapped into MoRefData, or a MoRefData directly. The exception
 * forms turn an Exception into a DrFault through DrFaultImpl.from. One setter overload copies vim
 * AuthorizationManager availability results into this package's PrivilegeAvailability objects.
 */
package com.vmware.srm.client.infrastructure.authorization.data;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.stream.Collectors;

public class EntityPrivilege implements DrData {
   /**
    * PrivilegeCheckRequestHandler replaces this for SRM checks so the caller gets back its
    * original, untranslated reference.
    */
   private MoRefData _moRef;
   private PrivilegeAvailability[] _privilegeAvailabilities;
   /**
    * Stays null unless a fault is passed to the fault constructors or to setError.
    */
   private DrFault _error;

   /**
    * Leaves all fields null until the setters fill them.
    */
   public EntityPrivilege() {
   }

   public EntityPrivilege(ManagedObjectReference moRef, PrivilegeAvailability[] privilegeAvailabilities) {
      this(new MoRefData(moRef), privilegeAvailabilities);
   }

   public EntityPrivilege(MoRefData moRef, PrivilegeAvailability[] privilegeAvailabilities) {
      _moRef = moRef;
      _privilegeAvailabilities = privilegeAvailabilities;
   }

   public EntityPrivilege(ManagedObjectReference moRef, PrivilegeAvailability[] privilegeAvailabilities, Exception ex) {
      this(new MoRefData(moRef),  privilegeAvailabilities, DrFaultImpl.from(ex));
   }

   public EntityPrivilege(MoRefData moRef, PrivilegeAvailability[] privilegeAvailabilities, DrFault ex) {
      // Sets the reference and availabilities exactly as the two-argument constructor does, then
      // stores the fault.
      this(moRef, privilegeAvailabilities);
      _error = ex;
   }

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      _moRef = moRef;
   }

   public PrivilegeAvailability[] getPrivilegeAvailabilities() {
      return _privilegeAvailabilities;
   }

   public void setPrivilegeAvailabilities(PrivilegeAvailability[] privilegeAvailabilities) {
      _privilegeAvailabilities = privilegeAvailabilities;
   }

   public void setPrivilegeAvailabilities(AuthorizationManager.PrivilegeAvailability[] privilegeAvailabilities) {
      // Builds a new array of the same length, in the same order. For example, two vim entries,
      // one granted and one not, give two PrivilegeAvailability objects with the same IDs and
      // flags. A null argument throws NullPointerException.
      _privilegeAvailabilities = Arrays.stream(privilegeAvailabilities)
            .map(item -> new PrivilegeAvailability(item.getPrivId(), item.isIsGranted()))
            .collect(Collectors.toList())
            .toArray(new PrivilegeAvailability[privilegeAvailabilities.length]);
   }

   public DrFault getError() {
      return _error;
   }

   public void setError(DrFault error) {
      _error = error;
   }

   @Override
   public String toString() {
      return "EntityPrivilege {" +
            indent("\n" + toStringMemberObject("_moRef = ", _moRef), false) +
            "," +
            indent("\n" + toStringMemberObject("_privilegeAvailabilities = ", _privilegeAvailabilities), false) +
            "," +
            indent("\n" + toStringMemberObject("_error = ", _error), false) +
            "\n" +
            "}";
   }
}
