// Stand-in for Google Play services' App Indexing API (not served by the registries here):
// only the members this app calls. Starting and ending a view reports nothing anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = "AppIndex.API";

    public static final class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
