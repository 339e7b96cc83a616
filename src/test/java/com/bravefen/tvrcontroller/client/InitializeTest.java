/*
 * Checks initialize(ctx) on Robolectric: the native library loads, the build info reports API 1.0
 * as a developer build, repeated initialization keeps one client, and the diagnostics run with no
 * service bound.
 */
package com.bravefen.tvrcontroller.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** initialize(ctx): libTVRCLIENT from java.library.path. */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    /**
     * Shared with InitializeFromDirTest. The toString checks fix only the prefix with the version
     * and the Developer suffix, leaving the middle free.
     */
    static void assertDeveloperBuildInfo(InputServiceClient client) {
        InputServiceClient.BuildInfo info = client.getBuildInfo();
        assertEquals(1, info.apiMajor);
        assertEquals(0, info.apiMinor);
        assertTrue(info.isDeveloperBuild());
        assertTrue(info.toString(), info.toString().startsWith("TvrManager(1.0.0, "));
        assertTrue(info.toString(), info.toString().endsWith(" Developer)"));
    }

    @Test
    public void initializeLoadsTheLibraryAndFillsTheBuildInfo() {
        InputServiceClient.initialize(RuntimeEnvironment.getApplication());
        InputServiceClient client = InputServiceClient.getClientInstance();
        assertDeveloperBuildInfo(client);

        // A second initialize must not replace the client: getClientInstance returns the same
        // object as before.
        InputServiceClient.initialize(RuntimeEnvironment.getApplication());
        assertSame(client, InputServiceClient.getClientInstance());
    }

    @Test
    public void diagnosticsWithoutABuffer() {
        InputServiceClient.initialize(RuntimeEnvironment.getApplication());
        InputServiceClient client = InputServiceClient.getClientInstance();

        // Nothing is bound here, so no pose buffer exists. Both checks still return true, and the
        // ksensor failure shows only as a log line under the InputServiceClient tag.
        assertTrue(client.verifyProviderInterface());
        assertTrue(client.verifyKSensor());
        assertTrue(ShadowLog.getLogsForTag("InputServiceClient").stream()
                .anyMatch(l -> l.msg.startsWith("[**** FAIL ****] ksensor")));
    }
}
