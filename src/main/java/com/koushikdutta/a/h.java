// Stand-in for the obfuscated type com.koushikdutta.a.h that a.java extends and returns; nothing calls into it.
package com.koushikdutta.a;

public interface h {
}
