/*
 * Holds one process-wide image loader, built on first use from the modules ManifestParser returns.
 * It keeps registries that map a model and data class pair to a loader factory, a data and
 * resource class pair to a decode provider, and a resource pair to a transcoder. The constructor
 * fills them with defaults, and modules can then add or replace entries through register. Static
 * helpers resolve loaders through the shared instance, while cache clearing and trimming and
 * clearing a target must run on the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

@SuppressWarnings("ALL")
public class ImageLoader2 {
    private final LoaderFactoryRegistry modelLoaderRegistry;
    private final DataLoadProviderRegistry dataLoaderRegistry;
    private final TranscoderRegistry transcoderRegistry = new TranscoderRegistry();
    private final ImageViewTargetFactory imageViewTargetFactory = new ImageViewTargetFactory();
    private final Handler mainHandler;
    private final BitmapPreFiller bitmapPreFiller;
    private final LoadEngine bitmapPool;
    private final BitmapPool memoryCache;
    private final MemoryCache diskCache;
    private final FitCenterTransformation bitmapEncoder;
    private final CenterCropTransformation fileDescriptorEncoder;
    private final DecodeFormat loadPolicy;
    private final GifBitmapWrapperTransformation streamBitmapLoader;
    private final GifBitmapWrapperTransformation fileDescriptorBitmapLoader;

    /**
     * Double-checked locking: the first caller builds the instance under the class lock, and later
     * callers return it without locking. Modules first set builder options, then register
     * components on the built instance, so their registrations replace the constructor's defaults.
     * Only the application context is used, so a passed Activity is not kept.
     */
    public static ImageLoader2 getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader2.class) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext();
                    List<ImageModule> modules = new ManifestParser(appContext).parse();

                    ImageLoaderBuilder builder = new ImageLoaderBuilder(appContext);
                    for (ImageModule module : modules)
                        module.applyOptions(appContext, builder);

                    instance = builder.build();
                    for (ImageModule module : modules)
                        module.registerComponents(appContext, instance);
                }
            }
        }
        return instance;
    }

    public BitmapPool getMemoryCache() {
        return memoryCache;
    }

    <Z, R> ResourceTranscoder<Z, R> getTranscoder(Class<Z> decodedClass, Class<R> transcodedClass) {
        return transcoderRegistry.get(decodedClass, transcodedClass);
    }

    <T, Z> DataLoadProvider<T, Z> getModelLoader(Class<T> modelClass, Class<Z> dataClass) {
        return dataLoaderRegistry.get(modelClass, dataClass);
    }

    <R> ImageTarget<R> buildTarget(ImageView view, Class<R> transcodeClass) {
        return imageViewTargetFactory.buildTarget(view, transcodeClass);
    }

    LoadEngine getBitmapPool() {
        return bitmapPool;
    }

    GifBitmapWrapperTransformation getStreamBitmapLoader() {
        return streamBitmapLoader;
    }

    GifBitmapWrapperTransformation getFileDescriptorBitmapLoader() {
        return fileDescriptorBitmapLoader;
    }


    private LoaderFactoryRegistry getModelLoaderRegistry() {
        return modelLoaderRegistry;
    }

    /**
     * Fills the registries with defaults: decode providers for streams, file descriptors, their
     * combined wrapper and gif data, and model loaders for files, resource ids, strings, Uris,
     * URLs, ImageUrl and byte arrays. It also adds transcoders to drawables. The combined
     * providers reuse streamFactory and fileDescriptorFactory instead of making new ones.
     */
    ImageLoader2(LoadEngine bitmapPool, MemoryCache diskCache, BitmapPool memoryCache, Context context, DecodeFormat loadPolicy) {
        this.bitmapPool = bitmapPool;
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.loadPolicy = loadPolicy;
        this.modelLoaderRegistry = new LoaderFactoryRegistry(context);
        mainHandler = new Handler(Looper.getMainLooper());
        bitmapPreFiller = new BitmapPreFiller(diskCache, memoryCache, loadPolicy);
        dataLoaderRegistry = new DataLoadProviderRegistry();
        final StreamBitmapDataLoadProvider streamFactory = new StreamBitmapDataLoadProvider(memoryCache, loadPolicy);
        dataLoaderRegistry.register(InputStream.class, Bitmap.class, streamFactory);
        final FileDescriptorBitmapDataLoadProvider fileDescriptorFactory = new FileDescriptorBitmapDataLoadProvider(memoryCache, loadPolicy);
        dataLoaderRegistry.register(ParcelFileDescriptor.class, Bitmap.class, fileDescriptorFactory);
        ImageVideoDataLoadProvider imageViewFactory = new ImageVideoDataLoadProvider(streamFactory, fileDescriptorFactory);
        dataLoaderRegistry.register(ImageVideoWrapper.class, Bitmap.class, imageViewFactory);
        GifDataLoadProvider gifFactory = new GifDataLoadProvider(context, memoryCache);
        dataLoaderRegistry.register(InputStream.class, GifDrawable.class, gifFactory);
        dataLoaderRegistry.register(ImageVideoWrapper.class, GifBitmapWrapper.class, new GifBitmapWrapperDataLoadProvider(imageViewFactory, gifFactory, memoryCache));
        dataLoaderRegistry.register(InputStream.class, File.class, new StreamFileDataLoadProvider());
        register(File.class, ParcelFileDescriptor.class, new FileDescriptorFileLoader.Factory());
        register(File.class, InputStream.class, new StreamFileLoader.Factory());
        // int and Integer are separate class keys, so the resource-id loaders are registered for
        // both.
        register(int.class, ParcelFileDescriptor.class, new FileDescriptorResourceLoader.Factory());
        register(int.class, InputStream.class, new StreamResourceLoader.Factory());
        register(Integer.class, ParcelFileDescriptor.class, new FileDescriptorResourceLoader.Factory());
        register(Integer.class, InputStream.class, new StreamResourceLoader.Factory());
        register(String.class, ParcelFileDescriptor.class, new FileDescriptorStringLoader.Factory());
        register(String.class, InputStream.class, new StreamStringLoader.Factory());
        register(Uri.class, ParcelFileDescriptor.class, new FileDescriptorUriLoader.Factory());
        register(Uri.class, InputStream.class, new StreamUriLoader.Factory());
        register(URL.class, InputStream.class, new StreamUrlLoader.Factory());
        register(ImageUrl.class, InputStream.class, new ImageUrlLoader.Factory());
        register(byte[].class, InputStream.class, new StreamByteArrayLoader.Factory());
        transcoderRegistry.register(Bitmap.class, BitmapResourceDrawable.class, new BitmapDrawableTranscoder(context.getResources(), memoryCache));
        transcoderRegistry.register(GifBitmapWrapper.class, ImageDrawable.class, new GifBitmapWrapperDrawableTranscoder(new BitmapDrawableTranscoder(context.getResources(), memoryCache)));
        // streamBitmapLoader wraps the center-crop transformation and fileDescriptorBitmapLoader
        // the fit-center one; all share memoryCache.
        fileDescriptorEncoder = new CenterCropTransformation(memoryCache);
        streamBitmapLoader = new GifBitmapWrapperTransformation(memoryCache, fileDescriptorEncoder);
        bitmapEncoder = new FitCenterTransformation(memoryCache);
        fileDescriptorBitmapLoader = new GifBitmapWrapperTransformation(memoryCache, bitmapEncoder);
    }

    /**
     * Clears diskCache first, then memoryCache.
     */
    public void clearMemory() {
        ThreadUtil.assertMainThread();
        diskCache.clearMemory();
        memoryCache.clearMemory();
    }

    /**
     * level is passed unchanged to both, in the same order as clearMemory.
     */
    public void trimMemory(int level) {
        ThreadUtil.assertMainThread();
        diskCache.trimMemory(level);
        memoryCache.trimMemory(level);
    }

    /**
     * Clears and detaches the target's current request; a target with no request is left
     * unchanged.
     */
    public static void clear(ImageTarget<?> target) {
        ThreadUtil.assertMainThread();
        ImageRequest request = target.getRequest();
        if (request != null) {
            request.clear();
            target.setRequest((ImageRequest) null);
        }
    }

    /**
     * Adds or replaces the factory for a model and data pair, and calls teardown on a factory that
     * was replaced.
     */
    public <T, Y> void register(Class<T> modelClass, Class<Y> dataClass, ModelLoaderFactory<T, Y> factory) {
        ModelLoaderFactory<T, Y> removed = modelLoaderRegistry.register(modelClass, dataClass, factory);

        if (removed != null)
            removed.teardown();
    }

    /**
     * A null modelClass returns null without building the instance, logging at debug level when
     * that tag is enabled. Otherwise the shared instance builds the loader from its registry.
     */
    public static <T, Y> ModelLoader<T, Y> buildLoadProvider(Class<T> modelClass, Class<Y> dataClass, Context context) {
        if (modelClass == null) {
            if (Log.isLoggable("Glide", Log.DEBUG))
                Log.d("Glide", "Unable to load null model, setting placeholder only");
            return null;
        }
        return getInstance(context).getModelLoaderRegistry().buildModelLoader(modelClass, dataClass);
    }

    public static <T> ModelLoader<T, InputStream> buildStreamLoadProvider(Class<T> modelClass, Context context) {
        return buildLoadProvider(modelClass, InputStream.class, context);
    }

    public static <T> ModelLoader<T, ParcelFileDescriptor> buildFileLoadProvider(Class<T> modelClass, Context context) {
        return buildLoadProvider(modelClass, ParcelFileDescriptor.class, context);
    }

    public static ImageRequestManager getRequestManagerRetriever(Context context) {
        return com.bumptech.glide.manager.j.a().a(context);
    }

    /**
     * volatile so the unlocked read in getInstance sees a fully constructed object.
     */
    private static volatile ImageLoader2 instance;
}
