/*
 * Covers two logging paths. One is a logger manager that takes a serialized LoggerManagerRequest
 * on a loopback port and sets the level of the named logger. The other is the DrAsync appender,
 * which passes events on to the appenders it references. Both changes take effect asynchronously,
 * so each test ends with the shared polling helper await.
 */
package com.vmware.srm.client.infrastructure.logging;

import static org.junit.Assert.assertTrue;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Test;

import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.topology.impl.init.Config;

public class LoggingTest {

   private static final String CATEGORY = "com.vmware.srm.client.infrastructure.logging.test";

   @Test
   public void aRequestOnTheLoopbackPortSetsALoggerLevel() throws Exception {
      // Binding port 0 and closing the socket again yields a port number that was free a moment
      // ago, for the logger manager to listen on.
      int port;
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      Path settings = Files.createTempFile("dr-settings", ".properties");
      Files.writeString(settings, "loggerManagerEnabled=true\nloggerManagerPort=" + port + "\n");
      // The settings path must be set before DrWebApp is created so that the app reads the enabled
      // flag and the chosen port at startup.
      System.setProperty(Config.SETTINGS_PROPERTY, settings.toString());
      try (DrWebApp app = new DrWebApp()) {
         LoggerManagerRequest request = new LoggerManagerRequest();
         request.setCategory(CATEGORY);
         request.setLogLevel("TRACE");
         try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
               ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            // The request is written as a Java-serialized object over a plain socket, and the
            // socket is closed right after.
            out.writeObject(request);
         }
         // The level changes only after the app has read the request, so the check is polled
         // rather than made once.
         await(() -> LogManager.getLogger(CATEGORY).getLevel() == Level.TRACE);
      } finally {
         // Clearing the property and deleting the file keep later tests in the same JVM on the
         // default settings.
         System.clearProperty(Config.SETTINGS_PROPERTY);
         Files.delete(settings);
      }
   }

   @Test
   public void drAsyncHandsLinesToItsTargets() throws Exception {
      Configuration config = LoggerContext.getContext(false).getConfiguration();
      // The running configuration is expected to already have a DrAsync appender on its root
      // logger.
      assertTrue(config.getRootLogger().getAppenders().get("DrAsync") instanceof DrAsyncAppender);
      List<String> lines = new CopyOnWriteArrayList<>();
      Appender target = new AbstractAppender("target", null, null, true, Property.EMPTY_ARRAY) {
         @Override
         public void append(LogEvent event) {
            lines.add(event.getMessage().getFormattedMessage());
         }
      };
      target.start();
      // Registering the capturing appender under the name "target" lets the AppenderRef below
      // resolve to it.
      config.addAppender(target);
      DrAsyncAppender drAsync = DrAsyncAppender.newBuilder().setName("test").setConfiguration(config)
            .setAppenderRefs(new AppenderRef[] {AppenderRef.createAppenderRef("target", null, null)})
            .build();
      drAsync.start();
      // A single event is appended directly, and the test waits until it reaches the target's
      // list.
      drAsync.append(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("a line")).build());
      await(() -> lines.contains("a line"));
   }

   /**
    * Checks the condition up to 100 times, 50 ms apart (about five seconds), then asserts it once
    * more so a timeout fails the test.
    */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }
}
