/*
 * Shows a Google Mobile Ads banner. initialize builds an AdView with a fixed unit id and banner
 * size, adds it to the container and attaches a listener that forwards load success or failure to
 * the ResultListener. It then starts the load. The remaining methods forward lifecycle calls to
 * the AdView and do nothing until initialize has run.
 */
package com.cylelix.earlybirdalarm.ad.wrapper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cylelix.earlybirdalarm.ad.ResultListener;
import com.cylelix.earlybirdalarm.util.Logger;

public class AdMob implements AdWrapper {
    public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private ResultListener resultListener;

    private AdView adView;

    @Override
    public void initialize(Activity activity, ViewGroup container, ResultListener resultListener) {
        // Kept so the anonymous listener can report load results; each callback checks it for
        // null.
        this.resultListener = resultListener;

        // Create an ad.
        adView = new AdView(activity);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        // Added to the container before loading, so the banner appears wherever the container is
        // laid out.
        container.addView(adView);

        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // A plain request with no extra options set on the builder.
        AdRequest adRequest = adRequestBuilder.build();
        // The listener is attached before loadAd so that the load outcome reaches it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.i("onAdLoaded();");
                if (AdMob.this.resultListener != null) {
                    AdMob.this.resultListener.onSucceeded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code is logged only by name; the ResultListener learns just that
                // loading failed.
                Logger.i("onAdFailedToLoad(errorCode);");
                if (AdMob.this.resultListener != null) {
                    AdMob.this.resultListener.onFailed();
                }
            }

            @Override
            public void onAdClosed() {
                Logger.i("onAdClosed();");
            }

            @Override
            public void onAdLeftApplication() {
                Logger.i("onAdLeftApplication();");
            }

            @Override
            public void onAdOpened() {
                Logger.i("onAdOpened();");
            }
        });

        // Start loading the ad.
        adView.loadAd(adRequest);
    }

    @Override
    public void resume() {
        // adView stays null until initialize, so lifecycle calls made earlier are ignored.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public View view() {
        // Null before initialize; AdHelper checks for this before animating.
        return adView;
    }
}
