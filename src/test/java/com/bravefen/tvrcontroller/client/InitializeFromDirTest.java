/*
 * Checks that initialize with a directory loads the native libraries from it and yields the same
 * developer build info as plain initialize, using InitializeTest's shared assertion.
 */
package com.bravefen.tvrcontroller.client;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** initialize(ctx, dir): dir/libc++_shared.so, then dir/libTVRCLIENT.so, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class InitializeFromDirTest {

    @Test
    public void initializeFromADirectoryLoadsTheLibraryAndFillsTheBuildInfo() {
        // The directory comes from the tvr.native.dir system property; the assertion stops the
        // test at once when it is not set.
        String dir = System.getProperty("tvr.native.dir");
        assertNotNull(dir);
        InputServiceClient.initialize(RuntimeEnvironment.getApplication(), dir);
        InitializeTest.assertDeveloperBuildInfo(InputServiceClient.getClientInstance());
    }
}
