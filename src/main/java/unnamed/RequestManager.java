/*
 * Hands out Glide request builders bound to one lifecycle object, one request tracker and the
 * application context. The constructor passes a connectivity monitor and this manager to
 * lifecycle.a. The overridden d and e call resumeRequests and pauseRequests, and f calls
 * requestTracker.c. Every builder goes through RequestRecorder, which reports it to an optional
 * RequestCreationListener before returning it. ModelRequestBuilder and its TypedModelRequest chain
 * a DataLoader, a model and a transcode class into a TranscodeRequestBuilder.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A class for managing and starting requests for Glide. Uses lifecycle and connectivity events
 * to stop, start, and restart requests.
 */
public class RequestManager implements com.bumptech.glide.manager.h {
    private final com.bumptech.glide.manager.g lifecycle;
    private final com.bumptech.glide.manager.k treeNode;
    private final com.bumptech.glide.manager.l requestTracker;
    private final Context context;
    private final ImageLoader2 glide;
    private final RequestRecorder requestRecorder;
    private RequestCreationListener requestListener;

    /**
     * Holds only the tracker, not the manager; on true it calls requestTracker.d(), and on false
     * it does nothing.
     */
    private static class ConnectivityListener implements com.bumptech.glide.manager.c.a {
        private final com.bumptech.glide.manager.l requestTracker;

        public ConnectivityListener(com.bumptech.glide.manager.l requestTracker) {
            this.requestTracker = requestTracker;
        }

        @Override
        public void a(boolean isConnected) {
            // Restart requests once connectivity is back.
            if (isConnected) {
                requestTracker.d();
            }
        }
    }

    public RequestManager(Context context, com.bumptech.glide.manager.g lifecycle, com.bumptech.glide.manager.k treeNode) {
        // The public constructor supplies a new tracker and a new factory, which builds the
        // connectivity monitor below.
        this(context, lifecycle, treeNode, new com.bumptech.glide.manager.l(), new com.bumptech.glide.manager.d());
    }

    RequestManager(Context context, final com.bumptech.glide.manager.g lifecycle, com.bumptech.glide.manager.k treeNode,
                   com.bumptech.glide.manager.l requestTracker, com.bumptech.glide.manager.d factory) {
        // Keeps the application context, so builders made later do not hold the context passed in;
        // glide is looked up with the original context.
        this.context = context.getApplicationContext();
        this.lifecycle = lifecycle;
        this.treeNode = treeNode;
        this.requestTracker = requestTracker;
        this.glide = ImageLoader2.getInstance(context);
        this.requestRecorder = new RequestRecorder();

        // The listener gets the same tracker this manager uses, so connectivity callbacks act on
        // the same set of requests.
        com.bumptech.glide.manager.c connectivityMonitor = factory.a(context, new ConnectivityListener(requestTracker));

        // Register on the main thread when created from a background thread.
        if (ThreadUtils.isOnBackgroundThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    lifecycle.a(RequestManager.this);
                }
            });
        } else {
            lifecycle.a(this);
        }
        lifecycle.a(connectivityMonitor);
    }

    public <A, T> ModelRequestBuilder<A, T> loadModel(DataLoader<A, T> modelLoader, Class<T> modelClass) {
        return new ModelRequestBuilder<>(modelLoader, modelClass);
    }

    /**
     * Returns a request builder to load the given string model.
     */
    public TypedRequestBuilder<String> load(String string) {
        // Same as calling asString() and then load on the builder it returns.
        return (TypedRequestBuilder<String>) asString().load(string);
    }

    /**
     * Returns a request builder for String models.
     */
    public TypedRequestBuilder<String> asString() {
        return buildRequest(String.class);
    }

    /**
     * Lifecycle start: resumes requests.
     */
    @Override
    public void d() {
        resumeRequests();
    }

    /**
     * Lifecycle stop: pauses requests.
     */
    @Override
    public void e() {
        pauseRequests();
    }

    /**
     * Must be called on the main thread, which is checked through ThreadUtils.assertMainThread; f
     * below has no such check.
     */
    public void pauseRequests() {
        ThreadUtils.assertMainThread();
        this.requestTracker.a();
    }

    public void resumeRequests() {
        ThreadUtils.assertMainThread();
        this.requestTracker.b();
    }

    /**
     * Lifecycle destroy: clears requests.
     */
    @Override
    public void f() {
        this.requestTracker.c();
    }

    public void onLowMemory() {
        this.glide.clearMemory();
    }

    public void onTrimMemory(int level) {
        this.glide.trimMemory(level);
    }

    private <T> TypedRequestBuilder<T> buildRequest(Class<T> resourceClass) {
        DataLoader streamModelLoader = ImageLoader2.buildStreamLoadProvider(resourceClass, this.context);
        DataLoader fileDescriptorModelLoader = ImageLoader2.buildFileLoadProvider(resourceClass, this.context);

        // Fails only when neither a stream loader nor a file loader can be built for the type; a
        // null class skips this check and is passed on to the builder.
        if ((resourceClass != null) && (streamModelLoader == null) && (fileDescriptorModelLoader == null)) {
            throw new IllegalArgumentException("Unknown type " + resourceClass + ". You must provide a Model of a type for which there is a registered ModelLoader, if you are using a custom model, you must first call Glide#register with a ModelLoaderFactory for your custom model class");
        }

        // Each builder shares this manager's tracker, lifecycle and recorder, and is reported to
        // requestListener through track.
        return this.requestRecorder.track(new TypedRequestBuilder<T>(resourceClass, streamModelLoader, fileDescriptorModelLoader, this.context, this.glide, this.requestTracker, this.lifecycle, this.requestRecorder));
    }

    private static <T> Class<T> getClassOf(T model) {
        // A null model yields a null class rather than throwing.
        return model != null ? (Class<T>) model.getClass() : null;
    }

    public interface RequestCreationListener {
        public <T> void onTargetCreated(BaseRequestBuilder<T, ?, ?, ?> target);
    }

    class RequestRecorder {
        /**
         * Returns the same target it was given, so construction can be wrapped in track without
         * changing the type; the listener is read from the enclosing manager at each call.
         */
        public <A, X extends BaseRequestBuilder<A, ?, ?, ?>> X track(X target) {
            if (requestListener != null) {
                requestListener.onTargetCreated(target);
            }
            return target;
        }
    }

    public final class ModelRequestBuilder<A, T> {
        private final DataLoader<A, T> modelLoader;
        private final Class<T> modelClass;

        ModelRequestBuilder(DataLoader<A, T> loader, Class<T> modelClass) {
            this.modelLoader = loader;
            this.modelClass = modelClass;
        }

        public TypedModelRequest withModel(A model) {
            return new TypedModelRequest(model);
        }

        public final class TypedModelRequest {
            private final Class<A> transcodedModelClass;
            private final A model;
            private final boolean hasModel;

            /**
             * This only constructor sets hasModel to true, so as() always calls setModel, even for
             * a null model.
             */
            TypedModelRequest(A model) {
                this.hasModel = true;
                this.model = model;
                // The model's runtime class becomes the builder's model class; a null model gives
                // null.
                this.transcodedModelClass = RequestManager.getClassOf(model);
            }


            public <Z> TranscodeRequestBuilder<A, T, Z> as(Class<Z> transcodeClass) {
                TranscodeRequestBuilder result = RequestManager.this.requestRecorder.track(new TranscodeRequestBuilder<>(context,
                        glide, this.transcodedModelClass, ModelRequestBuilder.this
                        .modelLoader, ModelRequestBuilder.this.modelClass, transcodeClass, requestTracker, lifecycle,
                        requestRecorder));
                if (this.hasModel) {
                    result.setModel(this.model);
                }
                return result;
            }
        }
    }
}
