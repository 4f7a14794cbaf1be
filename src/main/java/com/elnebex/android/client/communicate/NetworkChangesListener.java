/*
 * Single-method callback that is handed an Android Context and is expected to update proxy
 * settings.
 */
package com.elnebex.android.client.communicate;

import android.content.Context;

public interface NetworkChangesListener {
    public void updateProxySettings(Context context);
}
