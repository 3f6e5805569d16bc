/*
 * Picks one ad provider, places its ad into a view group found in the activity, and passes the
 * host's lifecycle calls on to it. The constructor finds the container, reads the screen name,
 * creates the wrapper by reflection and initializes it with this helper as its listener. A
 * successful load then makes the container visible. If the container or the wrapper is missing,
 * resume, pause, destroy and hideAnimation do nothing.
 */
package com.cylelix.earlybirdalarm.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.ad.wrapper.AdMob;
import com.cylelix.earlybirdalarm.ad.wrapper.AdWrapper;
import com.cylelix.earlybirdalarm.play.analytics.TrackerManager;
import com.cylelix.earlybirdalarm.util.Logger;

import java.util.Locale;
import java.util.Random;

public class AdHelper implements ResultListener {
    /**
     * Shared by all helpers and drawn from only when the locale check in createAd picks a random
     * candidate.
     */
    private static final Random random = new Random();

    /**
     * Fallback candidate list, used when a factory is given null; it holds only AdMob.
     */
    private static Class[] adWrapperClasses = {AdMob.class};

    /**
     * Overloads without a container id use R.id.ad_container; passing null candidates selects
     * adWrapperClasses.
     */
    public static AdHelper newInstance(Activity activity) {
        return new AdHelper(activity, R.id.ad_container, null);
    }

    public static AdHelper newInstance(Activity activity, Class[] candidateClasses) {
        return new AdHelper(activity, R.id.ad_container, candidateClasses);
    }

    public static AdHelper newInstance(Activity activity, int containerId) {
        return new AdHelper(activity, containerId, null);
    }

    public static AdHelper newInstance(Activity activity, int containerId, Class[] candidateClasses) {
        return new AdHelper(activity, containerId, candidateClasses);
    }

    private Class[] candidateClasses;

    private ViewGroup container;

    private String screenName;

    private AdWrapper ad;

    /**
     * With no matching view the constructor returns early, leaving screenName and ad null.
     */
    private AdHelper(Activity activity, int containerId, Class<? extends AdWrapper>[] candidateClasses) {
        container = (ViewGroup) activity.findViewById(containerId);
        if (container == null) {
            return;
        }

        // set screen name
        this.screenName = TrackerManager.getScreenName(activity);

        // createAd returns null if construction fails, so initialize is skipped and the helper
        // stays inert.
        ad = createAd(candidateClasses);
        if (ad != null) {
            ad.initialize(activity, container, this);
        }
    }

    /**
     * Chooses a wrapper class and instantiates it through its public no-argument constructor.
     */
    private AdWrapper createAd(Class[] candidateClasses) {
        if (candidateClasses == null) {
            candidateClasses = adWrapperClasses;
        }

        // only Korean locales pick randomly among the candidates
        Class<? extends AdWrapper> clazz;
        // Locale.toString joins language and country, so Korea's "ko_KR" becomes "ko_kr" and
        // matches "kr".
        String locale = Locale.getDefault().toString().toLowerCase();
        if (locale.contains("kr")) {
            // With two candidates, nextInt(2) yields 0 or 1, each about half the time; the array
            // must be non-empty, since nextInt(0) throws.
            clazz = candidateClasses[random.nextInt(candidateClasses.length)];
        } else {
            // Other locales ignore the candidate list entirely.
            clazz = AdMob.class;
        }

        AdWrapper ad = null;
        try {
            // Any reflection failure is logged and leaves ad null rather than propagating.
            ad = clazz.getConstructor().newInstance();
        } catch (Exception e) {
            Logger.e(e);
        }
        return ad;
    }

    @Override
    public void onSucceeded() {
        // Called back by the wrapper once its ad has loaded.
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailed() {
    }

    public void resume() {
        if (ad != null) {
            ad.resume();
        }
    }

    public void pause() {
        if (ad != null) {
            ad.pause();
        }
    }

    public void destroy() {
        if (ad != null) {
            ad.destroy();
        }
    }

    public void hideAnimation() {
        if (ad != null) {
            View ad_v = ad.view();
            if (ad_v != null) {
                // Only fades alpha to zero; the view keeps its place and its visibility flag.
                ViewPropertyAnimator.animate(ad_v).alpha(0.0f).start();
            }
        }
    }
}
