/*
 * Reads a WebSocket request from JSON, taking its sequence, path and stop flag and looking up the
 * handler registered for the path. When the request is not a stop and the handler declares an
 * input type, the drData field is converted into that type. Stop requests and handlers without an
 * input type yield a request without data.
 */
package com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.codec;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.DrWsRequestHandler;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.lookup.DrWsHandlerLookup;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.data.DrWsRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserializer class for {@link DrWsRequest}
 */
public class DrWsRequestDeserializer extends JsonDeserializer<DrWsRequest> {
   private static final Logger LOGGER = LoggerFactory.getLogger(DrWsRequestDeserializer.class);

   @Override
   public DrWsRequest deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
      // The whole request is read into a tree first, so fields can be read in any order and drData
      // can be converted later, once its target type is known.
      JsonNode node = jsonParser.getCodec().readTree(jsonParser);
      // The sequence is parsed from its text form, so both 42 and "42" give 42; a non-numeric
      // value throws NumberFormatException.
      long sequence = Long.parseLong(node.get("sequence").asText());
      String path = node.get("path").asText();

      if (StringUtils.isEmpty(path)) {
         throw context.weirdStringException(path, String.class, "Invalid 'path' value");
      }

      boolean isStop = node.get("stop").asBoolean();

      DrWsRequestHandler<? extends DrData, ?> handler =
         DrWsHandlerLookup
         .get()
         .lookup(path);
      // An unknown path is read without drData; the endpoint answers it with a fault.
      if (handler == null) {
         LOGGER.error("No handler found for path '{}'", path);
      }
      Class<? extends DrData> drDataClass = handler == null ? null : handler.getInputArgType();

      // A stop request skips drData even when the handler takes input.
      if (isStop || drDataClass == null) {
         DrWsRequest request = new DrWsRequest();

         request.setSequence(sequence);
         request.setPath(path);
         request.setStop(isStop);

         return request;
      } else {
         JsonNode drDataNode = node.get("drData");
         // drData is converted with the shared mapper into the handler's declared class; the stop
         // flag is left at its default of false, which matches this branch.
         DrData data = SerializationUtil.MAPPER.treeToValue(drDataNode, drDataClass);

         DrWsRequest request = new DrWsRequest();

         request.setSequence(sequence);
         request.setPath(path);
         request.setDrData(data);

         return request;
      }
   }

}
