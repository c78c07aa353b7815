package com.dratetro.cps.networking;

/**
 * Fixes for the seeding of the platform's SecureRandom, which was weak on Android 4.1 to 4.3
 * (API 16 to 18). Cps applies them before anything else runs.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * From API 19 on the platform seeds SecureRandom from /dev/urandom itself. This app starts at
     * API 24 (minSdkVersion), so there is nothing left to apply.
     */
    public static void apply() {
    }
}
