/*
 * Keeps a private copy of a chosen wallpaper image in the app's internal files and reads it back,
 * falling back to the system wallpaper. setAsync decodes the image behind a content Uri on an
 * AsyncTask worker thread and re-encodes it as PNG into the private file. It reports start and
 * success to a WallpaperListener on the UI thread. One lazily made instance is held statically
 * with the application context.
 */
package org.fendetra.bookmarkhome;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Custom WallpaperManager.
 * 
 * This Manager place image file in the Context#Files.
 * When get and set wallpaper, other app can not use the image file.
 *
 */
public class WallpaperManager {
	
	private static final String TAG = "WallpaperManager";
	
	private static final String WALLPAPER_NAME = "wallpaper.png";
	
	private static WallpaperManager sInstance;
	
	private Context mContext;
	
	private WallpaperManager(Context context) {
		mContext = context;
	}
	
	public static WallpaperManager from(Context context) {
		if (sInstance == null) {
			// The application context is stored, so the static instance does not keep an Activity
			// alive.
			sInstance = new WallpaperManager(context.getApplicationContext());
		}
		return sInstance;
	}
	
	public Drawable get() {
		Drawable wallpaper = null;
		InputStream in = null;
		
		// A missing private file is swallowed as FileNotFoundException, leaving wallpaper null so
		// the system wallpaper is used.
		if (!AppSettings.getUseSharedWallpaper(mContext)) {
			try {
				in = mContext.openFileInput(WALLPAPER_NAME);
				wallpaper = Drawable.createFromStream(in, null);
			} catch (FileNotFoundException e) {
				
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						
					}
				}
			}
		}
		
		if (wallpaper == null) {
			wallpaper = android.app.WallpaperManager.getInstance(mContext).getDrawable();
		}
		
		return wallpaper;
	}
	
	/**
	 * Returns whether the Uri's stream decoded to a bitmap. Only then is the private file
	 * overwritten, in MODE_PRIVATE. A missing source gives false.
	 */
	private boolean set(Uri uri) {
		ContentResolver cr = mContext.getContentResolver();
		InputStream in = null;
		FileOutputStream out = null;
		Bitmap wallpaper = null;
		try {
			in = cr.openInputStream(uri);
			wallpaper = BitmapFactory.decodeStream(in);
			if (wallpaper != null) {
				out = mContext.openFileOutput(WALLPAPER_NAME, Context.MODE_PRIVATE);
				// PNG is lossless, so the quality argument of 100 has no effect.
				wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (FileNotFoundException e) {
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		return wallpaper != null;
	}
	
	public void setAsync(Uri uri, WallpaperListener listener) {
		// AsyncTask.execute must be called on the UI thread, and listener must not be null, since
		// onPreExecute and onPostExecute call it unconditionally.
		new SetTask(uri, listener).execute();
	}
	
	private class SetTask extends AsyncTask<Void, Void, Boolean> {
		
		Uri mUri;
		WallpaperListener mListener;
		
		public SetTask(Uri uri, WallpaperListener listener) {
			mUri = uri;
			mListener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the calling thread before the background decode starts.
			mListener.onStart(mUri);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return set(mUri);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mListener.onComplete(mUri, result);
		}
	}
	
	/**
	 * Abstract, with empty defaults, so callers override only the callbacks they need.
	 */
	public static abstract class WallpaperListener {
		public void onStart(Uri uri) { }
		public void onComplete(Uri uri, boolean result) { }
	}
}
