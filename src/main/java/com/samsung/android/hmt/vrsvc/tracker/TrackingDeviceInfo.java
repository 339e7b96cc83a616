/*
 * Holds version and identity information about a tracking device and moves it through an Android
 * Parcel. writeToParcel and readFromParcel must handle the same fields in the same order with the
 * same widths: an int, two longs, four strings, then two ints. CREATOR builds instances through
 * the Parcel constructor.
 */
package com.samsung.android.hmt.vrsvc.tracker;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackingDeviceInfo {
    public int mHardwareVersion;
    /**
     * serial number for reference
     **/
    public long mSerialNumber;

    public long mRomVersion;
    public String mEepromVersion;

    public String mFirmwareVersion;

    public String mCentralBootloaderVersion;
    public String mCentralAppVersion;
    public int mCentralSoftDeviceVersion;
    public int mCentralProtocolVersion;

    public TrackingDeviceInfo() {
    }

    public TrackingDeviceInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<TrackingDeviceInfo> CREATOR =
            new Parcelable.Creator<TrackingDeviceInfo>() {
                @Override
                public TrackingDeviceInfo createFromParcel(Parcel in) {
                    return new TrackingDeviceInfo(in);
                }

                @Override
                public TrackingDeviceInfo[] newArray(int size) {
                    return new TrackingDeviceInfo[size];
                }
            };

    /**
     * mSerialNumber and mRomVersion are written with writeLong, so they take a long's width in the
     * parcel. Reading either with readInt would shift every field after it.
     */
    public void writeToParcel(android.os.Parcel out, int flags) {
        out.writeInt(mHardwareVersion);
        out.writeLong(mSerialNumber);
        out.writeLong(mRomVersion);
        out.writeString(mEepromVersion);
        out.writeString(mFirmwareVersion);
        out.writeString(mCentralBootloaderVersion);
        out.writeString(mCentralAppVersion);
        out.writeInt(mCentralSoftDeviceVersion);
        out.writeInt(mCentralProtocolVersion);
    }

    /**
     * Mirrors writeToParcel field by field, so a field added to only one of the two methods
     * corrupts every later read. Strings that were written as null come back as null.
     */
    public void readFromParcel(Parcel in) {
        mHardwareVersion = in.readInt();
        mSerialNumber = in.readLong();
        mRomVersion = in.readLong();
        mEepromVersion = in.readString();
        mFirmwareVersion = in.readString();
        mCentralBootloaderVersion = in.readString();
        mCentralAppVersion = in.readString();
        mCentralSoftDeviceVersion = in.readInt();
        mCentralProtocolVersion = in.readInt();
    }
}
