// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * Where a party takes logout requests and responses.
 */
public class SingleLogoutService {

   private final String _location;
   private final String _binding;

   public SingleLogoutService(String location, String binding) {
      _location = location;
      _binding = binding;
   }

   public String getLocation() {
      return _location;
   }

   public String getBinding() {
      return _binding;
   }
}
