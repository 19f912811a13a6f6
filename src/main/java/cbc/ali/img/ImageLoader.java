package cbc.ali.img;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cbc.ali.util.PictureUtil;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Loads album pictures off the UI thread: a few worker threads take load tasks from a queue,
 * first in first out or last in first out (so the rows just scrolled to come first), decode a
 * sampled bitmap, keep it in a memory cache and set it if the view still shows that path.
 */
public class ImageLoader {
	public enum Type {
		FIFO, LIFO
	}

	/** Longest side of a decoded picture in pixels. */
	private static final int MAX_SIDE = 240;

	private static ImageLoader instance;

	private final LruCache<String, Bitmap> cache;
	private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<Runnable>();
	private final Thread[] workers;
	private final Type type;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		this.type = type;
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		workers = new Thread[Math.max(1, threadCount)];
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							Runnable task = ImageLoader.this.type == Type.LIFO ? tasks.takeLast() : tasks.takeFirst();
							task.run();
						}
					} catch (InterruptedException e) {
						// exit() stops the workers
					}
				}
			});
			workers[i].start();
		}
	}

	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	/**
	 * Shows the picture at path in the view. The view is tagged with the path, so a recycled row
	 * that was given another path meanwhile keeps its new picture.
	 */
	public void loadImage(int position, final String path, final ImageView imageView) {
		imageView.setTag(path);
		Bitmap cached = path == null ? null : cache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (path == null) {
			return;
		}
		tasks.add(new Runnable() {
			@Override
			public void run() {
				if (!path.equals(imageView.getTag())) {
					return;
				}
				final Bitmap bitmap = PictureUtil.decodeSampled(path, MAX_SIDE);
				if (bitmap == null) {
					return;
				}
				cache.put(path, bitmap);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Stops the workers and drops the queue and the cache; the next getInstance starts afresh.
	 */
	public void exit() {
		synchronized (ImageLoader.class) {
			if (instance == this) {
				instance = null;
			}
		}
		tasks.clear();
		for (Thread worker : workers) {
			worker.interrupt();
		}
		cache.evictAll();
	}
}
