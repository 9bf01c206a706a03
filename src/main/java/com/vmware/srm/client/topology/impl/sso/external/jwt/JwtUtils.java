package com.vmware.srm.client.topology.impl.sso.external.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON web tokens that wrap a token of another party (a refresh token) with an expiry. They are
 * signed (RS256) with the key of the app's key store, so that only this app takes them back.
 */
public final class JwtUtils {

   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final String HEADER = encode("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
   private static final String ALGORITHM = "SHA256withRSA";
   private static final String TOKEN_CLAIM = "token";
   private static final String EXP_CLAIM = "exp";

   /**
    * A token of this app that wraps the payload until the expiry.
    */
   public static String createJwtToken(String payload, Date exp) {
      Map<String, Object> claims = new LinkedHashMap<>();
      claims.put(TOKEN_CLAIM, payload);
      claims.put(EXP_CLAIM, exp.getTime() / 1000);
      try {
         String signed = HEADER + "." + encode(MAPPER.writeValueAsBytes(claims));
         Signature signer = Signature.getInstance(ALGORITHM);
         signer.initSign(getKeyPair().getPrivateKey());
         signer.update(signed.getBytes(StandardCharsets.US_ASCII));
         return signed + "." + encode(signer.sign());
      } catch (GeneralSecurityException | IOException e) {
         throw Exceptions.getRuntimeException(e);
      }
   }

   /**
    * The payload of a token that this app signed and that has not expired.
    *
    * @throws SignatureException when another key signed it or it has expired
    */
   public static String verifySignature(String jwt) throws GeneralSecurityException, IOException {
      String[] parts = split(jwt);
      Signature verifier = Signature.getInstance(ALGORITHM);
      verifier.initVerify(getKeyPair().getCertificate().getPublicKey());
      verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      if (!HEADER.equals(parts[0]) || !verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
         throw new SignatureException("The token is not signed by this app.");
      }
      if (!getExpClaim(jwt).after(new Date())) {
         throw new SignatureException("The token has expired.");
      }
      return (String) claims(parts[1]).get(TOKEN_CLAIM);
   }

   /**
    * The expiry of a token, whoever signed it.
    */
   public static Date getExpClaim(String jwt) throws IOException {
      Object exp = claims(split(jwt)[1]).get(EXP_CLAIM);
      if (!(exp instanceof Number)) {
         throw new IOException("The token has no expiry.");
      }
      return new Date(((Number) exp).longValue() * 1000);
   }

   private static String[] split(String jwt) throws IOException {
      String[] parts = jwt.split("\\.");
      if (parts.length != 3) {
         throw new IOException("Not a JSON web token.");
      }
      return parts;
   }

   private static Map<?, ?> claims(String encoded) throws IOException {
      try {
         return MAPPER.readValue(Base64.getUrlDecoder().decode(encoded), Map.class);
      } catch (IllegalArgumentException e) {
         throw new IOException("Not a JSON web token.", e);
      }
   }

   /**
    * The key entry of the app's key store that the settings name.
    */
   private static KeyStore.PrivateKeyEntry getKeyPair() throws GeneralSecurityException, IOException {
      Config config = Config.get();
      char[] password = config.getKeyStorePassword().toCharArray();
      KeyStore store = KeyStore.getInstance(new File(config.getKeyStore()), password);
      for (String alias : Collections.list(store.aliases())) {
         if (store.isKeyEntry(alias)) {
            return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
         }
      }
      throw new GeneralSecurityException("No private key in " + config.getKeyStore());
   }

   private static String encode(byte[] bytes) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
   }

   private JwtUtils() {
   }
}
