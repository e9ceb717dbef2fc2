package com.koushikdutta.a.g;

import com.koushikdutta.a.h;

/**
 * Joins the b and h contracts; implementers also supply k.
 */
public interface a extends b, h {
    h k();
}
