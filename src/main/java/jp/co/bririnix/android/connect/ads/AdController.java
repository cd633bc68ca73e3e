/*
 * Shows and hides a banner inside the activity's R.id.layout_ad container. startAds sets the ad
 * network values, builds one AdWhirlLayout as wide as the display and 75 pixels tall, and adds it
 * to that container; removeAds empties the container and drops every reference. adWhirlLayout
 * doubles as the started flag, so the two calls alternate and a repeated start does nothing.
 */
package jp.co.bririnix.android.connect.ads;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.adwhirl.adapters.AdWhirlAdapter;

import jp.co.bririnix.moecurenet.R;

import mediba.ad.sdk.android.MasAdView;

/**
 * 広告表示用
 * 
 */
public final class AdController implements AdWhirlInterface {

    /** 広告表示用 */
    private AdWhirlLayout adWhirlLayout = null;

    /** 広告表示用 */
    private RelativeLayout.LayoutParams layoutParams = null;

    /** 広告表示用 */
    private LinearLayout adContainer = null;

    /** MASアド */
    private MasAdView masAdView = null;

    /**
     * Host activity; its content view must contain R.id.layout_ad before startAds runs.
     */
    private Activity activity;

    public AdController(Activity activity) {
        this.activity = activity;
    }

    /**
     * 広告削除
     */
    public final void removeAds() {
        // 広告非表示
        if (adWhirlLayout != null) {
            // The container is hidden before its children are removed. Setting adWhirlLayout back
            // to null is what lets a later startAds build a fresh layout.
            adContainer.setVisibility(View.GONE);
            adWhirlLayout.removeAllViews();
            adContainer.removeAllViews();
            masAdView = null;
            adWhirlLayout = null;
            layoutParams = null;
            adContainer = null;
        }
    }

    /**
     * Required by AdWhirlInterface and left empty, so generic ad events cause no action.
     */
    @Override
    public final void adWhirlGeneric() {
    };

    /**
     * 広告表示
     * 
     * @param appName アプリ名
     * @param adWhirlKey AdWhirlキー
     */
    public final void startAds(String appName, String adWhirlKey) {

        // Stops a second layout from being added while one is already shown.
        if (adWhirlLayout == null) {
            // 広告モジュールの例外をtry-catchで保護
            try {
                // アドワールセット
                AdWhirlAdapter.setGoogleAdSenseCompanyName("SAMPLEWORKS");
                // These are static setters on AdWhirlAdapter, so they are applied before the
                // layout below is constructed.
                AdWhirlAdapter.setGoogleAdSenseAppName(appName);
                AdWhirlAdapter.setGoogleAdSenseChannel("1");
                AdWhirlAdapter.setGoogleAdSenseExpandDirection("TOP");
                // アドワール
                adWhirlLayout = new AdWhirlLayout(activity, adWhirlKey);
                adWhirlLayout.setAdWhirlInterface(this);
                Display display = activity.getWindowManager().getDefaultDisplay();
                // 広告の指定
                layoutParams = new RelativeLayout.LayoutParams(display.getWidth(), 75);
                // アドＸＭＬデータの埋め込み
                adContainer = activity.findViewById(R.id.layout_ad);
                adContainer.addView(adWhirlLayout, layoutParams);
                // 広告表示
                adContainer.invalidate();
                // 広告を画面に表示するようにします。
                adContainer.setVisibility(View.VISIBLE);
            } catch (Exception e0) {
            }
        }
    }
}
