package globe.trotter.bike.milano;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
