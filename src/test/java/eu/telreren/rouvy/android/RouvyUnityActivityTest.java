/*
 * Checks that creating the activity rewrites the "unity" extra of its launch intent, appending
 * "-force-gles30" to the given command line or setting it alone when none was given.
 */
package eu.telreren.rouvy.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouvyUnityActivityTest {
    /**
     * Runs create on the activity and reads the extra back from its intent; a null command line
     * leaves the extra unset.
     */
    private static String launch(String commandLine) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("eu.telreren.rouvy.android");
        if (commandLine != null) {
            intent.putExtra("unity", commandLine);
        }
        return Robolectric.buildActivity(RouvyUnityActivity.class, intent).create().get()
                .getIntent().getStringExtra("unity");
    }

    @Test
    public void launchAppendsForceGles30() {
        assertEquals("-logFile log.txt -force-gles30", launch("-logFile log.txt"));
        assertEquals("-force-gles30", launch(null));
    }
}
