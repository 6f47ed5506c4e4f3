/*
 * Owns the binding to the ANT Radio Service and every ANT channel the app holds. bind registers a
 * receiver for channel-provider state broadcasts and binds the service, and onServiceConnected
 * stores the channel provider that all channel acquisition goes through. startScan acquires one
 * channel in background-scan mode and reports each data message it hears as a message ID plus
 * base64 text through onChannelDiscovered. openChannel acquires further channels, wraps each in an
 * AntChannelController keyed by its parsed ChannelId in mChannels, and their traffic returns
 * through mChannelListener as onChannelData with string IDs and base64 payloads. release unbinds
 * and, through clean, frees the scan channel and every controller. Until the service has
 * connected, acquireChannel yields null, so scans and opens fail.
 */
package eu.telreren.rouvy.android.ant;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import eu.telreren.rouvy.android.common.Utils;

import java.util.Hashtable;

/**
 * Ant manager class that handle access to hardware
 */
public class AntManager {
    public static final String TAG = AntManager.class.getCanonicalName();
    /**
     * Channel ID assigned to the single background scan channel. Traffic on this channel goes to
     * onChannelDiscovered, never into mChannels.
     */
    private static final ChannelId ScanChannelId = new ChannelId(0, 0, 0);

    /**
     * Mutable and shared with AntChannelController, where it gates the same debug logging.
     */
    public static boolean DEBUG = false;

    /**
     * Network frequency of standard ANT+ sport sensor
     */
    public static final byte FrequencyAntPlusSensors = 57;

    private final Context mContext;
    private final IAntManagerCallback mCallback;

    /**
     * Set in onServiceConnected and cleared only by clean; mChannelProvider stays null if fetching
     * it failed.
     */
    private AntService mService;
    private AntChannelProvider mChannelProvider;
    /**
     * Non-null exactly while a scan channel is held; startScan refuses to run while it is set.
     */
    private AntChannel mScanChannel;
    private final boolean mUsbHostSupported;
    private boolean mBound;

    /**
     * Holds only controllers whose openChannel succeeded. Entries leave through closeChannel, the
     * channelClosed callback, or clean.
     */
    private final Hashtable<ChannelId, AntChannelController> mChannels =
            new Hashtable<>();

    /**
     * Discovery Channel Listener attached to acquired channel
     */
    private final IAntChannelEventHandler mScanChannelListener =
            new IAntChannelEventHandler() {
                @Override
                public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
                    if (DEBUG)
                        Utils.log(Log.DEBUG, TAG, "ScanChannel: " + antParcel, mCallback);

                    switch (messageType) {
                        // Only the three data message types are reported; channel events and other
                        // messages from the scan channel are dropped here.
                        case BROADCAST_DATA:
                        case ACKNOWLEDGED_DATA:
                        case BURST_TRANSFER_DATA:
                            mCallback.onChannelDiscovered(antParcel.getMessageId(),
                                    Base64.encodeToString(antParcel.getMessageContent(), Base64.DEFAULT));
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onChannelDeath() {
                    // Releases the dead scan channel first so that startScan can run again. It
                    // then reports a synthetic channel-closed event in the same message ID plus
                    // base64 form as real discovery data.
                    stopScan();
                    mCallback.onChannelDiscovered(MessageFromAntType.CHANNEL_EVENT.getMessageId(),
                            // Generate MSG_ID_CHANNEL_EVENT with EVENT_CHANNEL_CLOSED
                            Base64.encodeToString(new byte[]{0, 1, (byte) EventCode.CHANNEL_CLOSED.getRawValue()}, Base64.DEFAULT));
                }
            };

    /**
     * Communication Channel Listener attached to acquired channel
     */
    private final IChannelControllerListener mChannelListener =
            new IChannelControllerListener() {
                @Override
                public void onLog(int level, String message) {
                    mCallback.onLog(level, message);
                }

                @Override
                public void dataChanged(ChannelId channelId, int messageId, byte[] payload) {
                    // Converts the ChannelId back to the string form that openChannel and
                    // writeData accept, and encodes the payload as base64.
                    mCallback.onChannelData(ProtocolFactory.ChannelId2String(channelId), messageId, Base64.encodeToString(payload, Base64.DEFAULT));
                }

                @Override
                public void channelClosed(ChannelId channelId) {
                    // Goes through dataChanged so the closed event reaches onChannelData exactly
                    // like a real one, then frees the ID in the map for a later openChannel.
                    dataChanged(channelId, MessageFromAntType.CHANNEL_EVENT.getMessageId(),
                            // Generate MSG_ID_CHANNEL_EVENT with EVENT_CHANNEL_CLOSED
                            new byte[]{0, 1, (byte) EventCode.CHANNEL_CLOSED.getRawValue()});
                    mChannels.remove(channelId);
                }
            };

    /**
     * Listener attached to adapter
     */
    private final IAntAdapterEventHandler mAdapterListener =
            new IAntAdapterEventHandler() {
                @Override
                public void onBurstStateChange(BurstState burstState) {
                }

                @Override
                public void onEventBufferSettingsChange(
                        EventBufferSettings eventBufferSettings) {
                }

                @Override
                public void onLibConfigChange(LibConfig libConfig) {
                    if (DEBUG)
                        Utils.log(Log.DEBUG, TAG, "Ant LibConfig changed: " + libConfig.toString(), mCallback);

                    // Reapply the desired adapter wide config through the scan channel

                    if (mScanChannel == null) {
                        return;
                    }

                    LibConfig adapterWideLibConfig = new LibConfig();
                    adapterWideLibConfig.setEnableChannelIdOutput(true);
                    adapterWideLibConfig.setEnableRssiOutput(true);
                    try {
                        mScanChannel.setAdapterWideLibConfig(adapterWideLibConfig);
                    } catch (RemoteException e) {
                        Utils.log(Log.WARN, TAG, "RemoteException onLibConfigChange: " + e.getMessage(), mCallback);
                    } catch (AntCommandFailedException e) {
                        Utils.log(Log.WARN, TAG, "AntCommandFailedException onLibConfigChange: " + e.getMessage(), mCallback);
                    }
                }

                @Override
                public void onBackgroundScanStateChange(
                        BackgroundScanState backgroundScanState) {
                    if (DEBUG)
                        Utils.log(Log.DEBUG, TAG, "Ant BackgroundScanState changed: " + backgroundScanState.toString(), mCallback);
                }
            };

    /**
     * Receiver to detect number of acquired ANT channels changed value
     */
    private final BroadcastReceiver mChannelProviderStateChangedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Forwards the available-channel count, which is 0 when the extra is missing.
                    // The other two extras are only logged.
                    if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction())) {
                        final int numberChannels =
                                intent.getIntExtra(
                                        "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                        final boolean newChannelAvailable =
                                intent.getBooleanExtra(
                                        "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
                        final boolean legacyInterfaceInUse =
                                intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);

                        if (DEBUG)
                            Utils.log(Log.DEBUG, TAG, "Ant Channel state changed, count: " + numberChannels + ", new: " + newChannelAvailable + ", legacy: " + legacyInterfaceInUse, mCallback);

                        mCallback.onChannelAvailable(numberChannels);
                    } else {
                        Utils.log(Log.WARN, TAG, "mChannelProviderStateChangedReceiver: other then ACTION_CHANNEL_PROVIDER_STATE_CHANGED: " + intent.getAction(), mCallback);
                    }
                }
            };

    /**
     * ServiceConnection to get binder interface of ant service
     */
    private final ServiceConnection mAntServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Utils.log(Log.INFO, TAG, "ANT service connected", mCallback);

                    // If getChannelProvider throws, mChannelProvider stays null, so
                    // availableChannels reports 0 and isLegacyInterface reports true.
                    mService = new AntService(service);
                    // get the channel provider for comunication
                    try {
                        mChannelProvider = mService.getChannelProvider();
                    } catch (RemoteException e) {
                        Utils.log(Log.WARN, TAG, "RemoteException onServiceConnected: " + e.getMessage(), mCallback);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only logs. mService and mChannelProvider keep their old values until clean
                    // runs.
                    Utils.log(Log.WARN, TAG, "ANT service disconnected", mCallback);
                }
            };

    public AntManager(Context context, IAntManagerCallback callback) {
        if (DEBUG)
            Utils.log(Log.DEBUG, TAG, "Creating AntManager", callback);

        mContext = context;
        mCallback = callback;

        // Computed once here. mCallback is assigned first because isUsbHostSupported logs through
        // it on failure.
        mUsbHostSupported = isUsbHostSupported();
    }

    public void release() {
        // A non-forced unbind, so it does nothing when the service was never bound.
        unbindService(false);
    }

    public boolean bind() {
        // Binding is done once; later calls return true at once while mBound is set.
        return bindService();
    }

    /**
     * Check for built-in ANT hardware
     */
    public boolean isAntBuiltIn() {
        return AntSupportChecker.hasAntFeature(mContext);
    }

    /**
     * Check for ANT Radio Service
     */
    public boolean isAntRadioServiceInstalled() { return AntService.getVersionCode(mContext) != 0; }

    /**
     * Check if device supports USB Host
     *
     * @return true if FEATURE_USB_HOST is available
     */
    public boolean isUsbHostSupported() {
        boolean usbHost = false;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            usbHost = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        } catch (Exception e) {
            Utils.log(Log.WARN, TAG, "isUsbHostSupported fail: " + e.getMessage(), mCallback);
        }
        return usbHost;
    }

    /**
     * Check for ANT Adapter Service
     */
    public boolean isAntUsbServiceInstalled() {
        return AntSupportChecker.hasAntAddOn(mContext);
    }

    /**
     * Check if device supports ANT
     *
     * @return true if device has  built-in ANT or if is USB Host
     */
    public boolean isAntSupported() {
        // Checks hardware only; it does not check whether any ANT service is installed.
        return isAntBuiltIn() || mUsbHostSupported;
    }

    /**
     * check if ANT Service is installed (+ ANT Adapter Service if he has USB Host)
     * and checking for AdapterWideConfiguration support
     * @return true if ANT Radio Service is installed
     */
    public boolean isAntReady() {
        // Needs the Radio Service, then either built-in hardware or the USB add-on together with
        // USB host, and finally adapter-wide config support, which startScan and
        // AntChannelController use through setAdapterWideLibConfig.
        return isAntRadioServiceInstalled() &&
                (isAntBuiltIn() || (isAntUsbServiceInstalled() && mUsbHostSupported)) &&
                hasAdapterWideConfigurationSupport();
    }

    /**
     * check if ANT system is ready to be used
     *
     * @return true if ANT is ready, the service is bound and at least one channel
     * is available or acquired
     */
    public boolean isReady() {
        // Has the side effect of binding. Until onServiceConnected stores a provider,
        // availableChannels is 0, so with nothing acquired this returns false even though binding
        // succeeded.
        return isAntReady() && bind() && availableAndAcquiredChannels() > 0;
    }

    public boolean hasAdapterWideConfigurationSupport() {
        boolean ret = AntService.hasAdapterWideConfigurationSupport();
        if (!ret)
            Utils.log(Log.WARN, TAG, "Ant does not support AdapterWideConfiguration", mCallback);
        return ret;
    }

    /**
     * Get number of unreserved channels
     */
    public int availableChannels() {
        // Returns 0 when there is no provider or the remote call fails.
        if (mChannelProvider == null)
            return 0;
        try {
            return mChannelProvider.getNumChannelsAvailable();
        } catch (RemoteException e) {
            Utils.log(Log.WARN, TAG, "RemoteException availableChannels: " + e.getMessage(), mCallback);
        }

        return 0;
    }

    /**
     * Get number of already acquired channels
     */
    public int acquiredChannels() {
        // Counts the scan channel plus every open controller; for example, a running scan with two
        // opened devices gives 3.
        int acquired = 0;
        if (mScanChannel != null)
            ++acquired;
        acquired += mChannels.size();
        return acquired;
    }

    public int availableAndAcquiredChannels() {
        return availableChannels() + acquiredChannels();
    }

    /**
     * Is old library running
     */
    public boolean isLegacyInterface() {
        // Reports true whenever the answer is unknown: no provider, or a failed remote call.
        if (mChannelProvider == null)
            return true;
        try {
            return mChannelProvider.isLegacyInterfaceInUse();
        } catch (RemoteException e) {
            Utils.log(Log.WARN, TAG, "RemoteException isLegacyInterface: " + e.getMessage(), mCallback);
        }

        return true;
    }

    public boolean startScan() {
        if (mScanChannel != null) {
            return false;
        }

        // Checked before acquiring, so no acquire is attempted when the provider reports no free
        // channel or is absent.
        if (availableChannels() < 1) {
            return false;
        }

        mScanChannel = acquireChannel();
        if (mScanChannel == null) {
            return false;
        }

        try {
            // If the adapter reports a background scan already in progress, the channel just
            // acquired is released again and the scan is refused.
            boolean scanInProgress = mScanChannel.getBackgroundScanState().isInProgress();
            mScanChannel.getBackgroundScanState().isConfigured();
            if (scanInProgress) {
                Utils.log(Log.WARN, TAG, "startScan: Scan on other channel already in progress", mCallback);
                stopScan();
                return false;
            }

            // Handlers are attached before assign and open so the listeners catch every event from
            // the new channel.
            mScanChannel.setChannelEventHandler(mScanChannelListener);
            mScanChannel.setAdapterEventHandler(mAdapterListener);

            ExtendedAssignment extendedAssignment = new ExtendedAssignment();
            extendedAssignment.enableBackgroundScanning();
            mScanChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE, extendedAssignment);
            LibConfig libConfig = new LibConfig();
            libConfig.setEnableChannelIdOutput(true);
            libConfig.setEnableRssiOutput(true);
            mScanChannel.setAdapterWideLibConfig(libConfig);
            mScanChannel.setChannelId(ScanChannelId);
            mScanChannel.setRfFrequency(FrequencyAntPlusSensors);
            mScanChannel.open();
            return true;
        } catch (RemoteException e) {
            Utils.log(Log.WARN, TAG, "RemoteException startScan: " + e.getMessage(), mCallback);
        } catch (AntCommandFailedException e) {
            Utils.log(Log.WARN, TAG, "AntCommandFailedException startScan: " + e.getMessage(), mCallback);
        } catch (UnsupportedFeatureException e) {
            Utils.log(Log.WARN, TAG, "UnsupportedFeatureException startScan: " + e.getMessage(), mCallback);
        }

        // Every failure path ends here and releases the channel, so mScanChannel is null again and
        // a later startScan can retry.
        stopScan();
        return false;
    }

    public void stopScan() {
        if (mScanChannel == null) {
            return;
        }
        mScanChannel.release();
        mScanChannel = null;
    }

    /**
     * The ID string is parsed by ProtocolFactory, and a string it cannot parse fails at once.
     * pairingFrequencyMs becomes the controller's period unchanged.
     */
    public boolean openChannel(String channelId, int pairingFrequencyMs) {
        ChannelId targetChannel = ProtocolFactory.ChannelIdFromString(channelId);

        if (targetChannel == null) {
            return false;
        }

        // Each ChannelId may have only one controller; a second open of the same ID returns false
        // without acquiring a channel.
        if (mChannels.containsKey(targetChannel)) {
            // Channel already opened
            return false;
        }

        if (availableChannels() < 1) {
            return false;
        }

        AntChannel antChannel = acquireChannel();
        if (antChannel == null) {
            return false;
        }

        AntChannelController chlController =
                new AntChannelController(targetChannel,
                        antChannel,
                        pairingFrequencyMs,
                        mChannelListener,
                        mAdapterListener);
        // The controller is stored only after a successful open, so the map never holds a failed
        // one.
        if (chlController.openChannel()) {
            // Opening succeeded
            mChannels.put(targetChannel, chlController);
            return true;
        }

        // Harmless if the controller already released itself on an exception, because its release
        // does nothing once mChannel is null.
        chlController.release();
        return false;
    }

    public void closeChannel(String channelId) {
        ChannelId targetChannel = ProtocolFactory.ChannelIdFromString(channelId);

        if (targetChannel == null) {
            return;
        }

        // Removes before releasing. An ID that is not in the map yields null, which the overload
        // below ignores.
        closeChannel(mChannels.remove(targetChannel));
    }

    public void closeChannel(AntChannelController chlController) {
        if (chlController == null) {
            return;
        }
        chlController.release();
    }

    public boolean writeData(String channelId, String dataBase64) {
        ChannelId targetChannel = ProtocolFactory.ChannelIdFromString(channelId);
        if (targetChannel == null) {
            return false;
        }

        AntChannelController chlController = mChannels.get(targetChannel);
        if (chlController == null) {
            return false;
        }

        // A null string is rejected before decoding.
        byte[] data = dataBase64 == null ? null : Base64.decode(dataBase64, Base64.DEFAULT);
        if (data == null) {
            // no data to send
            return false;
        }
        // Returns false while the controller's previous acknowledged send is unconfirmed.
        return chlController.writeData(data);
    }

    private boolean bindService() {
        if (mBound) {
            return true;
        }

        // The receiver is registered before binding. If binding fails, the forced unbind below
        // unregisters it again.
        Utils.registerReceiver(mContext,
                mChannelProviderStateChangedReceiver,
                new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"),
                true);

        mBound = AntService.bindService(mContext, mAntServiceConnection);
        if (!mBound) {
            unbindService(true);
        }
        return mBound;
    }

    private void unbindService(boolean force) {
        // force lets the cleanup run even though mBound is already false, as after a failed
        // bindService.
        if (!mBound && !force) {
            return;
        }
        mBound = false;
        try {
            // Both unregisterReceiver and unbindService throw IllegalArgumentException when
            // nothing was registered or bound, so each is caught separately and cleanup continues.
            mContext.unregisterReceiver(mChannelProviderStateChangedReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
            mCallback.onLog(Log.DEBUG, "Unable to unregister mChannelProviderStateChangedReceiver: " + e.getMessage());
        }
        try {
            mContext.unbindService(mAntServiceConnection);
        } catch (IllegalArgumentException e) {
            // Service was not bound
        }

        // Runs after the unbind so that every channel is released and the service references are
        // dropped, even if one of the calls above failed.
        clean();
    }

    /**
     * Releases the scan channel and each controller, then empties the map. After this, mService is
     * null, so acquireChannel returns null until the service connects again.
     */
    private void clean() {
        stopScan();
        for (AntChannelController chlController : mChannels.values())
            closeChannel(chlController);
        mChannels.clear();
        mService = null;
        mChannelProvider = null;
    }

    /**
     * Returns null while the service is not connected, on a remote failure (logged), or when no
     * channel is free (not logged).
     */
    private AntChannel acquireChannel() {
        if (mService == null)
            return null;

        try {
            // acquire a channel on the ANT+ network
            return mChannelProvider.acquireChannel(mContext, PredefinedNetwork.ANT_PLUS);
        } catch (RemoteException e) {
            Utils.log(Log.WARN, TAG, "RemoteException acquireChannel: " + e.getMessage(), mCallback);
        } catch (ChannelNotAvailableException e) {
            return null;
        }
        return null;
    }
}
