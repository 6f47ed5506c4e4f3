package eu.telreren.rouvy.android.common;

public final class R {

    private R() {
        // do-nothing
    }
}
