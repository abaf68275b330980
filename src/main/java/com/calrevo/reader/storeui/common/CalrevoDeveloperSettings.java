/*
 * Loads optional developer settings from a JSON file at the root of external storage, once, in the
 * constructor, and exposes them through getters. Each setting keeps its built-in default when
 * storage is not mounted, the file is absent or the key is missing. Read and parse failures are
 * logged at debug level rather than thrown. After such a failure, defaults remain for any value
 * not yet assigned when parsing stopped.
 */
package com.calrevo.reader.storeui.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalrevoDeveloperSettings
{
  /**
   * The values here hold when the file is absent or does not set the matching key.
   */
  private int mMemoryUsageLogInterval = 0;
  private String mAnalyticsUserGroup = "NORMAL";
  private String mAlternateContentRepositoryUrl = "";
  /**
   * Empty by default, so callers can read its length without a null check.
   */
  private ReaderStoreUiBackEndDataType.RDServerDetail[] mAdditionalReaderServerDetails = new ReaderStoreUiBackEndDataType.RDServerDetail[0];

  public CalrevoDeveloperSettings()
  {
    // First check to see if external storage is available to be read.
    String state = Environment.getExternalStorageState();

    Log.d("CalrevoDeveloperSettings", "Environment.getExternalStorageState: " + state);

    if (Environment.MEDIA_MOUNTED.equals(state) ||
      Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // The settings are read from a JSON file on external storage.
      File file = new File(Environment.getExternalStorageDirectory(), "CalrevoDeveloperSetting.json");

      if(file.exists()) {
        try {
          FileInputStream is = new FileInputStream(file);
          int size = is.available();
          byte[] buffer = new byte[size];
          is.read(buffer);
          is.close();
          String argJsonStr = new String(buffer);
          try {
            // The cast throws if the top-level JSON value is not an object. The catch below then
            // logs a format error and every default remains.
            JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
            // Fields are assigned one at a time, so values set before a later failure are kept.
            // The server list is stored only after every entry parses, so a bad entry leaves the
            // previous list in place.
            mMemoryUsageLogInterval = argJsonObj.optInt("MemoryUsageLogInterval", 0);

            mAnalyticsUserGroup = argJsonObj.optString("AnalyticsUserGroup", "NORMAL");

            mAlternateContentRepositoryUrl = argJsonObj.optString("AlternateContentRepositoryUrl", "");

            JSONArray additionalReaderServerDetails = argJsonObj.optJSONArray("AdditionalReaderServerDetails");
            if (additionalReaderServerDetails != null) {
              ReaderStoreUiBackEndDataType.RDServerDetail[] parsedServerDetails = new ReaderStoreUiBackEndDataType.RDServerDetail[additionalReaderServerDetails.length()];
              for (int i = 0; i < additionalReaderServerDetails.length(); i++) {
                JSONObject serverDetailsJSONObj = additionalReaderServerDetails.getJSONObject(i);
                ReaderStoreUiBackEndDataType.RDServerDetail serverDetails = new ReaderStoreUiBackEndDataType.RDServerDetail(serverDetailsJSONObj);
                parsedServerDetails[i] = serverDetails;
              }
              mAdditionalReaderServerDetails = parsedServerDetails;
            }

            // Move the named default server to the front of the list.
            String readerDefaultServer = argJsonObj.optString("DefaultReaderServer", null);
            // A null fallback marks the key as absent. With fewer than two servers there is
            // nothing to reorder, and this includes the case where the file gives no server list.
            if (readerDefaultServer != null && mAdditionalReaderServerDetails.length > 1) {
              // Index 0 is skipped because a match there is already in front. For servers [A, B,
              // C] with DefaultReaderServer C, positions 0 and 2 are swapped, giving [C, B, A].
              // With no matching name the order is unchanged.
              for (int i = 1; i < mAdditionalReaderServerDetails.length; i++) {
                ReaderStoreUiBackEndDataType.RDServerDetail serverDetails = mAdditionalReaderServerDetails[i];
                if (serverDetails.name.equals(readerDefaultServer)) {
                  mAdditionalReaderServerDetails[i] = mAdditionalReaderServerDetails[0];
                  mAdditionalReaderServerDetails[0] = serverDetails;
                  break;
                }
              }
            }
          } catch (Exception e) {
            Log.d("CalrevoDeveloperSettings", "CalrevoDeveloperSetting.json format incorrect", e);
          }
        } catch (IOException e) {
          Log.d("CalrevoDeveloperSettings", "Failed to read CalrevoDeveloperSetting.json", e);
        }
      } else {
        Log.d("CalrevoDeveloperSettings", "CalrevoDeveloperSetting.json not exists");
      }
    }
  }

  public int MemoryUsageLogInterval() {
    return mMemoryUsageLogInterval;
  }

  public String AnalyticsUserGroup() {
    return mAnalyticsUserGroup;
  }

  public String AlternateContentRepositoryUrl() {
    return mAlternateContentRepositoryUrl;
  }

  /**
   * Returns the stored array itself, so changes made by one caller are seen by later callers.
   */
  public ReaderStoreUiBackEndDataType.RDServerDetail[] AdditionalReaderServerDetails() {
    return mAdditionalReaderServerDetails;
  }
}
