package eu.telreren.rouvy.android.common;

/**
 * Interface to be notified of operation logs
 */

public interface IOnLog {
    /**
     * Callback used to log messages
     *
     * @param logLevel Android log level
     * @param message  The message to log
     */
    void onLog(int logLevel, String message);
}
