// Replacement for the ANT Android SDK's IAntAdapterEventHandler (the SDK is on no registry).
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

public interface IAntAdapterEventHandler {
    void onBurstStateChange(BurstState burstState);

    void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings);

    void onLibConfigChange(LibConfig libConfig);

    void onBackgroundScanStateChange(BackgroundScanState backgroundScanState);
}
