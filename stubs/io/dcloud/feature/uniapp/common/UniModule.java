/*
 * Stand-in for the uni-app runtime's module base class, which no registry serves. The host sets
 * mUniSDKInstance before a page calls the module, and forwards activity results to it. Compiled
 * for the build and tests only.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
