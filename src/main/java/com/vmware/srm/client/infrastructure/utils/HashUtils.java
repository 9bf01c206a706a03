package com.vmware.srm.client.infrastructure.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains utility methods for hashing.
 */
public class HashUtils {
   private static final Logger LOGGER = LoggerFactory.getLogger(HashUtils.class);

   private static final String HMAC_SHA_256 = "HmacSHA256";

   /**
    * This method takes key and secret key as inputs and uses the HmacSHA256 algorithm to
    * hash them. The secretKey will be as a key to the HmacSHA256 algoritm whereas the key
    * will be used as a input message that will be hashed.
    * @param key The input message to be hashed with secretKey.
    * @param secretKey The input secret key for HmacSHA256 which will be used to hashed the key.
    * @return The hash of the key and secretKey using the SHA256 algoritm.
    * @throws InvalidKeyException
    * @throws NoSuchAlgorithmException
    */
   public static String hashSha256(String key, String secretKey)
         throws InvalidKeyException, NoSuchAlgorithmException {

      // A null or empty secret skips hashing and returns the key as it is.
      if (StringUtils.isEmpty(secretKey)) {
         LOGGER.warn("The secretKey is empty!");
         return key;
      }
      StringBuilder result = new StringBuilder();
      try {
         Mac sha256_HMAC = Mac.getInstance(HMAC_SHA_256);
         SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8),
               HMAC_SHA_256);
         sha256_HMAC.init(secret_key);
         byte[] hash = sha256_HMAC.doFinal(key.getBytes(StandardCharsets.UTF_8));
         // Each MAC byte becomes two uppercase hex digits, so the 32-byte HmacSHA256 result gives
         // a 64-character string.
         for (byte b : hash) {
            result.append(String.format("%02X", b));
         }
      } catch (Exception e) {
         LOGGER.warn("Unable to encode key.");
         throw e;
      }
      return result.toString();
   }
}
