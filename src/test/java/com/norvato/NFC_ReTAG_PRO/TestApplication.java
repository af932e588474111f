package com.norvato.NFC_ReTAG_PRO;

import android.app.Application;
import android.content.pm.ProviderInfo;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The application the tests run in (robolectric.properties). Robolectric creates the app's
 * provider on its first query, in a map that outlives the test: a loader still querying when a
 * test ends can create it bound to that test's application, so the next test would read the old
 * database. Each test's application therefore registers a provider of its own first.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TagDB_Provider provider = new TagDB_Provider();
        ProviderInfo info = new ProviderInfo();
        info.authority = ".TagDB_Provider_PRO";
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }
}
