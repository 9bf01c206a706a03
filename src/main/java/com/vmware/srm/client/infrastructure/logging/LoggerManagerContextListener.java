/*
 * When enabled in Config, opens a server socket bound to the loopback address at container start
 * and runs a thread that takes one connection at a time. Each connection carries one serialized
 * LoggerManagerRequest; the thread reads it, closes the connection, then applies the category and
 * level through LoggerManager. contextDestroyed closes the server socket, which makes accept throw
 * and ends the loop, and the running flag keeps that expected failure out of the log. Requests are
 * handled one after another on the server thread.
 */
package com.vmware.srm.client.infrastructure.logging;

import com.vmware.srm.client.infrastructure.jmx.LoggerManager;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context listener that starts/stops the server on container start up/destroy.
 */
public class LoggerManagerContextListener implements ServletContextListener {
   private static final class LoggerManagerServer extends Thread {
      private static final String NAME = "Dr-Logger-Manager-Server";

      /**
       * Volatile because stopServer writes it from the container thread while run reads it on the
       * server thread.
       */
      private volatile boolean _isRunning = true;
      private final ServerSocket _socket;
      private final LoggerManager _loggerManager = new LoggerManager();

      LoggerManagerServer(ServerSocket socket) {
         super(NAME);
         this._socket = socket;
      }

      @Override
      public void run() {
         LOGGER.info("Started LoggerManagerServer on port {}.", this._socket.getLocalPort());

         // The loop ends only through the break on an accept IOException; request failures are
         // handled inside processRequest and never stop it.
         while(true) {
            Socket clientSocket;
            try {
               clientSocket = this._socket.accept();

               // Limit how long reading a single request may block.
               clientSocket.setSoTimeout(10000);
            } catch (SocketTimeoutException ste) {
               LOGGER.warn("Timedout reading from socket:", ste);
               continue;
            } catch (IOException e) {
               // After stopServer this flag is false, so the exception caused by closing the
               // socket is not reported as a warning.
               if (this._isRunning) {
                  LOGGER.warn("accept failed:", e);
               }
               break;
            }

            processRequest(clientSocket);
         }
      }

      /**
       * The client socket is closed in the finally block before the logger is updated, so the
       * client gets no reply; on a read failure it is closed and the method returns.
       */
      private void processRequest(Socket clientSocket) {
         final LoggerManagerRequest request;
         try {
            request = readRequest(clientSocket.getInputStream());
         } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to read request:", e);
            return;
         } finally {
            try {
               clientSocket.close();
            } catch (IOException e) {
               LOGGER.warn("Failed to close client socket:", e);
            }
         }

         try {
            // Any exception from the update is logged with the request, so one bad category or
            // level never stops the server.
            _loggerManager.updateLogger(request.getCategory(), request.getLogLevel());
            LOGGER.info("Updated log level with {}", request);
         } catch (Exception e) {
            LOGGER.warn("Failed to update log level with '{}'", request, e);
         }
      }

      private LoggerManagerRequest readRequest(InputStream is) throws IOException {
         // Only the request class is accepted; a stream naming any other class fails
         // deserialization and surfaces as a logged read failure.
         try (final ValidatingObjectInputStream vois = new ValidatingObjectInputStream(
            new BufferedInputStream(is))) {
            vois.accept(LoggerManagerRequest.class);
            return (LoggerManagerRequest) vois.readObject();
         } catch (ClassNotFoundException e) {
            // Wrapped so it reaches the RuntimeException branch in processRequest and is logged
            // there.
            throw new RuntimeException(e);
         }
      }

      void stopServer() {
         // Cleared before closing, so the accept failure that closing causes ends the loop
         // quietly.
         this._isRunning = false;
         try {
            this._socket.close();
         } catch (IOException e) {
            LOGGER.warn("Failed to close server socket:", e);
            interrupt();
         }
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(LoggerManagerContextListener.class);

   /**
    * Null when the feature is disabled, the socket could not be opened, or the context has been
    * destroyed.
    */
   private volatile LoggerManagerServer _server = null;

   @Override
   public void contextInitialized(ServletContextEvent sce) {
      if (!Config.get().getLoggerManagerEnabled()) {
         return;
      }

      final ServerSocket socket;
      try {
         // Create a ServerSocket bound only to the loop back interface.
         socket = new ServerSocket(Config.get().getLoggerManagerPort(), 1,
            InetAddress.getLoopbackAddress());
      } catch (IOException e) {
         LOGGER.error("Failed to start LoggerManager server:", e);
         return;
      }

      this._server = new LoggerManagerServer(socket);
      this._server.start();
   }

   @Override
   public void contextDestroyed(ServletContextEvent sce) {
      // Nothing to stop when no server was started.
      if (this._server == null) {
         return;
      }

      this._server.stopServer();
      this._server = null;
   }
}
