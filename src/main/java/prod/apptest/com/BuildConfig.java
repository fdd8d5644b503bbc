package prod.apptest.com;

public final class BuildConfig {
    public static final String APPLICATION_ID = "prod.apptest.com";
}
