// Stand-in for the app's AdMob ad provider: no ad network is reached. It only names the provider,
// the key under which AdHandler keeps the provider's unit ids.
package com.zalneren.ad.provider;

public class AdMobProvider {

    private static final String PROVIDER_NAME = "admob";

    public static String getProviderName() {
        return PROVIDER_NAME;
    }
}
