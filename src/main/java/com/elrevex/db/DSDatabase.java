/*
 * Database subclass whose companion hands DSDatabaseFactory to SingletonHolder, which uses a
 * Context to get the instance.
 */
package com.elreVex.db;

import android.content.Context;


public abstract class DSDatabase extends BaseDatabase {

    public static final Companion companion = new Companion();

    public static final class Companion extends SingletonHolder<DSDatabase, Context> {
        private Companion() {
            super(DSDatabaseFactory.INSTANCE);
        }
    }
}
