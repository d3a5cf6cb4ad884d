package com.jalnerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zalvenia.sdk.R;
import me.zalvenia.sdk.gcmregistration.MyGcmListenerService;
import me.zalvenia.sdk.internal.BobbleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import standins.SdkServer;

/**
 * The start: plays the hosts' part around the program, and no more.
 * Android's part launches UnityPlayerNativeActivity, runs the services that get started, fires the
 * alarms that are due, prints the notifications that get posted and idles the main looper; its user
 * answers a permission request as the permission stands, and a gallery pick with the picture named
 * by -Dphoto, or a cancel when there is none. Play Services' part pushes the access token that the SDK's server issued.
 * Unity's part sets a bridge that prints each callback, then makes the calls listed one a line,
 * "Class.method|arg|arg...", in the file named by -Dcalls, and prints what comes back.
 * A Context argument is the activity; ${key} is taken from the latest UnitySendMessage reply.
 * Run: mvn -q test -Dtest=UnityHostExample -Dcalls=calls/gcm.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  /** The account code that the SDK's server stand-in accepts. */
  public static final String ACCOUNT_CODE = System.getProperty("accountCode", "demo-account");

  /**
   * Action and extras of the intent that requestPermissions starts for result. answerTheActivity
   * reads them and answers with them.
   */
  private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

  /**
   * Static so the static settle and answerTheActivity can reach it.
   */
  private static UnityPlayerNativeActivity activity;
  private static SdkServer server;
  /**
   * The last token pushed, so each token the server issues is pushed once.
   */
  private static String pushedToken;
  /**
   * Time of the latest event seen. settle ends once a second passes after it.
   */
  private static long lastActivity;
  /**
   * Index into the UnityPlayer log, so each message prints once.
   */
  private static int messagesPrinted;
  /**
   * Notifications already printed. The set is never cleared, so each one prints once.
   */
  private static final Set<Notification> notificationsPrinted = new HashSet<>();

  @Test
  public void run() throws Exception {
    // Started before the activity so the base-URL properties are set before anything runs.
    startSdkServer();
    activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    UnityTrampoline.SetUnityBridge(bridge(callback -> System.out.println("bridge: " + callback)));
    // Lets launch-time work finish before the first call.
    settle();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) {
        continue;
      }
      System.out.println("> " + line);
      // Limit −1 keeps trailing empty fields, so "A.b|x|" passes two arguments, the second empty.
      String[] parts = line.split("\\|", -1);
      String className = parts[0].substring(0, parts[0].indexOf('.'));
      // Any class name other than UnityBobbleAdapter goes to UnityTrampoline.
      Class<?> unityClass = className.equals("UnityBobbleAdapter")
          ? com.jalnerex.adapters.UnityBobbleAdapter.class : UnityTrampoline.class;
      // Matched by name and argument count only. Among overloads with the same count, the first
      // found is used.
      Method method = Arrays.stream(unityClass.getMethods())
          .filter(m -> m.getName().equals(parts[0].substring(className.length() + 1))
              && m.getParameterCount() == parts.length - 1)
          .findFirst().orElseThrow(() -> new IllegalArgumentException("No such call: " + line));
      Object[] args = new Object[parts.length - 1];
      // Read once per line, so every ${key} on the line comes from the same, latest reply.
      Map<String, String> reply = unityReply(null);
      for (int i = 0; i < args.length; i++) {
        Class<?> type = method.getParameterTypes()[i];
        String arg = expand(parts[i + 1], reply);
        // Integer.valueOf throws on non-numbers. Boolean.valueOf gives false for anything but
        // "true", ignoring case.
        args[i] = type == Context.class ? activity
            : type == int.class ? Integer.valueOf(arg)
            : type == boolean.class ? Boolean.valueOf(arg)
            : arg;
      }
      // A null target means only static methods can be called.
      Object result = method.invoke(null, args);
      if (method.getReturnType() != void.class) {
        System.out.println("returned: " + result);
      }
      // Each call's effects print before the next line runs.
      settle();
    }
  }

  /**
   * Starts the SDK's server stand-in once and points the SDK's base-URL settings at it. The device's
   * part: it gives the device the ANDROID_ID that every real device has.
   */
  public static SdkServer startSdkServer() throws IOException {
    // One server for the whole run. Later calls reuse it.
    if (server == null) {
      server = new SdkServer(ACCOUNT_CODE);
      System.setProperty("bobble.apiBaseUrl", server.apiBaseUrl());
      System.setProperty("bobble.bobblifyBaseUrl", server.bobblifyBaseUrl());
    }
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    return server;
  }

  /** A Unity bridge that hands each callback, as "Name(args)", to the consumer. */
  public static UnityTrampoline.UnityBridge bridge(Consumer<String> callbacks) {
    return (UnityTrampoline.UnityBridge) Proxy.newProxyInstance(UnityTrampoline.class.getClassLoader(),
        new Class<?>[] {UnityTrampoline.UnityBridge.class}, (proxy, method, args) -> {
          lastActivity = System.currentTimeMillis();
          // Arrays.toString without its brackets. For example, [true, false] becomes "true,
          // false".
          String values = args == null ? "" : Arrays.toString(args);
          callbacks.accept(method.getName() + "(" + values.replaceAll("^\\[|\\]$", "") + ")");
          return null;
        });
  }

  /** Android's part: runs each service that was started, as the system would. */
  public static void runStartedServices() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    // Loops until none are left, including services that the ones it runs start.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class<? extends Service> service =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      lastActivity = System.currentTimeMillis();
    }
  }

  /** Play Services' part: pushes the access token that the server last issued for this device. */
  public static void pushAccessToken() {
    Application app = RuntimeEnvironment.getApplication();
    // Looks up the token for this device's ANDROID_ID.
    String token = server == null ? null : server.lastTokenFor(BobbleUtils.getDeviceId(app));
    if (token != null && !token.equals(pushedToken)) {
      pushedToken = token;
      // "from" carries the SDK's sender id, as a push from that sender would.
      Intent push = new Intent(app, MyGcmListenerService.class)
          .putExtra("from", app.getString(R.string.bobble_gcm_sender_id))
          .putExtra("category", "client_access_token")
          .putExtra("accessToken", token);
      Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
      lastActivity = System.currentTimeMillis();
    }
  }

  /** Runs started services and idles the main looper until done is true, for at most 20 s. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // After 20 s it returns even if done is still false. Callers that care must check again.
    long deadline = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idle();
      // The short sleep gives background threads time to progress between idles.
      Thread.sleep(5);
    }
  }

  /** The fields of the latest UnitySendMessage reply, to reqID when it is given, or null. */
  public static Map<String, String> unityReply(String reqID) {
    List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
    // Newest first, so the latest matching reply wins.
    for (int i = messages.size() - 1; i >= 0; i--) {
      String message = messages.get(i).msg;
      Map<String, String> fields = new HashMap<>();
      // Parses the text after the first ": " as "key=value;key=value". For example, "x:
      // reqID=7;ok=1" gives {reqID=7, ok=1}.
      for (String field : message.substring(message.indexOf(": ") + 2).split(";")) {
        String[] keyValue = field.split("=", 2);
        // A field with no "=" maps to "".
        fields.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
      }
      if (reqID == null || reqID.equals(fields.get("reqID"))) {
        return fields;
      }
    }
    return null;
  }

  /**
   * Idles until a second passes with no callback, message, notification, started service or push,
   * and no alarm is due in the next three seconds.
   */
  private static void settle() throws InterruptedException {
    // Restarts the one-second quiet count from now.
    lastActivity = System.currentTimeMillis();
    idleUntil(() -> {
      // Each pass gives the push, the user, messages, notifications and alarms one turn.
      pushAccessToken();
      answerTheActivity();
      List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
      for (; messagesPrinted < messages.size(); messagesPrinted++) {
        System.out.println("UnitySendMessage: " + messages.get(messagesPrinted).msg);
        lastActivity = System.currentTimeMillis();
      }
      for (Notification notification :
          shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
        if (notificationsPrinted.add(notification)) {
          Bundle extras = notification.extras;
          System.out.println("notification: " + extras.getString(Notification.EXTRA_TITLE) + " ("
              + extras.getString(Notification.EXTRA_TEMPLATE, "plain") + ")");
          lastActivity = System.currentTimeMillis();
        }
      }
      ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      // Fires at most one due alarm per pass. Later ones wait for later passes.
      if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
        alarms.fireAlarm(alarm);
        lastActivity = System.currentTimeMillis();
      }
      // Done after one quiet second with no alarm due within three seconds. An alarm further off
      // is left unfired.
      return System.currentTimeMillis() - lastActivity > 1000
          && (alarm == null || alarm.getTriggerAtMs() > System.currentTimeMillis() + 3000);
    });
  }

  /** The user's part: answers a permission request and a pick from the gallery. */
  private static void answerTheActivity() {
    // Answers at most one started activity per pass.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    String photo = System.getProperty("photo");
    Intent answer = new Intent();
    int resultCode = Activity.RESULT_OK;
    if (started == null) {
      return;
    } else if (REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
      String[] permissions = started.intent.getStringArrayExtra(PERMISSION_NAMES);
      answer.putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS,
          Arrays.stream(permissions).mapToInt(activity::checkSelfPermission).toArray());
    } else if (photo == null) {
      resultCode = Activity.RESULT_CANCELED;
    } else {
      answer.setData(Uri.fromFile(new File(photo)));
    }
    shadowOf(activity).receiveResult(started.intent, resultCode, answer);
    lastActivity = System.currentTimeMillis();
  }

  private static String expand(String arg, Map<String, String> reply) {
    // Only ${word} keys are expanded. An unknown key, or no reply at all, expands to "".
    Matcher key = Pattern.compile("\\$\\{(\\w+)\\}").matcher(arg);
    StringBuilder expanded = new StringBuilder();
    while (key.find()) {
      String value = reply == null ? null : reply.get(key.group(1));
      // quoteReplacement keeps any $ or \ in a value literal.
      key.appendReplacement(expanded, Matcher.quoteReplacement(value == null ? "" : value));
    }
    return key.appendTail(expanded).toString();
  }
}
