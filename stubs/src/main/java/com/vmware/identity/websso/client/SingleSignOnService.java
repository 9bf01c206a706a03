// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * Where the identity provider takes sign-in requests.
 */
public class SingleSignOnService {

   private final String _location;
   private final String _binding;

   public SingleSignOnService(String location, String binding) {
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
