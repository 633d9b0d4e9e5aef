/*
 * Checks where the UI Configuration gets its values: built-in defaults, then a JSON file path,
 * then a URL served by the test backend, each overriding window.bg-color in turn. A missing file
 * must throw and leave the values unchanged. The @After hook clears the shared configuration so
 * every test starts from defaults.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ConfigurationTest extends SdkTestCase {

    /**
     * Minimal configuration that sets only the window background; %s takes a colour written as
     * 0xAARRGGBB.
     */
    private static final String WINDOW_COLOR = "{\"elements\":{\"window\":{\"bg-color\":\"%s\"}}}";

    @After
    public void restoreDefaults() {
        // The configuration is one shared object reached through GetSocial, so without this,
        // changes would leak into later tests.
        GetSocial.getConfiguration().clear();
    }

    @Test
    public void defaultsThenAFileThenAUrl() throws Exception {
        signIn();
        final Configuration configuration = GetSocial.getConfiguration();
        // The default window background is opaque white.
        assertEquals(0xFFFFFFFF, configuration.getColor("window.bg-color"));

        File file = new File(activity.getFilesDir(), "ui.json");
        Files.write(file.toPath(), String.format(WINDOW_COLOR, "0xFF112233").getBytes(StandardCharsets.UTF_8));
        // A local path is applied at once, so the new colour can be read straight after.
        configuration.setConfiguration(file.getAbsolutePath());
        assertEquals(0xFF112233, configuration.getColor("window.bg-color"));

        String url = backend.serveFile("ui.json", String.format(WINDOW_COLOR, "0xFF445566").getBytes(StandardCharsets.UTF_8));
        configuration.setConfiguration(url);
        // The download is applied on the operations thread; reading meanwhile would race with it,
        // so wait until that thread has run the next operation.
        final CountDownLatch applied = new CountDownLatch(1);
        OperationHandler.getInstance().sendOperation(new OperationBase() {
            @Override
            public void execute() {
                applied.countDown();
            }
        });
        assertTrue(applied.await(10, TimeUnit.SECONDS));
        assertEquals(0xFF445566, configuration.getColor("window.bg-color"));
    }

    @Test
    public void aMissingFileIsRefusedAndKeepsTheConfiguration() {
        Configuration configuration = GetSocial.getConfiguration();
        // A path that does not exist is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> configuration.setConfiguration("/no/such/ui.json"));
        // The default white remains, so a refused file changes nothing.
        assertEquals(0xFFFFFFFF, configuration.getColor("window.bg-color"));
    }
}
