/*
 * Checks that, after sign-in, the web app fills src/main/webapp/catalogs with message catalogs and
 * uses them to label a privilege. A catalog that cannot be parsed is written there first. The test
 * then checks that this file neither stops the label from resolving nor is counted among the
 * downloaded files.
 */
package com.vmware.srm.client.infrastructure.localization;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

public class CatalogDownloadTest {

   private static final File CATALOGS = new File("src/main/webapp/catalogs");

   @Test
   public void downloadsTheCatalogsAfterSignInAndLabelsAPrivilegeFromThem() throws Exception {
      // Deleting the directory first keeps files from an earlier run out of the file count checked
      // at the end.
      FileUtils.deleteDirectory(CATALOGS);
      // A file that does not parse (a backslash before "users") is skipped; the others still load.
      FileUtils.writeStringToFile(new File(CATALOGS, "share/vc/en/paths.vmsg"), "share = \\\\srv\\users\n",
            StandardCharsets.UTF_8);
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         DrUser user = new DrUser(app);
         String text = "";
         // Polls up to 100 times, 100 ms apart (about ten seconds), while the answer's data.value
         // is still empty, so the label is read only once it has been resolved.
         for (int i = 0; i < 100 && text.isEmpty(); i++) {
            Thread.sleep(100);
            text = user.answer("getPrivilegeText?mode=free", "{\"value\":\"Plan.Run\"}").path("data")
                  .path("value").asText();
         }
         assertEquals("Recovery plans > Run", text);
         assertEquals(2, FileUtils.listFiles(new File(CATALOGS, "127.0.0.1/vc"), new String[] {"vmsg"}, true)
               .size());
      } finally {
         site.stop();
      }
   }
}
