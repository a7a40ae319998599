/*
 * A Glide module that asks for decoded images as 32-bit ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.mivorio.dev842139.app976894;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
