package eu.telreren.rouvy.android.nsd;

public final class R {

    private R() {
        // do-nothing
    }
}
