package com.mivorio.dev442089.app499692;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoding with full 32-bit colour trades memory for image quality over smaller bitmap
        // formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
