package com.draratro.drbd.reader.pushservice;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Starts a coroutine from Java in the given scope, as Kotlin's launch does with its default
 * arguments: bit 0 of defaults leaves the context empty, bit 1 starts the coroutine at once.
 */
public final class CoroutineLauncher {

    private CoroutineLauncher() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int defaults) {
        // A null context or start counts as omitted too. For example, defaults 3 ignores both
        // arguments.
        if ((defaults & 1) != 0 || context == null) {
            context = EmptyCoroutineContext.INSTANCE;
        }
        if ((defaults & 2) != 0 || start == null) {
            start = CoroutineStart.DEFAULT;
        }
        // block must be a suspend lambda taking the scope. It is passed unchecked because of the
        // raw type.
        return BuildersKt.launch(scope, context, start, block);
    }
}
