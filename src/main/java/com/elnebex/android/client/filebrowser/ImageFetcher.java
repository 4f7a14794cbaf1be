package com.elnebex.android.client.filebrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.github.kevinsawicki.http.HttpRequest;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads the server's thumbnail of a picture into an ImageView in the background, scaled down to
 * about imageSize pixels. url is the picture's server URL; the thumbnail is fetched with the
 * account's Basic auth from url?mode=thumb, small ones (ts=IOS2) for list icons and large ones
 * (ts=WXL) for full screen. Images go through the ImageCache when one is added.
 */
public class ImageFetcher {
    private static final int FADE_IN_TIME = 200;
    // Largest size served by the small thumbnails
    private static final int SMALL_THUMB_MAX_SIZE = 256;

    private Context context;
    private int imageSize;
    private ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean fadeInBitmap = true;
    private boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    public ImageFetcher(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /**
     * The image shown while a load runs.
     */
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    /**
     * While paused (e.g. during a fling) the loads wait before going to the network.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * With true, running loads end without fetching or showing their image (the screen is going
     * away).
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    public void loadImage(String url, ImageView imageView) {
        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(url, imageView)) {
            // The task waits inside the view's drawable. Once a recycled row gets another image or
            // icon, the task no longer finds itself there and drops its result.
            BitmapWorkerTask task = new BitmapWorkerTask(url, imageView);
            imageView.setImageDrawable(new AsyncDrawable(context.getResources(), loadingBitmap, task));
            task.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Cancels a load of another URL still running for this view. False when the same URL is
     * already loading into it.
     */
    private static boolean cancelPotentialWork(String url, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (task.url.equals(url)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView != null ? imageView.getDrawable() : null;
        if (drawable instanceof AsyncDrawable) {
            return ((AsyncDrawable) drawable).bitmapWorkerTaskReference.get();
        }
        return null;
    }

    public void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    public void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
            imageCache = null;
        }
    }

    /**
     * Gets the image from the disk cache, or else from the server, and decodes it scaled down.
     */
    private Bitmap processBitmap(String url) {
        byte[] data = null;
        File cached = imageCache != null ? imageCache.getDiskCacheFile(url) : null;
        try {
            if (cached != null) {
                data = FileUtils.readFileToByteArray(cached);
            } else {
                String thumbSize = imageSize <= SMALL_THUMB_MAX_SIZE ? "IOS2" : "WXL";
                HttpRequest request = HttpRequest.get(url + "?mode=thumb&ts=" + thumbSize)
                        .basic(SettingManager.getInstance().getUsername(), SettingManager.getInstance().getPassword())
                        .userAgent(MyApplicationAbstract.USER_AGENT);
                if (!request.ok()) {
                    JottaLog.w("Thumbnail status:" + request.code() + " " + url);
                    return null;
                }
                data = request.bytes();
                if (imageCache != null) {
                    imageCache.addToDiskCache(url, data);
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
            return null;
        }
        return decodeSampledBitmap(data, imageSize);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least reqSize.
     */
    private static Bitmap decodeSampledBitmap(byte[] data, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqSize && options.outWidth / (inSampleSize * 2) >= reqSize) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (fadeInBitmap) {
            // Fades from transparent to the loaded image.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(context.getResources(), bitmap)});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private class BitmapWorkerTask extends JottaAsyncTask<String, Void, Bitmap> {
        private final String url;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(String url, ImageView imageView) {
            this.url = url;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        JottaLog.ex(e);
                    }
                }
            }
            if (exitTasksEarly || getAttachedImageView() == null) {
                return null;
            }
            Bitmap bitmap = processBitmap(url);
            if (bitmap != null && imageCache != null) {
                imageCache.addBitmapToMemCache(url, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = getAttachedImageView();
            if (bitmap != null && !exitTasksEarly && imageView != null) {
                setImageBitmap(imageView, bitmap);
            }
        }

        /**
         * The view, while it still shows this task's loading drawable.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /**
     * The loading image, holding the task that loads the real one into the same view.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
    }
}
