/*
 * Stand-in, not the ad SDK: the ad mediation layout that AdController adds to layout_ad. It
 * fetches and shows no ad; it shows one solid placeholder shape so the ad area can be seen.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

    /** Called back by the SDK for custom ad events. */
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    public AdWhirlLayout(Activity context, String keyAdWhirl) {
        super(context);
        setBackgroundColor(Color.rgb(255, 200, 0));
    }

    /**
     * Ignored: adWhirlGeneric is never called back, unlike the SDK.
     */
    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
    }
}
