package fennenix.flashlight;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
