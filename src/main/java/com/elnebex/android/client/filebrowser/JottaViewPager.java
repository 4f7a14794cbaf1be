/*
 * ViewPager subclass that only passes the layout inflation constructor through.
 */
package com.elnebex.android.client.filebrowser;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class JottaViewPager extends ViewPager {
    public JottaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
