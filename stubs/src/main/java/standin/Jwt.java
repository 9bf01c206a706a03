// Stand-in program: JSON web tokens signed with RS256.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

/**
 * Signs claims into a JWT and reads back the claims of one whose signature and "exp" hold.
 */
final class Jwt {

   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final String HEADER = encode("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

   static String sign(Map<String, Object> claims, PrivateKey key) {
      try {
         String signed = HEADER + "." + encode(MAPPER.writeValueAsBytes(claims));
         Signature signer = Signature.getInstance("SHA256withRSA");
         signer.initSign(key);
         signer.update(signed.getBytes(StandardCharsets.US_ASCII));
         return signed + "." + encode(signer.sign());
      } catch (Exception e) {
         throw new IllegalStateException("Cannot sign a token.", e);
      }
   }

   /**
    * The claims of the token, or null when it is malformed, not signed by the key or expired.
    */
   static Map<String, Object> verify(String jwt, PublicKey key) {
      try {
         String[] parts = jwt.split("\\.");
         // Only this exact header encoding is accepted, whereas RS256 verifiers generally parse
         // the header and accept other key orders or extra fields such as kid.
         if (parts.length != 3 || !HEADER.equals(parts[0])) {
            return null;
         }
         Signature verifier = Signature.getInstance("SHA256withRSA");
         verifier.initVerify(key);
         verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
         if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
         }
         Map<String, Object> claims = MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]),
               new TypeReference<Map<String, Object>>() { });
         Object exp = claims.get("exp");
         // A token without a numeric exp is refused here, though exp is optional in the JWT
         // standard; nbf is not checked.
         return exp instanceof Number && ((Number) exp).longValue() * 1000 > System.currentTimeMillis()
               ? claims : null;
      } catch (GeneralSecurityException | RuntimeException | IOException e) {
         return null;
      }
   }

   private static String encode(byte[] bytes) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
   }

   private Jwt() {
   }
}
