package com.elnebex.android.client;

import com.elnebex.android.client.utility.PicassoHelper;
import com.squareup.picasso.Picasso;

/**
 * The application named in the manifest. onCreate runs init, which everything else relies on.
 */
public class ElneBexApp extends MyApplicationAbstract {

    private static Picasso picasso;

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
    }

    /**
     * Built on first use, so it takes the credentials stored at that time.
     */
    public static synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = PicassoHelper.createJottaPicasso();
        }
        return picasso;
    }
}
