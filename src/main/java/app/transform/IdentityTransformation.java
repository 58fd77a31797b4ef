package app.transform;

import android.content.Context;

import app.load.ResourceTransformation;

import java.security.MessageDigest;

import app.resource.Resource;

public final class IdentityTransformation<T> implements ResourceTransformation<T> {
    public static final ResourceTransformation<?> IDENTITY = new IdentityTransformation<>();

    @Override
    public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
