/*
 * Initializes the Mobile Ads SDK at most once per process and registers test device ids. Each
 * constructor call checks a static flag: the first call does the setup and sets the flag, and
 * later calls only log.
 */
package com.dalteno.widgetmetal02;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class InitializeMobileAds
{
    public static boolean isMobileAdsInitialized = false;

    public InitializeMobileAds(Context context)
    {
        if(!isMobileAdsInitialized)
        {
            d("Initializing Mobile Ad");

            // The completion listener is empty, and the flag below is set as soon as this call
            // returns rather than when initialization finishes.
            MobileAds.initialize(context, initializationStatus ->
            {
            });

            List<String> testDeviceIdList = Arrays.asList(C.TEST_DEVICES);

            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIdList)
                    .build();

            MobileAds.setRequestConfiguration(configuration);

            //mark as initialize so that the command won't be repeated
            isMobileAdsInitialized = true;
        }
        else
        {
            d("Mobile Ad already initialized");
        }
    }

    void d(String message)
    {
        Log.d("MTLC", "[ADINIT] "+message);
    }


}
