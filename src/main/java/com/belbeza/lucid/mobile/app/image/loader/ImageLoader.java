/*
 * Loads bitmaps into ImageViews through one shared instance, which must be given an
 * ImageLoaderConfig via init before loadImage is called. loadImage builds a cache key from the
 * path and target size, then shows a cached bitmap at once. Otherwise it puts an AsyncDrawable on
 * the view and starts an ImageLoaderTask. The task decodes in two passes from either the expansion
 * zip or the APK assets, as chosen by getInputStreamForAssetPath. It stores the result in the
 * shared LRU cache and, on the UI thread, shows it only if the view still points to that task.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.expansion.LiteZipResourceFile;
import com.belbeza.lucid.mobile.app.image.cache.ImageCache;
import com.belbeza.lucid.mobile.app.image.cache.LruBitmapCache;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageLoader {

	private static ImageLoader instance;
	public static final String LOG_TAG = ImageLoader.class.getSimpleName();
	
	private ZipResourceFile expansionFile;
	private ImageLoaderConfig config;
	private ImageCache<String, Bitmap> imageCache;
	private final ImageLoadingListener nullListener = new NullImageLoadingListener();
	
	
	private ImageLoader(){};
	
	/**
	 * Creates the instance on the first call, taking the class lock only while none exists yet.
	 */
	public static ImageLoader getInstance(){

		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;		
	}
	
	/**
	 * Calling init again replaces the config and starts a new, empty cache, dropping previously
	 * cached bitmaps.
	 */
	public synchronized void init(Context context, ImageLoaderConfig imageConfig) {
		if( imageConfig == null ){
			throw new IllegalArgumentException("error_null_config");
		}
		
		config = imageConfig;
		
		
		int cacheSize;
		// A value of 0 means the size was never set, because Builder rejects values at or below 0.
		// For example, a 64 MB maximum heap gives an 8 MB cache.
		if (imageConfig.memoryCacheSize == 0) {
			cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);	//allow 1/8 of memory
		} else {
			cacheSize = imageConfig.memoryCacheSize;
		}
		
		imageCache = new LruBitmapCache(cacheSize);
	}
	
		
	public boolean isInit(){
		return(config != null);
	}
	
	private void checkInit(){
		if( config == null ){
			throw new IllegalStateException("error_not_init");
		}		
	}
	
	
	public void loadImage(String path, ImageView targetImageView ){
		loadImage(path,targetImageView,null,null);
	}
	
	public void loadImage(String path, ImageView targetImageView, ImageLoadingListener listener) {
		loadImage(path,targetImageView,null,listener);
	}	
	
	public void loadImage(String path, ImageView targetImageView, int minDimensionPixels) {
		loadImage(path,targetImageView,new ImageSize(minDimensionPixels,minDimensionPixels),null);
	}	
	
	public void loadImage(String path, ImageView targetImageView, ImageSize targetSize) {
		loadImage(path,targetImageView,targetSize,null);
	}
	
	/**
	 * Throws IllegalStateException before init and IllegalArgumentException for a null view. A
	 * cache hit notifies the listener on the calling thread; a miss notifies it later from
	 * onPostExecute.
	 */
	public void loadImage(String path, ImageView targetImageView, ImageSize targetSize, ImageLoadingListener listener) {
		
		checkInit();
		
		if( targetImageView == null ){
			throw new IllegalArgumentException("error_null_image_view");
		}
		
		if( listener == null ){
			// Substitutes a listener that does nothing, so later code can call it without a null
			// check.
			listener = nullListener;
		}		
		
		
		if( targetSize == null ){
			targetSize = ImageSizeUtils.getImageSizeForView(targetImageView);
		}
		
		// The key includes the target size, so the same path requested at two sizes is decoded and
		// cached twice.
		String cacheKey = ImageCacheUtils.generateKey(path, targetSize);
		Bitmap bitmap = imageCache.get(cacheKey);				
		
		
		// A recycled bitmap can no longer be drawn, so it is treated as a miss, and the fresh
		// decode overwrites it under the same key.
		if (bitmap != null && !bitmap.isRecycled()) {
			targetImageView.setImageBitmap(bitmap);			
			listener.onLoadingComplete(path, targetImageView, bitmap);
			
		} else {
			
			if( config.getResetViewBeforeLoading() ){
				targetImageView.setImageBitmap(null);
			}			
			
			ImageLoaderParams loaderParams = new ImageLoaderParams(targetImageView,targetSize,cacheKey,listener);			
			ImageLoaderTask loaderTask = new ImageLoaderTask( loaderParams );
			// The drawable must be on the view before execute, because onPostExecute identifies
			// the view's current task through it.
			AsyncDrawable drawable = new AsyncDrawable(targetImageView.getResources(),loaderTask);
			targetImageView.setImageDrawable(drawable);
			loaderTask.execute(path);
		}		
	}	


	/**
	 * Reads config without checkInit, so it expects init to have run. The expansion branch can
	 * return null when the archive or entry is missing. The asset branch throws IOException
	 * instead.
	 */
	public InputStream getInputStreamForAssetPath(Context context, String path) throws IOException{
		
		L.d(LOG_TAG, "getInputStreamForAssetPath, path: "+path);
		
		InputStream is = null;
		
		if( config.useExpansionFile && LucidPlayer.getInstance().isResourceInExpansionFile(path) ){
			LiteZipResourceFile expFile = LucidPlayer.getInstance().getExpansionFile();
			if( expFile == null ){
				Log.e(LOG_TAG, "getInputStreamForAssetPath, null expFile!!!");
				
			}else{
				is = expFile.getInputStream(path);
				if( is == null ){
					Log.e(LOG_TAG, "getInputStreamForAssetPath, not found in expansion files: "+path);
				}	
			}
			
		}else{
			
			is = context.getAssets().open(path);
		}		
		
		return( is );
	}
	
	

	
	/**
	 * Returns null when the view is null, shows an ordinary drawable, or its task has been
	 * collected.
	 */
	private static ImageLoaderTask getImageLoaderTaskFromView(ImageView imageView) {
		
		ImageLoaderTask task = null;
		
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				task = asyncDrawable.getTask();
			}
		}
		return(task);
	}
	
	
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<ImageLoaderTask> taskReference;

		public AsyncDrawable(Resources res, ImageLoaderTask task) {
			super(res);
			taskReference = new WeakReference<ImageLoaderTask>(task);
		}

		public ImageLoaderTask getTask() {
			return taskReference.get();
		}
	}	
	
	
	/**
	 * Bundles what a single request needs, including the cache key computed in loadImage, so the
	 * task caches under exactly the key that loadImage looks up.
	 */
	private final class ImageLoaderParams {
		
		final ImageView imageView;
		final ImageSize imageSize;
		final String cacheKey;
		final ImageLoadingListener listener;
		

		public ImageLoaderParams(ImageView imageView, ImageSize imageSize, String cacheKey, ImageLoadingListener listener) {
			this.imageView = imageView;
			this.imageSize = imageSize;
			this.cacheKey = cacheKey;
			this.listener = listener;
		}
	}		
	
	
	/**
	 * Inner class, so it uses the loader's shared imageCache and getInputStreamForAssetPath.
	 */
	public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

		private String path;
		private ImageLoaderParams loaderParams;

		public ImageLoaderTask(ImageLoaderParams params) {
			loaderParams = params;
		}

		public String getPath() {
			return path;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			path = params[0];
			Bitmap bitmap = null;

			if (loaderParams != null ) {
				ImageView imageView = loaderParams.imageView;
				ImageSize imageSize = loaderParams.imageSize;
				L.d(LOG_TAG, "doInBackground, path: " + path+", size: "+imageSize);

				Context context = imageView.getContext();

				bitmap = decodeSampledBitmapFromAssets(context, path, imageSize.getWidth(), imageSize.getHeight());
				
				// Checks for cancellation after decoding so that a cancelled load is not cached.
				if( isCancelled() ){
					bitmap = null;
					
				}else if( bitmap != null ){
					// The cache is written from the background thread, before onPostExecute, so
					// the bitmap is cached even if the view has moved on to another task.
					imageCache.put(loaderParams.cacheKey, bitmap);
				}

			}

			return (bitmap);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			// AsyncTask skips onPostExecute after cancel, so this is a second guard that drops the
			// result.
			if (isCancelled()) {
				bitmap = null;
			}

			if ( bitmap != null ) {
				
				ImageView imageView = loaderParams.imageView;
				
				//check if this task is the most recent one started on this imageView
				final ImageLoaderTask imageLoaderTask = getImageLoaderTaskFromView(imageView);
				// Shows the bitmap only if this task is still the latest one started on the view,
				// so a reused view is not overwritten by an older request.
				if (this == imageLoaderTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
				if( loaderParams.listener != null ){
					loaderParams.listener.onLoadingComplete(path, imageView, bitmap);
				}
			}
		}

		/**
		 * Two passes, each opening its own stream through getInputStreamForAssetPath. The first
		 * pass reads only the dimensions; the second decodes at the sample size derived from them.
		 */
		private Bitmap decodeSampledBitmapFromAssets(Context context, String path, int destWidth, int destHeight) {

			// Read the bound for the bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeBitmapFromAssets(context, path, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, destWidth, destHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			return decodeBitmapFromAssets(context, path, options);
		}		
		
		/**
		 * An IOException is logged and yields null, and the stream is closed in finally after both
		 * successful and failed reads.
		 */
		private Bitmap decodeBitmapFromAssets(Context context, String path, BitmapFactory.Options options){
			
			Bitmap bitmap = null;
			InputStream is = null;
			
			try{
				is = getInputStreamForAssetPath(context,path);
				bitmap = BitmapFactory.decodeStream(is,null,options);				
				
			}catch(IOException ioe){
				L.e(LOG_TAG, "unable to read asset: "+path, ioe);					
				
			}finally{
				IOUtils.closeQuietly(is);
			}
			return(bitmap);
		}

		
		/**
		 * Returns 1 when the image fits within both dimensions. Otherwise it returns the smaller
		 * of the rounded height and width ratios.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if( height > reqHeight || width > reqWidth ){

				// For example, a 1200x900 image with a 300x300 target gives heightRatio 3 and
				// widthRatio 4, so the sample size is 3.
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				
				//use smaller ratio so view always gets the complete image				
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			return inSampleSize;			
		}		
	}	
	
	//CHECKSTYLE:OFF
	private final class NullImageLoadingListener implements ImageLoadingListener {
		/**
		 * Both callbacks are empty, so requests made without a listener run unchanged.
		 */
		@Override public void onLoadingStarted(String path, ImageView view) { }
		@Override public void onLoadingComplete(String path, ImageView view, Bitmap bitmap) { }
	}	
	//CHECKSTYLE:ON

}
