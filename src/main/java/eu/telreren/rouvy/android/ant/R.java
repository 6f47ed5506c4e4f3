package eu.telreren.rouvy.android.ant;

public final class R {
    private R() {
    }
}
