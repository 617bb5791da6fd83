package com.talvonix.android;

/**
 * One navigation path record; flowPath holds screen names joined by "$".
 */
class FlowEntry {
   private String tag = FlowEntry.class.getName();
   int count = 0;
   String flowPath = "";
   long timestamp = 0L;
}
