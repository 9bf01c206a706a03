/*
 * Converts objects to and from JSON, as text or as bytes, through one shared Jackson mapper. The
 * read methods reject a missing class or empty input before parsing, and byte serialization
 * rejects null data, while toString hands null straight to the mapper.
 */
package com.vmware.srm.client.infrastructure.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class SerializationUtil {

   /**
    * Beans with no properties serialize instead of failing, and enums are written as their ordinal
    * index, so reordering enum constants changes the values written and read.
    */
   public static final ObjectMapper MAPPER =
         new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                           .enable(SerializationFeature.WRITE_ENUMS_USING_INDEX);

   public static <T> T fromString(final String content,
                                  final Class<T> inputClass)
         throws IOException {

      Validate.notNull(inputClass, "inputClass");

      // StringUtils.isEmpty is true for both null and zero-length content, so both end here before
      // Jackson sees them.
      if (StringUtils.isEmpty(content)) {
         throw new IllegalArgumentException("No input data.");
      }

      return MAPPER.readValue(content, inputClass);
   }

   public static <T> String toString(final T data)
         throws IOException {

      return MAPPER.writeValueAsString(data);
   }

   public static <T> T fromByteArray(final byte inputBuffer[],
                                     final Class<T> inputClass)
         throws IOException {

      if (inputClass == null) {
         throw new IllegalArgumentException("No input class.");
      }

      // A null array and a zero-length array are both refused with the same message that
      // fromString uses.
      if ((inputBuffer == null) || (inputBuffer.length == 0)) {
         throw new IllegalArgumentException("No input data.");
      }

      return MAPPER.readValue(inputBuffer, inputClass);
   }

   public static <T> byte[] toByteArray(final T data)
         throws IOException {
      if (data == null) {
         throw new IllegalArgumentException("No data.");
      }
      return MAPPER.writeValueAsBytes(data);
   }
}
