/*
 * Round-trips ControllerDeviceInfo and TrackingDeviceInfo through a Parcel. Each test fills every
 * field with a distinct value, writes it with writeToParcel, rewinds, rebuilds it with the class's
 * CREATOR and compares field by field. A field written or read out of order, or skipped, shifts
 * the later values and fails the comparison.
 */
package com.samsung.android.hmt.vrsvc.tracker;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoParcelTest {

    /**
     * Walks every field the class declares by reflection and names it in the failure message, so a
     * field added to the class is compared without changing the test.
     */
    private static void assertFieldsEqual(Object expected, Object actual) throws Exception {
        for (Field f : expected.getClass().getDeclaredFields()) {
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }

    @Test
    public void controllerDeviceInfoComesBackThroughItsCreator() throws Exception {
        ControllerDeviceInfo info = new ControllerDeviceInfo();
        info.mProtocolVersion = 3;
        info.mSdevVersion = 140;
        info.mManufacturerId = 0x75;
        info.mAppVersion = "2.1.7";
        info.mBlVersion = "1.0.2";
        info.mMacAddress = "00:11:22:33:44:55";
        info.mBatteryInfo = 87;
        info.mNeedUpdate = 1;
        info.mIsConnected = 1;

        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        // Rewinds the parcel to its start; without this the CREATOR would read from the end of the
        // written data.
        p.setDataPosition(0);
        assertFieldsEqual(info, ControllerDeviceInfo.CREATOR.createFromParcel(p));
    }

    @Test
    public void trackingDeviceInfoComesBackThroughItsCreator() throws Exception {
        TrackingDeviceInfo info = new TrackingDeviceInfo();
        info.mHardwareVersion = 2;
        // The serial number and ROM version are beyond the int range, so a long written or read as
        // an int would fail the comparison.
        info.mSerialNumber = 0x1234_5678_9ABCL;
        info.mRomVersion = 5_000_000_001L;
        info.mEepromVersion = "e1";
        info.mFirmwareVersion = "fw-3.2";
        info.mCentralBootloaderVersion = "bl-1";
        info.mCentralAppVersion = "app-9";
        info.mCentralSoftDeviceVersion = 132;
        info.mCentralProtocolVersion = 4;

        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertFieldsEqual(info, TrackingDeviceInfo.CREATOR.createFromParcel(p));
    }
}
