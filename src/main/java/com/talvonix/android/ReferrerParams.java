/*
 * Parses an install referrer query string into attribution and deep-link fields, and serializes
 * the attribution part to JSON. The constructor copies each known key from the parsed map into its
 * field only when present, so absent keys keep the empty-string default. toJson adds open, click
 * and install-begin times read from Config.
 */
package com.talvonix.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerParams {

  private String logTag = ReferrerParams.class.getName();
  public String utmSource = "";
  public String utmMedium = "";
  public String utmTerm = "";
  public String utmContent = "";
  public String utmCampaign = "";
  public String anid = "";
  public String pkgName = "";
  public String className = "";
  public String dataUrl = "";
  public String dlp = "";
  public String partnerId = "";
  public String openId = "";
  /**
   * Stays -1 here; neither the constructor nor toJson touches it.
   */
  public long clickTime = -1L;

  public ReferrerParams(String referrer) {
    // A null referrer leaves every field at its default.
    if (referrer == null) {
      return;
    }

    try {
      // If parsing throws, every field stays at its default.
      Map<String, String> params = ApiClient.parseQuery(referrer);
      Logger.logInfo(logTag, "Referrer params =" + params );

      if (params.get("utm_source") != null) {
        utmSource = params.get("utm_source");
      }

      if (params.get("utm_medium") != null) {
        utmMedium = params.get("utm_medium");
      }

      if (params.get("utm_term") != null) {
        utmTerm = params.get("utm_term");
      }

      if (params.get("utm_content") != null) {
        utmContent = params.get("utm_content");
      }

      if (params.get("utm_campaign") != null) {
        utmCampaign = params.get("utm_campaign");
      }

      if (params.get("anid") != null) {
        anid = params.get("anid");
      }

      if (params.get("pkgName") != null) {
        pkgName = params.get("pkgName");
      }

      if (params.get("className") != null) {
        className = params.get("className");
      }

      if (params.get("dataUrl") != null) {
        dataUrl = params.get("dataUrl");
      }

      // A map with utm_source→ads and c→42 yields utmSource ads and openId 42, with partnerId and
      // the rest left empty.
      if (params.get("c") != null) {
        openId = params.get("c");
      }

      if (params.get("p") != null) {
        partnerId = params.get("p");
      }

      if (params.get("dlp") != null) {
        dlp = params.get("dlp");
      }

    } catch (Exception e) {
      Logger.logInfo(logTag, "Failed to parse referrer", e);
    }
  }

  /**
   * Only the utm values and anid are written from this object; pkgName, className, dataUrl, dlp,
   * partnerId and openId are not included.
   */
  JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("utm_source", utmSource);
      json.put("utm_medium", utmMedium);
      json.put("utm_term", utmTerm);
      json.put("utm_content", utmContent);
      json.put("utm_campaign", utmCampaign);
      json.put("anid", anid);
      json.put("opentime", Config.getInstance().openTime);
      json.put("g_clicktime", Config.getInstance().referrerClickTime);
      json.put("g_installstart", Config.getInstance().installBeginTime);
    } catch (JSONException e) {
      Logger.logInfo(logTag, "Failed to create json", e);
    }
    return json;
  }
}
