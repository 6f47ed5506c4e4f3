// Plain stand-in for Unity's engine activity (Unity is not rebuilt here). It only does what the
// launcher activity relies on: the launch intent's "unity" extra, where Unity takes its command
// line from, goes through updateUnityCommandLineArguments and the result is put back there.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().putExtra("unity", updateUnityCommandLineArguments(getIntent().getStringExtra("unity")));
    }

    protected String updateUnityCommandLineArguments(String cmd) {
        return cmd;
    }
}
