// Stand-in program: a vCenter's vAPI endpoint.
package standin;

import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vcenter.tokenservice.TokenExchangeTypes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The vAPI services that the stubs call over the RPC: the identity providers (the site's OAuth2
 * provider) and the token exchange, which gives a SAML token of the site's STS for an access token
 * of that provider to an authenticated caller.
 */
final class Vapi {

   /** The object name of the stubs' calls; the type is the service's simple name. */
   private static final String OBJECT = "vapi";
   private static final String PROVIDER_ID = "oauth2";
   private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:token-exchange";
   private static final String ACCESS_TOKEN = "urn:ietf:params:oauth:token-type:access_token";
   private static final String ID_TOKEN = "urn:ietf:params:oauth:token-type:id_token";
   private static final String SAML2 = "urn:ietf:params:oauth:token-type:saml2";

   static Rpc.Server server(Sts sts, OAuth2 oauth2) {
      Rpc.Server server = new Rpc.Server(sts);
      server.add("Providers", OBJECT, new Providers(oauth2));
      server.add("TokenExchange", OBJECT, new TokenExchange(sts, oauth2));
      return server;
   }

   public static final class Providers {
      private final OAuth2 _oauth2;

      Providers(OAuth2 oauth2) {
         _oauth2 = oauth2;
      }

      @Rpc.Open
      public List<ProvidersTypes.Summary> list() {
         return List.of(new ProvidersTypes.Summary(ProvidersTypes.ConfigType.Oauth2,
               new ProvidersTypes.Oauth2Summary(_oauth2.authorizeUrl(), _oauth2.tokenUrl(),
                     Map.of("response_type", List.of("code")))));
      }

      @Rpc.Open
      public ProvidersTypes.Info get(String provider) {
         if (!PROVIDER_ID.equals(provider)) {
            throw new IllegalArgumentException("No identity provider " + provider);
         }
         return new ProvidersTypes.Info();
      }
   }

   public static final class TokenExchange {
      private final Sts _sts;
      private final OAuth2 _oauth2;

      TokenExchange(Sts sts, OAuth2 oauth2) {
         _sts = sts;
         _oauth2 = oauth2;
      }

      /**
       * A SAML token, as Base64 of its XML, for the subject of the access token, valid as long as
       * it; the id token, when given, must be of the same subject.
       */
      public TokenExchangeTypes.Info exchange(TokenExchangeTypes.ExchangeSpec spec) {
         if (!GRANT_TYPE.equals(spec.getGrantType()) || !ACCESS_TOKEN.equals(spec.getSubjectTokenType())
               || !SAML2.equals(spec.getRequestedTokenType())) {
            throw new IllegalArgumentException("Unsupported exchange");
         }
         Map<String, Object> access = _oauth2.verify(spec.getSubjectToken(), "access");
         if (access == null) {
            throw new IllegalArgumentException("Invalid subject token");
         }
         if (spec.getActorToken() != null) {
            Map<String, Object> id = _oauth2.verify(spec.getActorToken(), "id");
            if (!ID_TOKEN.equals(spec.getActorTokenType()) || id == null || !access.get("sub").equals(id.get("sub"))) {
               throw new IllegalArgumentException("Invalid actor token");
            }
         }
         long lifetime = ((Number) access.get("exp")).longValue() - System.currentTimeMillis() / 1000;
         String saml = _sts.issue((String) access.get("sub"), lifetime);
         return new TokenExchangeTypes.Info(
               Base64.getEncoder().encodeToString(saml.getBytes(StandardCharsets.UTF_8)));
      }
   }

   private Vapi() {
   }
}
