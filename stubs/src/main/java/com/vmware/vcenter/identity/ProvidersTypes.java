// Stand-in for the SDK interface of the same name.
package com.vmware.vcenter.identity;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The data of {@link Providers}.
 */
public interface ProvidersTypes {

   enum ConfigType {
      Oauth2,
      Oidc
   }

   /**
    * The endpoints of an OAuth2 provider, and the parameters its authorize URL takes.
    */
   class Oauth2Summary implements Serializable {
      private static final long serialVersionUID = 1L;

      private final URI _authEndpoint;
      private final URI _tokenEndpoint;
      private final Map<String, List<String>> _authQueryParams;

      public Oauth2Summary(URI authEndpoint, URI tokenEndpoint, Map<String, List<String>> authQueryParams) {
         _authEndpoint = authEndpoint;
         _tokenEndpoint = tokenEndpoint;
         _authQueryParams = authQueryParams;
      }

      public URI getAuthEndpoint() {
         return _authEndpoint;
      }

      public URI getTokenEndpoint() {
         return _tokenEndpoint;
      }

      public Map<String, List<String>> getAuthQueryParams() {
         return _authQueryParams;
      }

      @Override
      public String toString() {
         return "{auth " + _authEndpoint + ", token " + _tokenEndpoint + "}";
      }
   }

   /**
    * The endpoints of an OpenID Connect provider.
    */
   class OidcSummary extends Oauth2Summary {
      private static final long serialVersionUID = 1L;

      public OidcSummary(URI authEndpoint, URI tokenEndpoint, Map<String, List<String>> authQueryParams) {
         super(authEndpoint, tokenEndpoint, authQueryParams);
      }
   }

   /**
    * A provider of the list: its kind and the summary of that kind.
    */
   class Summary implements Serializable {
      private static final long serialVersionUID = 1L;

      private final ConfigType _configTag;
      private final Oauth2Summary _summary;

      public Summary(ConfigType configTag, Oauth2Summary summary) {
         _configTag = configTag;
         _summary = summary;
      }

      public ConfigType getConfigTag() {
         return _configTag;
      }

      public Oauth2Summary getOauth2() {
         return _configTag == ConfigType.Oauth2 ? _summary : null;
      }

      public OidcSummary getOidc() {
         return _configTag == ConfigType.Oidc ? (OidcSummary) _summary : null;
      }

      @Override
      public String toString() {
         return _configTag + " " + _summary;
      }
   }

   /**
    * A provider's details; callers read none.
    */
   class Info implements Serializable {
      private static final long serialVersionUID = 1L;
   }
}
