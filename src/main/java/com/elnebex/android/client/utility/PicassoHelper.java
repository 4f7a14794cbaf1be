/*
 * Builds a Picasso instance whose downloads go through an OkHttp client that adds a Basic
 * Authorization header from the stored credentials and caches responses on disk under the app
 * cache directory. The header is computed once when createJottaPicasso runs, so a later credential
 * change needs a new instance.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.os.StatFs;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.elnebex.android.client.MyApplicationAbstract;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PicassoHelper {

	private static final String PICASSO_CACHE = "picasso-cache";
	private static final int MAX_DISK_CACHE_SIZE = 70 * 1024 * 1024; //in bytes
	private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; //in bytes
	
	public static Picasso createJottaPicasso() {
		OkHttpClient picassoClient = new OkHttpClient.Builder().addInterceptor(createBasicAuthInterceptor())
			.cache(createCache(MyApplicationAbstract.getAppContext()))
			.build();
		
	    return new Picasso.Builder(MyApplicationAbstract.getAppContext())
	        .downloader(new OkHttp3Downloader(picassoClient))
	        .build();
	}
	
	private static Interceptor createBasicAuthInterceptor() {
		SettingManager sm = SettingManager.getInstance();
		// Basic scheme: Base64 of "username:password" as read from SettingManager at this moment.
		final String basic = "Basic "
		        + HttpRequest.Base64.encode(sm.getUsername()+":"+sm.getPassword());
		    
		return new Interceptor() {
			    @Override
			    public Response intercept(Chain chain) throws IOException {
			        Request.Builder b = chain.request().newBuilder().addHeader("Authorization", basic);
			        Request r = b.build();
			        return chain.proceed(r);
			    }
		    };
	}
	
	private static Cache createCache(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), PICASSO_CACHE);

        if (!cacheDir.exists()) {
        	// The directory is created first so StatFs below has an existing path to measure.
        	cacheDir.mkdirs();
        }

        long size = MIN_DISK_CACHE_SIZE;
        
        try {
            StatFs stats = new StatFs(cacheDir.getAbsolutePath());
            //Use 1/50th of the total disk space for this picasso's cache.
            size = ((long)stats.getBlockCount() * (long)stats.getBlockSize()) / 50;
        } catch (IllegalArgumentException ignored) {
        }

        // Clamps to 5–70 MiB: a 32 GiB volume gives about 655 MiB and is cut to 70 MiB, a 200 MiB
        // volume gives 4 MiB and is raised to 5 MiB, and if StatFs threw the size stays at 5 MiB.
        size = Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
        
        JottaLog.d("Picasso cache size: " + Utility.convertToStringRepresentation(size));

        return new Cache(cacheDir, size);
        
	}

}
