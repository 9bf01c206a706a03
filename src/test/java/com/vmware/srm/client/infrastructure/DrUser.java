package com.vmware.srm.client.infrastructure;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.srm.client.infrastructure.authentication.WebSsoSignInTest;

import standin.StandIn;

/**
 * A user signed in to the web app through the stand-in's identity provider, who posts JSON to the
 * data handlers; the GUIDs of the servers of stubs/world.json, and the stand-in started from an edited
 * copy of it.
 */
public class DrUser {

   public static final String VC_A = "e61fb0c1-1b99-5679-b0cc-d047b86d37ac";
   public static final String SRM_A = "3e5476aa-9dd5-5e01-9fb6-bf656221ac75";
   public static final String HMS_A = "69023fd4-cae4-5090-b537-c8fe35053775";
   public static final String SRM_B = "b1dd6898-4782-5a04-bb09-a5e4d5eb1964";

   private final DrWebApp _app;
   private final String _csrf;

   public DrUser(DrWebApp app, String user, String password) throws Exception {
      _app = app;
      WebSsoSignInTest.submit(app, WebSsoSignInTest.signIn(app, user, password));
      app.get("/authentication/confirm");
      _csrf = WebSsoSignInTest.csrfCookie(app);
   }

   /** The administrator of site A. */
   public DrUser(DrWebApp app) throws Exception {
      this(app, "administrator@vsphere.local", "Admin-A1!");
   }

   /** Posts the JSON (none if null; ' stands for ") to /dr/data/ + path. */
   public HttpResponse<String> post(String path, String json) throws Exception {
      return _app.send(HttpRequest.newBuilder(_app.uri("/data/" + path))
            .header("Content-Type", "application/json").header("x-csrf-token", _csrf)
            .POST(json == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(json.replace('\'', '"'))));
   }

   /** The answer of the handler of the path, read as JSON. */
   public JsonNode answer(String path, String json) throws Exception {
      return new ObjectMapper().readTree(post(path, json).body());
   }

   /** The JSON text (with ' for "), read. */
   public static JsonNode json(String text) throws Exception {
      return new ObjectMapper().readTree(text.replace('\'', '"'));
   }

   /** A managed object reference in JSON (with ' for "). */
   public static String moRef(String type, String value, String serverGuid) {
      return "{'type':'" + type + "','value':'" + value + "','serverGuid':'" + serverGuid + "'}";
   }

   /** Starts the stand-in with a copy of stubs/world.json that the change edits. */
   public static StandIn startSite(Consumer<ObjectNode> change) throws Exception {
      ObjectNode world = (ObjectNode) new ObjectMapper().readTree(new File("stubs/world.json"));
      world.put("keyStore", Path.of("stubs/standin.p12").toAbsolutePath().toString());
      change.accept(world);
      Path folder = Files.createTempDirectory("world");
      Files.createSymbolicLink(folder.resolve("catalogs"), Path.of("stubs/catalogs").toAbsolutePath());
      new ObjectMapper().writeValue(folder.resolve("world.json").toFile(), world);
      return StandIn.start(folder.resolve("world.json"));
   }

   /** The service of the world with the GUID. */
   public static ObjectNode service(ObjectNode world, String guid) {
      for (JsonNode site : world.get("sites")) {
         for (JsonNode service : site.get("services")) {
            if (guid.equals(service.path("id").asText())) {
               return (ObjectNode) service;
            }
         }
      }
      throw new IllegalArgumentException(guid);
   }
}
