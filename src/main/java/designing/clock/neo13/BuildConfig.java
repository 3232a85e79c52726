package designing.clock.neo13;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
