package com.selranor.carnetveto;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Avatars are keyed by file name (the animal name). They are kept in a memory LRU cache and as PNG
 * files in the app files directory.
 */
public class CacheAvatar {
	private static final boolean DISK_CACHE_ENABLED = true;
	private static LruCache<String, Bitmap> _mMemoryCache;

	private static LruCache<String, Bitmap> getMMemoryCache(final Context c) {
		if(_mMemoryCache == null) {
			// Get memory class of this device, exceeding this amount will throw an
			// OutOfMemory exception.
			final int memClass = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = 1024 * 1024 * memClass / 8;

			// The size is in bytes. For a memory class of 64, 1024 × 1024 × 64 / 8 = 8,388,608
			// bytes.
			_mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				@SuppressLint("NewApi")
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in bytes rather than number
					// of items.
					return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
							bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
		return _mMemoryCache;
	}

	/**
	 * Old memory and disk copies are erased before returning. The new bitmap is cached and written
	 * on a separate thread, so a read right after this call may not find it yet. Names resolving
	 * outside the files directory are ignored.
	 */
	public static void saveBitmap(final Context c, final String fileName, final Bitmap bitmap) {
		if(c == null || fileName == null || bitmap == null) {
			return;
		}
		if(!isInFilesDir(c, fileName)) {
			return;
		}
		eraseAvatar(c, fileName);
		
		new Thread() {
			public void run() {
				getMMemoryCache(c).put(fileName, bitmap);
				OutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(getPath(c, fileName)));
					// PNG is lossless, so the quality value 70 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				} catch (FileNotFoundException e) {
				} finally {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Caches only when the name is absent from memory. The disk write runs on the calling thread,
	 * here the worker task.
	 */
	private static void addBitmapToMemoryCache(final Context c, final String fileName, final Bitmap bitmap, final boolean hasToSaveToDisk) {
		if(c == null || fileName == null || bitmap == null) {
			return;
		}
		if (getBitmapFromMemCache(c, fileName) == null) {
			getMMemoryCache(c).put(fileName, bitmap);
			if(hasToSaveToDisk && isInFilesDir(c, fileName)) {
				OutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(getPath(c, fileName)));
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				} catch (FileNotFoundException e) {
				} finally {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private static Bitmap getBitmapFromMemCache(final Context c, final String fileName) {
		return getMMemoryCache(c).get(fileName);
	}

	/** Null when the avatar is neither in memory nor in its file. */
	private static Bitmap getBitmapFromMemCacheOrFile(final Context c, final String fileName) {
		final Bitmap bitmap = getBitmapFromMemCache(c, fileName);
		return bitmap != null || !isInFilesDir(c, fileName) ? bitmap : BitmapFactory.decodeFile(getPath(c, fileName));
	}
	
	private final static void log(String s) {
	}
	
	private static String getPath(Context context, final String fileName) {
		return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
	}
	
	/**
	 * Rejects names resolving outside the files directory, such as "../x", and the directory
	 * itself, e.g. an empty name. Canonical paths resolve ".." and links before the prefix test.
	 * The trailing separator stops a sibling such as "files2" from matching.
	 */
	private static boolean isInFilesDir(Context context, final String fileName) {
		try {
			String base = context.getFilesDir().getCanonicalPath() + File.separator;
			String target = new File(getPath(context, fileName)).getCanonicalPath();
			return target.startsWith(base) && target.length() > base.length();
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * A null or empty name shows the placeholder. A memory hit is shown at once; otherwise the
	 * file is decoded off the UI thread, and nothing is shown if it is missing.
	 */
	public static void loadBitmap(final Context c, final String fileName, final ImageView imageView) {
		if(c == null || imageView == null) {
			return;
		}
		if(fileName == null || fileName.isEmpty()) {
			imageView.setImageResource(R.drawable.ic_unknown);
			return;
		}
		
		final Bitmap bitmap = getBitmapFromMemCache(c, fileName);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapWorkerTask task = new BitmapWorkerTask(c, imageView);
		    task.execute(fileName);
		}
	}
	
	/**
	 * Reads the memory cache, then the file. Output is URL-safe Base64 of a PNG, matching the
	 * decode in Animals.importJson.
	 */
	public static String getBitmapInString(final Context c, final String fileName) {
		String result = null;
		if(c == null || fileName == null || fileName.isEmpty()) {
			return result;
		}
		
		final Bitmap bitmap = getBitmapFromMemCacheOrFile(c, fileName);
		if (bitmap != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		    byte[] byteArray = byteArrayOutputStream.toByteArray();
		    result = Base64.encodeToString(byteArray, Base64.URL_SAFE);
		} 
		
		return result;
	}
	
	/**
	 * Clears both copies. A name outside the files directory is removed from memory only.
	 */
	public static void eraseAvatar(final Context c, final String fileName) {
		log("erase avatar " + fileName);
		try {
			getMMemoryCache(c).remove(fileName);
			if(c != null && isInFilesDir(c, fileName)) {
				File cachedImage = new File(getPath(c, fileName));
				if (cachedImage.exists()) {
					cachedImage.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the avatar, taken from memory or else from its file, to the new name.
	 */
	public static void changeName(Context c, String oldName, String newName) {
		try {
			final Bitmap bmp = getBitmapFromMemCacheOrFile(c, oldName);
			if (bmp != null) {
				// ancienne photo effacée
				CacheAvatar.eraseAvatar(c, oldName);
				
				// nouvelle photo 
				CacheAvatar.saveBitmap(c, newName, bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used to asynchronously load an avatar, so that we don't block the UI
	 * thread
	 */
	protected static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String fileName;
		private Context context;

		public BitmapWorkerTask(Context c, ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			context = c;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			fileName = params[0];
			File cachedImage;

			// A file read from disk is not written back. A failed read also skips the write, and a
			// null bitmap is never cached.
			boolean hasToSaveToDisk = true;
			Bitmap bitmap = null;
			cachedImage = new File(getPath(context, fileName));
			
			// On vérifie si cette image n'existe pas déjà sur le disque
			if(DISK_CACHE_ENABLED && isInFilesDir(context, fileName) && cachedImage.exists()) {
				FileInputStream fin = null;
				try {
				    fin = new FileInputStream(cachedImage);
				    bitmap = BitmapFactory.decodeStream(fin);
				    // Ok cette image était déjà présente sur le disque, on n'a pas besoin de l'enregistrer à nouveau
				    hasToSaveToDisk = false;
				} catch(Exception e) {
					hasToSaveToDisk = false;
				} finally {
					try {
						fin.close();
					} catch (Exception e2) {
					}
				}
			}

			if (bitmap != null) {
				addBitmapToMemoryCache(context, fileName, bitmap, hasToSaveToDisk);
			}

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never touches the view.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
