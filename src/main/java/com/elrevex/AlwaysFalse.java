package com.elreVex;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Shared function that always answers false. Used as the fallback navigate-up listener.
 */
public final class AlwaysFalse extends Lambda<Boolean> implements Function0<Boolean> {
    public static final AlwaysFalse INSTANCE;

    static {
        INSTANCE = new AlwaysFalse();
    }

    public AlwaysFalse() {
        super(0);
    }

    public final boolean invokeBoolean() {
        return false;
    }

    @Override
    public Boolean invoke() {
        return invokeBoolean();
    }
}
