package com.veldevan.privacypro;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.veldevan.privacypro";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 11;

    public static final String VERSION_NAME = "1.2.8";

    public static final String SAFE_BROWSING_API_KEY = "YOUR_SAFE_BROWSING_API_KEY";

    /** Safe Browsing v4 threatMatches:find; the stand-in in stubs/safebrowsing.py on this machine. */
    public static final String SAFE_BROWSING_URL = "http://127.0.0.1:54321/v4/threatMatches:find";

    public static final String SUPABASE_URL = "http://127.0.0.1:54321";

    public static final String SUPABASE_ANON_KEY = "privacypro-local-anon-key";

    /** The self-hosted release manifest the update check reads (served by the stand-in). */
    public static final String VERSION_MANIFEST_URL = "http://127.0.0.1:54321/version.json";

    /** The Help & feedback live chat page, opened in a WebView. */
    public static final String LIVE_CHAT_URL = "http://127.0.0.1:54321/live-chat";
}
