/*
 * Stand-in, not the ad SDK: the ad view type AdController holds; nothing creates one here.
 */
package mediba.ad.sdk.android;

import android.content.Context;
import android.widget.RelativeLayout;

public class MasAdView extends RelativeLayout {

    public MasAdView(Context context) {
        super(context);
    }
}
