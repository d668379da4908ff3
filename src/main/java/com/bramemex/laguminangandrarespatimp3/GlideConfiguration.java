package com.bramemex.laguminangandrarespatimp3;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    public GlideConfiguration() {

    }

    @Override
    public final void a(final GlideBuilder builder) {

        // Prefers full-quality ARGB_8888 decoding, trading memory for colour fidelity.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
