/*
 * Abstract unit of work: subclasses get a Context and implement execute; onStart and onStop
 * default to no-ops.
 */
package com.talvonix.android;

import android.content.Context;

abstract class BaseTask {
  protected Context context;

  public BaseTask(Context context) {
    this.context = context;
  }

  public void onStop(Context context, String reason) {

  }

  public void onStart(Context context, String reason) {

  }

  abstract void execute();
}
