/*
 * Extends the Unity player activity and adds -force-gles30 to the command line it returns from
 * updateUnityCommandLineArguments.
 */
package eu.telreren.rouvy.android;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class RouvyUnityActivity extends UnityPlayerActivity {
    /**
     * Joins with a single space and drops the space when either side is null or empty; for example
     * "a" and "b" give "a b", while null and "b" give "b".
     */
    private String appendCommandLineArgument(String cmd, String args) {
        if (args == null || args.isEmpty()) {
            return cmd;
        }
        if (cmd == null || cmd.isEmpty()) {
            return args;
        }
        return cmd + ' ' + args;
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmd) {
        return appendCommandLineArgument(cmd, "-force-gles30");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
