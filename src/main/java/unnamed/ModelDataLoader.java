/*
 * A request builder whose resource type is also its final transcoded type. The constructor builds
 * a load provider from the model source, the loader's decoder provider for the data and resource
 * classes, and an identity converter. It passes that provider to the base builder together with
 * the request tracker and lifecycle, and keeps the source, classes and options handler in fields.
 */
package unnamed;

import android.content.Context;

public class ModelDataLoader<ModelType, DataType, ResourceType> extends BaseRequestBuilder<ModelType, DataType, ResourceType, ResourceType> {
    private final ModelDataSource<ModelType, DataType> modelLoader;

    /**
     * Static because it runs inside the super call, before any instance field exists. It asks
     * glide for the decoder provider that matches dataClass and resourceClass, then wraps it with
     * the data loader and converter in a FixedResourceLoadProvider.
     */
    private static <A, T, Z, R> ResourceLoadProvider<A, T, Z, R> buildProvider(ImageLoader glide, ModelDataSource<A, T> dataLoader,
                                                               Class<T> dataClass, Class<Z> resourceClass,
                                                               ResourceConverter<Z, R> transcoder) {
        DataDecoderProvider modelDataLoadProvider = glide.getDataProvider(dataClass, resourceClass);
        return new FixedResourceLoadProvider(dataLoader, transcoder, modelDataLoadProvider);
    }

    private final Class<DataType> dataClass;
    private final Class<ResourceType> resourceClass;
    private final ImageRequestManager.OptionsHandler requestCallback;

    ModelDataLoader(Context context, ImageLoader glide, Class<ModelType> modelClass,
                      ModelDataSource<ModelType, DataType> modelLoaderWrapped, Class<DataType> dataClass,
                      Class<ResourceType> resourceClass, com.bumptech.glide.manager.RequestTracker requestTracker, com.bumptech.glide.manager.Lifecycle lifecycle,
                      ImageRequestManager.OptionsHandler requestCallback) {
        // IdentityConverter hands the decoded resource through unchanged, which is why
        // ResourceType fills both of the last two type slots of the base class.
        super(context, modelClass, buildProvider(glide, modelLoaderWrapped, dataClass,
                resourceClass, IdentityConverter.get()), resourceClass, glide, requestTracker, lifecycle);
        this.modelLoader = modelLoaderWrapped;
        this.dataClass = dataClass;
        this.resourceClass = resourceClass;
        this.requestCallback = requestCallback;
    }
}
