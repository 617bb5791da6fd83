/*
 * Single callback that receives a request's status code and its JSON reply body.
 */
package com.talvonix.android;

import org.json.JSONObject;

public interface ResponseCallback {
  public void onResponse(int status, JSONObject result);
}
