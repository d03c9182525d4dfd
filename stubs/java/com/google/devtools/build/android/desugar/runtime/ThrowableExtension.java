// Stand-in for Bazel's desugar runtime, which no package registry serves: only the call that this
// project makes, printing a throwable's stack trace on standard error.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {}

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
