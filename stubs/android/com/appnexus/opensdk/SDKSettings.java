// Stand-in for the AppNexus mobile SDK's settings (the SDK is not served): holds the one setting
// the app makes, whether the ad SDK talks HTTPS.
package com.appnexus.opensdk;

public class SDKSettings {

    private static boolean useHttps;

    public static void useHttps(boolean useHttps) {
        SDKSettings.useHttps = useHttps;
    }
}
