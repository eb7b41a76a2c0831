/*
 * A stateless Kotlin zero-argument function whose boxed invoke and primitive invokeBoolean both
 * return false, shared through INSTANCE.
 */
package com.elreVex;

import kotlin.jvm.functions.Function0;

public final class AlwaysFalse implements Function0<Boolean> {
    public static final AlwaysFalse INSTANCE = new AlwaysFalse();

    public final boolean invokeBoolean() {
        return false;
    }

    @Override
    public Boolean invoke() {
        return invokeBoolean();
    }
}
