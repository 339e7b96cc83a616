/*
 * Holds information about a controller device and moves it through an Android Parcel.
 * writeToParcel and readFromParcel must handle the same fields in the same order with the same
 * types, because a Parcel is read back in sequence. CREATOR builds new instances through the
 * Parcel constructor.
 */
package com.samsung.android.hmt.vrsvc.tracker;

import android.os.Parcel;
import android.os.Parcelable;

public class ControllerDeviceInfo {
    public int mProtocolVersion;
    public int mSdevVersion;

    public int mManufacturerId;
    public String mAppVersion;
    public String mBlVersion;
    public String mMacAddress;

    public int mBatteryInfo;
    public int mNeedUpdate;
    public int mIsConnected;

    public ControllerDeviceInfo() {
    }

    /**
     * Fills every field at once from the parcel, starting from its current read position.
     */
    public ControllerDeviceInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ControllerDeviceInfo> CREATOR =
            new Parcelable.Creator<ControllerDeviceInfo>() {
                @Override
                public ControllerDeviceInfo createFromParcel(Parcel in) {
                    return new ControllerDeviceInfo(in);
                }

                @Override
                public ControllerDeviceInfo[] newArray(int size) {
                    return new ControllerDeviceInfo[size];
                }
            };

    /**
     * The order here is three ints, three strings, then three ints, and readFromParcel follows the
     * same order. Adding or moving a field on one side only shifts every later read.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mProtocolVersion);
        out.writeInt(mSdevVersion);
        out.writeInt(mManufacturerId);
        // A null string written here is read back as null by readString.
        out.writeString(mAppVersion);
        out.writeString(mBlVersion);
        out.writeString(mMacAddress);
        out.writeInt(mBatteryInfo);
        out.writeInt(mNeedUpdate);
        out.writeInt(mIsConnected);
    }

    public void readFromParcel(Parcel in) {
        mProtocolVersion = in.readInt();
        mSdevVersion = in.readInt();
        mManufacturerId = in.readInt();
        mAppVersion = in.readString();
        mBlVersion = in.readString();
        mMacAddress = in.readString();
        mBatteryInfo = in.readInt();
        mNeedUpdate = in.readInt();
        mIsConnected = in.readInt();
    }
}
