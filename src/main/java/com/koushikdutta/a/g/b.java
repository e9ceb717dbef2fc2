// Stand-in for the obfuscated type com.koushikdutta.a.g.b that a.java extends; nothing calls into it.
package com.koushikdutta.a.g;

public interface b {
}
