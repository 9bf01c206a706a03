// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * Where the identity provider posts its responses to the service provider.
 */
public class AssertionConsumerService {

   private final String _url;
   private final boolean _isDefault;
   private final String _binding;
   private final int _index;

   public AssertionConsumerService(String url, boolean isDefault, String binding, int index) {
      _url = url;
      _isDefault = isDefault;
      _binding = binding;
      _index = index;
   }

   public String getUrl() {
      return _url;
   }

   public boolean isDefault() {
      return _isDefault;
   }

   public String getBinding() {
      return _binding;
   }

   public int getIndex() {
      return _index;
   }
}
