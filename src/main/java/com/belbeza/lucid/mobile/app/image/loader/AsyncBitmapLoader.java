/*
 * Loads bitmaps from the APK assets into ImageViews on an AsyncTask, downscaled to a target size
 * and not cached. An AsyncDrawable placed on the view holds a weak link to its task. This lets the
 * task check, when it finishes, that the view still belongs to it. Helpers find a view's pending
 * task, cancel it when a different path is requested, and derive a target size from the view's
 * layout.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AsyncBitmapLoader {


	
	private static final String LOG_TAG = AsyncBitmapLoader.class.getSimpleName();



	private static BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}

		return null;
	}

	/**
	 * Returns true when a new load should start. A pending task for another path is cancelled; a
	 * pending task for the same path is kept. The task's path is set only once doInBackground
	 * runs, so a task that has not started reports null and is cancelled. The path argument must
	 * not be null.
	 */
	private static boolean cancelPendingWork(String path, ImageView imageView) {
		boolean shouldLoad = true;
		final BitmapLoaderTask task = getBitmapLoaderTask(imageView);
		if (task != null) {
			final String bitmapPath = task.getPath();
			if (!path.equals(bitmapPath)) {
				//cancel previous task
				task.cancel(true);
			} else {
				//same work already in progress, don't start a new task
				shouldLoad = false;
			}
		}
		return shouldLoad;
	}

	/**
	 * Falls back step by step: measured size, then the layout size, then the screen size. For
	 * example, a MATCH_PARENT view not yet laid out gives a width of 0, then -1, and ends with
	 * metrics.widthPixels.
	 */
	private static ImageSize getImageSizeForView(ImageView view) {
		
		int width = 0;
		int height = 0;
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = view.getLayoutParams();		
		
		// For WRAP_CONTENT the measured width is ignored, and lp.width (-2) is also at most 0, so
		// the screen width is used.
		if( lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ){
			width = 0;
		}else{
			width = view.getWidth();
		}
		
		if( width <= 0 ) width = lp.width;
		if( width <= 0 ) width = metrics.widthPixels;

		
		if( lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ){
			height = 0;
		}else{
			height = view.getHeight();
		}
		
		if (height <= 0) height = lp.height;
		if (height <= 0) height = metrics.heightPixels;
		
		
		return( new ImageSize(width,height) );
	}	
	
	
	/**
	 * Inner (non-static) class, so creating one needs an AsyncBitmapLoader instance.
	 */
	public class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap> {

		private String path;
		private ImageLoaderParams loaderParams;

		public BitmapLoaderTask(ImageLoaderParams params) {
			loaderParams = params;
		}

		public String getPath() {
			return path;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			// Runs on the background thread and records the path that getPath and
			// cancelPendingWork compare against.
			path = params[0];
			Bitmap bitmap = null;

			if (loaderParams != null) {
				ImageView imageView = loaderParams.imageView;
				ImageSize imageSize = loaderParams.imageSize;
				L.d(LOG_TAG,"doInBackground, size: "+imageSize.getWidth()+"x"+imageSize.getHeight() );

				Context context = imageView.getContext();

				bitmap = decodeSampledBitmapFromAssets(context, path, imageSize.getWidth(), imageSize.getHeight());

			}
			
			return (bitmap);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			// A cancelled task drops its result, so neither the view nor the listener is touched.
			if (isCancelled()) {
				bitmap = null;
			}

			if (loaderParams != null && bitmap != null) {
				ImageView imageView = loaderParams.imageView;
				final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
				// The bitmap is shown only if the view's current AsyncDrawable still points to
				// this task. A reused view that has since started another load keeps that newer
				// load. The listener is still notified either way.
				if (this == bitmapLoaderTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
				if( loaderParams.listener != null ){
					loaderParams.listener.onLoadingComplete(path, imageView, bitmap);
				}
			}
		}

		/**
		 * Decodes in two passes, each opening the asset anew. The first pass, with
		 * inJustDecodeBounds, only fills outWidth and outHeight. The second pass decodes pixels at
		 * the computed sample size.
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
		 * An IOException is logged and yields null. The stream is closed in finally after either
		 * pass.
		 */
		private Bitmap decodeBitmapFromAssets(Context context, String path, BitmapFactory.Options options){
			
			Bitmap bitmap = null;
			InputStream is = null;
			
			try{
				is = context.getAssets().open(path);
				bitmap = BitmapFactory.decodeStream(is,null,options);				
				
			}catch(IOException ioe){
				L.e("BitmapWorkerTask", "unable to read asset: "+path, ioe);					
				
			}finally{
				IOUtils.closeQuietly(is);
			}
			return(bitmap);
		}
		
		/**
		 * Returns 1 when the image already fits both dimensions. Otherwise it returns the smaller
		 * of the two rounded ratios, so the decoded image stays at least about as large as
		 * requested in one dimension.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if( height > reqHeight || width > reqWidth ){

				// For example, a 2000x1000 image with a 500x400 target gives heightRatio
				// round(2.5)=3 and widthRatio 4, so the sample size is 3.
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				
				//use smaller ratio so view always gets the complete image				
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			return inSampleSize;			
		}		
	}

	public static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the drawable does not keep the task reachable, and getTask returns null once
		 * the task has been collected.
		 */
		private final WeakReference<BitmapLoaderTask> taskReference;

		public AsyncDrawable(Resources res, BitmapLoaderTask task) {
			super(res);
			taskReference = new WeakReference<BitmapLoaderTask>(task);
		}

		public BitmapLoaderTask getTask() {
			return taskReference.get();
		}
	}	
	
	private static class ImageLoaderParams {
		
		final ImageView imageView;
		final ImageSize imageSize;	
		final ImageLoadingListener listener;

		public ImageLoaderParams(ImageView imageView, ImageSize imageSize, ImageLoadingListener listener) {
			this.imageView = imageView;
			this.imageSize = imageSize;
			this.listener = listener;
		}
	}	
	

}
