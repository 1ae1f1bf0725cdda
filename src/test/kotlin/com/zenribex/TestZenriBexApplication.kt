package com.zenribex

import stubs.AndroidKeyStoreStandIn

/**
 * Robolectric starts this in place of ZenriBexApplication (it looks for the "Test" name first), so
 * the AndroidKeyStore stand-in is in place before the app's own start opens the TokenManager.
 */
class TestZenriBexApplication : ZenriBexApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
