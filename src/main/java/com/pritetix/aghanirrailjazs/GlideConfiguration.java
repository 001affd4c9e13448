package com.pritetix.aghanirrailjazs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration
        implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888, spending more memory for full colour.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
