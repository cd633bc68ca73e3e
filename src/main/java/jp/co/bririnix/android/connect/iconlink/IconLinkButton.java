/*
 * ImageButton that can be inflated from XML and carries a public link url and an enabled flag for
 * callers to read and set.
 */
package jp.co.bririnix.android.connect.iconlink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 独自イメージボタンクラス
 * 
 */
public class IconLinkButton extends ImageButton {

    public String url = "";

    /**
     * A plain field, separate from the View enabled state that setEnabled and isEnabled manage.
     */
    public boolean enabled = true;

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public IconLinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
