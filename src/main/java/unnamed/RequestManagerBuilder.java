/*
 * Assembles an ImageLoader2, filling in every component left null with a default: executors,
 * memory and disk caches, decoder factory, request dispatcher and load policy. Defaults are
 * created in dependency order, since the dispatcher needs the disk cache, decoder factory and both
 * executors.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.concurrent.ExecutorService;

import unnamed.ImageDecoder.DecoderFactory;

public class RequestManagerBuilder {
    private final Context appContext;

    private RequestDispatcher engine;
    private DiskCache diskCache;
    private MemoryCache2 memoryCache;
    private ExecutorService executor;
    private ExecutorService diskExecutor;
    private DecoderFactory decoderFactory;
    private LoadPolicy loadPolicy;

    public RequestManagerBuilder(Context context) {
        // Keeps the application context rather than the one passed in, since it is handed on to
        // the caches, decoder factory and loader.
        appContext = context.getApplicationContext();
    }

    ImageLoader2 build() {
        if (executor == null) {
            int coreNum = Runtime.getRuntime().availableProcessors();
            // One worker per available processor, at least one; disk work gets its own
            // single-thread executor so it runs one task at a time.
            int nThread = Math.max(1, coreNum);
            executor = new NamedThreadExecutor(nThread);
        }

        if (diskExecutor == null) {
            diskExecutor = new NamedThreadExecutor(1);
        }

        CacheConfig cacheConfig = new CacheConfig(appContext);

        if (memoryCache == null) {
            // Below SDK 11 a no-op cache is used, so nothing is held in memory; from 11 on, the
            // LRU size comes from CacheConfig.
            if (Build.VERSION.SDK_INT >= 11) {
                int memoryCacheSize = cacheConfig.getMemoryCacheSize();
                memoryCache = new LruMemoryCache(memoryCacheSize);
            } else {
                memoryCache = new NoOpMemoryCache();
            }
        }

        if (diskCache == null) {
            File cacheDir = cacheConfig.getDiskCacheDirectory();
            diskCache = new LruDiskCache(cacheDir);
        }

        if (decoderFactory == null) {
            decoderFactory = new DefaultDecoderFactory(appContext);
        }

        if (engine == null) {
            engine = new RequestDispatcher(diskCache, decoderFactory, diskExecutor, executor);
        }

        if (loadPolicy == null) {
            loadPolicy = LoadPolicy.DEFAULT;
        }

        return new ImageLoader2(engine, diskCache, memoryCache, appContext, loadPolicy);
    }
}
