// Replacement for the ANT Android SDK's ChannelId (the SDK is on no registry): own code written
// from this project's calls. A value: equal fields make equal ids.
package com.dsi.ant.message;

import java.util.Objects;

/**
 * Fields are fixed at construction, and the three-argument constructor sets the pair flag false;
 * equals and hashCode also compare that flag.
 */
public class ChannelId {
    private final int mDeviceNumber;
    private final int mDeviceType;
    private final int mTransmissionType;
    private final boolean mPair;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this(deviceNumber, deviceType, transmissionType, false);
    }

    public ChannelId(int deviceNumber, int deviceType, int transmissionType, boolean pair) {
        mDeviceNumber = deviceNumber;
        mDeviceType = deviceType;
        mTransmissionType = transmissionType;
        mPair = pair;
    }

    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public int getTransmissionType() {
        return mTransmissionType;
    }

    public boolean getPair() {
        return mPair;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) {
            return false;
        }
        ChannelId other = (ChannelId) o;
        return mDeviceNumber == other.mDeviceNumber && mDeviceType == other.mDeviceType
                && mTransmissionType == other.mTransmissionType && mPair == other.mPair;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDeviceNumber, mDeviceType, mTransmissionType, mPair);
    }
}
