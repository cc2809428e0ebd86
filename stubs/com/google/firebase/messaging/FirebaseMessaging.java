// Stand-in for Firebase Cloud Messaging: Google's push service cannot be reached here, so the
// token is made once (random) and kept for the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public Task<String> getToken() {
    // Already complete, unlike Firebase's getToken, whose Task completes only after the token is
    // fetched.
    return Tasks.forResult(token);
  }
}
