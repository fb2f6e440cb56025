package com.CalviTia.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.squareup.picasso.Cache;

import java.util.ArrayList;

/**
 * Picasso memory cache for the user pictures. Every screen and adapter builds its own Picasso, so
 * all instances share one LRU store (an eighth of the app's memory class, counted in bytes): a
 * picture loaded once is found by every list.
 */
public class CustomLruCache implements Cache {

	private static LruCache<String, Bitmap> store;

	public CustomLruCache(Context context) {
		synchronized (CustomLruCache.class) {
			if (store == null) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				int memoryClassMb = am != null ? am.getMemoryClass() : 16;
				store = new LruCache<String, Bitmap>(1024 * 1024 * memoryClassMb / 8) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						return value.getRowBytes() * value.getHeight();
					}
				};
			}
		}
	}

	@Override
	public Bitmap get(String key) {
		return store.get(key);
	}

	@Override
	public void set(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			store.put(key, bitmap);
		}
	}

	@Override
	public int size() {
		return store.size();
	}

	@Override
	public int maxSize() {
		return store.maxSize();
	}

	@Override
	public void clear() {
		store.evictAll();
	}

	/** Drops every entry whose key starts with the given uri (Picasso keys begin with it). */
	@Override
	public void clearKeyUri(String keyPrefix) {
		synchronized (store) {
			for (String key : new ArrayList<String>(store.snapshot().keySet())) {
				if (key.startsWith(keyPrefix)) {
					store.remove(key);
				}
			}
		}
	}
}
