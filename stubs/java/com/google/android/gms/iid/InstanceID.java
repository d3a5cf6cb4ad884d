package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Services' InstanceID: one token per app, sender and scope, made on the first
 * request and kept while the process lives.
 */
public class InstanceID {

  private static final Map<String, String> tokens = new HashMap<>();
  private final String packageName;

  private InstanceID(String packageName) {
    this.packageName = packageName;
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID(context.getPackageName());
  }

  public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
    if (authorizedEntity == null || authorizedEntity.isEmpty()) {
      throw new IOException("INVALID_SENDER");
    }
    synchronized (tokens) {
      // Memory only; Play Services keep tokens across restarts.
      return tokens.computeIfAbsent(packageName + "/" + authorizedEntity + "/" + scope,
          key -> UUID.randomUUID().toString());
    }
  }
}
