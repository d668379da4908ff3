/*
 * Glide module that makes Glide prefer ARGB_8888 when decoding bitmaps and registers no extra
 * components.
 */
package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    public GlideConfiguration() {

    }

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {

        // Prefers full 32-bit colour at four bytes per pixel over smaller formats.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {

    }

}
