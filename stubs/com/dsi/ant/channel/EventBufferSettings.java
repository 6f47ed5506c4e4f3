// Replacement for the ANT Android SDK's EventBufferSettings (the SDK is on no registry): only the
// type that the adapter event handler names.
package com.dsi.ant.channel;

public class EventBufferSettings {
}
