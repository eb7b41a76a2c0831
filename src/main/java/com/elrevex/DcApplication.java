/*
 * Application subclass whose onCreate only calls the platform's onCreate.
 */
package com.elreVex;

import android.app.Application;

public final class DcApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
