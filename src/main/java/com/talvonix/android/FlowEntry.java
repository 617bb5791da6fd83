/*
 * Holds one navigation path, screen names joined by "$" in SessionTracker.flushFlow, with its
 * capture time in milliseconds; toJson emits only flow and time.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class FlowEntry {
   private String tag = FlowEntry.class.getName();
   int count = 0;
   String flowPath = "";
   long timestamp = 0L;

   JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
         json.put("flow", flowPath);
         json.put("time", timestamp);
      } catch (JSONException e) {
         // On a put failure, the partly filled object is still returned.
         Logger.error(tag, "Fail to create json", e);
      }
      return json;
   }
}
