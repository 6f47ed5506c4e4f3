package eu.telreren.rouvy.android.unityplugin;

public final class R {

    private R() {
        // do-nothing
    }
}
