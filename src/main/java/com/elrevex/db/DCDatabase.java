package com.elreVex.db;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class DCDatabase extends BaseDatabase {

    public static final Companion companion = new Companion(null);

    /**
     * Pairs the shared holder with DCDatabaseFactory, which builds the database from a Context.
     */
    public static final class Companion extends SingletonHolder<DCDatabase, Context> {
        private Companion() {
            super(DCDatabaseFactory.INSTANCE);
        }

        /**
         * The marker is ignored; this constructor only lets the static field reach the private
         * one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
