package eu.telreren.rouvy.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

/**
 * Various utils class to share some code
 */

public class Utils {
    public static final String TAG = Utils.class.getName();
    /**
     * Global debug flag to display logs. To be set from outside
     */
    private static boolean DEBUG = false;
    /**
     * Character array to convert bytes to hex representation
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Enable debug outputs
     */
    public static void setDebug() {
        DEBUG = true;
    }

    /**
     * Transform a byte array into the corresponding hex string representation
     *
     * @param bytes bytes to convert
     * @return the string with the hex bytes as separate groups, separated by dashes
     */
    public static String bytesToHex(byte[] bytes) {
        if( bytes==null )
            return "null";
        // This check is needed before the copy below: with no bytes, newLength-1 would be -1 and
        // the String constructor would throw.
        if( bytes.length==0 )
            return "";
        // Each byte takes two hex digits plus a dash, e.g. {0x0A, 0xFF} fills 6 chars and returns
        // "0A-FF".
        final int newLength = bytes.length * 3;
        char[] hexChars = new char[newLength];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension. Byte 0xFF is -1, and -1 >>> 4 would index far outside
            // HEX_ARRAY; masked it is 255, giving "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            hexChars[j * 3 + 2] = '-';
        }
        // Drops the trailing dash left after the last byte.
        return new String(hexChars, 0, newLength-1);
    }

    /**
     * Dump a SparseArray of byte[], using hex representation for the arrays
     *
     * @param array array of byte[] to be represented
     * @return string representation of the array
     */
    public static String toString(SparseArray<byte[]> array) {
        if( array == null)
            return "null";
        if( array.size()==0 )
            return "{}";
        StringBuilder sb = new StringBuilder()
                .append('{');
        for( int i=0; i<array.size(); i++ ) {
            if( i>0 )
                sb.append(", ");
            sb.append(array.keyAt(i))
                    .append("=")
                    .append(bytesToHex(array.valueAt(i)));
        }

        return sb.append('}').toString();
    }

    /**
     * Check if we're running on the expected handler, and either execute the Runnable in place or use the handler to execute it
     *
     * @param handler  handler to be used to execute on
     * @param runnable code to be executed
     * @param logger   logger to output logs
     */
    private static void checkAndRunOnHandler(Handler handler, final Runnable runnable, final IOnLog logger) {
        // A call from another thread is queued, and an error is logged on the handler thread
        // before the runnable runs.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            handler.post(() -> {
                log(Log.ERROR, TAG, "Should run on Unity main thread already", logger);
                runnable.run();
            });
        } else
            runnable.run();
    }


    /**
     * Run the given Runnable with the handler, either running in place of using the handler
     * @param handler handler to be used
     * @param runnable code to be executed
     */
    public static void runOnHandler(Handler handler, final Runnable runnable) {
        // A null handler drops the runnable silently.
        if( handler==null  )
            return;
        // On the handler's own thread the runnable runs synchronously; from any other thread it is
        // queued and runs later.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            handler.post(runnable);
        } else
            runnable.run();

    }

    /**
     * Prepare the Handler to be used to post-process all logging and callback messages
     *
     * @param logger callback and logger
     * @return the created handler
     */
    public static Handler prepareHandler(final IOnLog logger) {
        prepareLooper(logger);
        // The no-argument Handler binds to the calling thread's Looper, which prepareLooper makes
        // sure exists.
        return new Handler();
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // The overload taking the exported flag exists only from API 33, so older releases
        // register without it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, exported?Context.RECEIVER_EXPORTED:Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void prepareLooper(final IOnLog logger) {
        // Looper.prepare() throws if the thread already has a Looper, so it is called only on
        // threads without one.
        if (Looper.myLooper() == null) {
            log(Log.INFO, TAG, "Preparing Looper", logger);
            Looper.prepare();
        }
    }

    /**
     * Dispatch the message to have the expected log level and the optional logging callback
     *
     * @param logLevel Android log level
     * @param tag      classname used as Tag
     * @param message  the message to log
     * @param logger   the optional logger to share the message with the upper layer
     */
    public static void log(int logLevel, String tag, String message, IOnLog logger) {
        // When a logger is given, the message goes only to it and not to Logcat.
        if (logger == null) {
            Log.println(logLevel, tag, message);
        } else
            logger.onLog(logLevel, message);
    }
}
