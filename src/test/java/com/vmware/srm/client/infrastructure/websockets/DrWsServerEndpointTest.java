/*
 * Drives the websocket endpoint /dr/live with a small client. Each sent message carries a sequence
 * number and a path, and every answer or fault echoes that sequence. The Ticks handler records
 * each Stop signal in a shared queue. This shows whether a stream was stopped on completion, on a
 * stop request or when the connection closed. A user must sign in with DrUser before the endpoint
 * accepts messages.
 */
package com.vmware.srm.client.infrastructure.websockets;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.infrastructure.commonData.IntegerDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.DrWsRequestHandler;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;

import standin.StandIn;

/**
 * The data feed at wss://.../dr/live, with the handler that the test websockethandlers.properties
 * maps under "ticks".
 */
public class DrWsServerEndpointTest {

   /**
    * Streams the items 1..|n| on start and ends the stream when n > 0; tells each stop.
    */
   @DrInputType(IntegerDrData.class)
   public static class Ticks implements DrWsRequestHandler<IntegerDrData, ExtensionServersView> {
      /**
       * Static and shared across tests, so each test polls only the values its own streams add.
       */
      static final BlockingQueue<Integer> STOPPED = new LinkedBlockingQueue<>();

      @Override
      public Stream<IntegerDrData> handle(IntegerDrData n, ExtensionServersView view,
            Stream<Signal> signals) {
         CachingStream<IntegerDrData> items = new CachingStream<>();
         // Any signal other than Stop publishes the items, so the stream starts on the first such
         // signal.
         signals.consume(signal -> {
            if (signal == Signal.Stop) {
               STOPPED.add(n.getValue());
               return;
            }
            // Publishes 1 to |n|; for example, n = -3 publishes 1, 2 and 3.
            for (int i = 1; i <= Math.abs(n.getValue()); i++) {
               items.publishNext(new IntegerDrData(i));
            }
            // Only a positive n completes the stream; a negative one stays open until it is
            // stopped or the connection closes.
            if (n.getValue() > 0) {
               items.publishComplete();
            }
         });
         return items;
      }
   }

   /** A wss client that queues each message it gets and the close code. */
   private static final class Client implements WebSocket.Listener {
      private final BlockingQueue<String> _events = new LinkedBlockingQueue<>();
      /**
       * Collects the fragments of one binary message until the last one arrives.
       */
      private final ByteArrayOutputStream _message = new ByteArrayOutputStream();
      final WebSocket ws;

      Client(DrWebApp app) throws Exception {
         // The endpoint URI is the app's https URI with its scheme swapped to wss, and the
         // connection waits up to ten seconds.
         ws = app.client.newWebSocketBuilder()
               .buildAsync(URI.create(app.uri("/live").toString().replace("https:", "wss:")), this)
               .get(10, SECONDS);
      }

      @Override
      public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
         // The bytes are copied out first, because returning null below lets the client reuse the
         // buffer.
         byte[] bytes = new byte[data.remaining()];
         data.get(bytes);
         _message.writeBytes(bytes);
         if (last) {
            _events.add(_message.toString(StandardCharsets.UTF_8));
            _message.reset();
         }
         // The listener gets no further messages unless it requests the next one.
         webSocket.request(1);
         return null;
      }

      @Override
      public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
         // The close code is queued like a message, so tests read it in order with next().
         _events.add("close " + statusCode);
         return null;
      }

      void send(long sequence, String rest) throws Exception {
         // Wraps the given fields in an object that starts with the sequence number, and waits for
         // the send to finish.
         ws.sendText("{\"sequence\":" + sequence + "," + rest + "}", true).get(10, SECONDS);
      }

      String next() throws Exception {
         // Returns null if nothing arrives within ten seconds, which then fails the caller's
         // assertion.
         return _events.poll(10, SECONDS);
      }

      /** Asserts the next message; the expected JSON is written with ' for ". */
      void assertNext(String expected) throws Exception {
         ObjectMapper mapper = new ObjectMapper();
         assertEquals(mapper.readTree(expected.replace('\'', '"')), mapper.readTree(next()));
      }
   }

   private static StandIn _site;

   @BeforeClass
   public static void startSite() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
   }

   @AfterClass
   public static void stopSite() {
      _site.stop();
   }

   @Test
   public void refusesWithoutSessionAndFaultsAnUnmappedPath() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         // Before any user has signed in, the connection is closed with code 1011.
         assertEquals("close 1011", new Client(app).next());

         new DrUser(app);
         Client client = new Client(app);
         // An unmapped path gets one final fault message with the same sequence 7.
         client.send(7, "\"path\":\"nothing\",\"stop\":false");
         JsonNode fault = new ObjectMapper().readTree(client.next());
         assertEquals(7, fault.get("sequence").asInt());
         assertTrue(fault.get("last").asBoolean());
         assertEquals("No handler for path 'nothing' found.", fault.get("fault").get("message").asText());
         client.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
         // A normal close from the client is echoed with code 1000.
         assertEquals("close 1000", client.next());
      }
   }

   @Test
   public void streamsTheMappedHandlerAndStopsOnRequestAndOnClose() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         new DrUser(app);
         Client client = new Client(app);
         // With value 2 the stream sends items 1 and 2 and then completes. Completion shows as a
         // last message with empty data, and the handler also receives a Stop, which records 2.
         client.send(1, "\"path\":\"ticks\",\"stop\":false,\"drData\":{\"value\":2}");
         client.assertNext("{'sequence':1,'successful':true,'data':{'value':1},'fault':null,'last':false}");
         client.assertNext("{'sequence':1,'successful':true,'data':{'value':2},'fault':null,'last':false}");
         client.assertNext("{'sequence':1,'successful':true,'data':{},'fault':null,'last':true}");
         assertEquals(2, (int) Ticks.STOPPED.poll(10, SECONDS));

         // With -1 only item 1 is sent and the stream stays open.
         client.send(2, "\"path\":\"ticks\",\"stop\":false,\"drData\":{\"value\":-1}");
         client.assertNext("{'sequence':2,'successful':true,'data':{'value':1},'fault':null,'last':false}");
         // A stop request with the same sequence stops that stream, which records -1.
         client.send(2, "\"path\":\"ticks\",\"stop\":true");
         assertEquals(-1, (int) Ticks.STOPPED.poll(10, SECONDS));

         client.send(3, "\"path\":\"ticks\",\"stop\":false,\"drData\":{\"value\":-3}");
         // Closing the connection stops the still-open stream of sequence 3, which records -3.
         client.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
         assertEquals(-3, (int) Ticks.STOPPED.poll(10, SECONDS));
      }
   }
}
