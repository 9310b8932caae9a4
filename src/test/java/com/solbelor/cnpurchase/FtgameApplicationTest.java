package com.solbelor.cnpurchase;

import static org.junit.Assert.assertTrue;

import com.unicom.dcLoader.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtgameApplicationTest
{
    // Android creates the Application that the manifest names; its onCreate loads libmegjb last,
    // so an UnsatisfiedLinkError there fails this test before it starts.
    @Test
    public void manifestApplicationInitialisesUnicomSdkAndLoadsItsLibrary()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FtgameApplication);
        // True only once initSDK has been given a context, and this test never calls initSDK
        // itself.
        assertTrue(Utils.getInstances().isInitialised());
    }
}
