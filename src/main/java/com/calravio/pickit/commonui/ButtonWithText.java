package com.calravio.pickit.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A title-bar button whose word is its text.
 */
public class ButtonWithText extends Button {
    public ButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
