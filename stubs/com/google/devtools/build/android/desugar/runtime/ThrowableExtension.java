/*
 * Stand-in for the desugaring runtime's ThrowableExtension, which no registry serves.
 * Only printStackTrace(Throwable), the member WebFragment calls: it prints the trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
