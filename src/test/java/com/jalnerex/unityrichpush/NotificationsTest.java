/*
 * Robolectric tests of how local and remote notifications are posted and what they report to
 * analytics. Local ones are scheduled through UnityTrampoline, and their alarm is then fired by
 * hand. Remote ones are delivered by starting MyGcmListenerService with the message in its intent
 * extras. Each test checks the posted Notification's style, buttons, tag and intents, plus the
 * analytics hits logged under the "GAv4" tag. Tests that use the notification list must clear it
 * between posts, because the helpers read the first or only notification.
 */
package com.jalnerex.unityrichpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.jalnerex.Pictures;
import com.jalnerex.UnityHostExample;
import com.jalnerex.UnityPlayerNativeActivity;
import com.jalnerex.UnityTrampoline;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  /**
   * JUnit builds a new instance for each test, so these managers are looked up fresh against that
   * test's Robolectric application.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
  private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
  private ActivityController<UnityPlayerNativeActivity> activity;

  @Before
  public void launch() {
    // setup() drives the activity through its start-up callbacks, so it is already running when a
    // test delivers a new intent to it.
    activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
  }

  /**
   * Schedules local notification idx, tracked as track-idx, in a minute, fires its alarm and returns
   * what was posted.
   */
  private Notification fireLocalNotification(int idx, String imgFilePath, String btnCopy, boolean isUpdate)
      throws Exception {
    // Taken before scheduling so the trigger time can be checked with a 1000 ms tolerance: with
    // now = T, the alarm must fall between T + 59000 and T + 61000.
    long now = System.currentTimeMillis();
    // Notifications already posted are recorded so the filter below returns only the one this
    // alarm adds.
    List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
    // Arguments run id, delay in ms, title, body, ticker, null, picture path, button text, update
    // flag, tracking label "track-" + idx and analytics property "UA-7".
    UnityTrampoline.scheduleLocalNotification(idx, 60_000, "Title", "Body", "Ticker", null, imgFilePath, btnCopy,
        isUpdate, "track-" + idx, "UA-7");
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
    assertEquals(now + 60_000, alarm.getTriggerAtMs(), 1000);
    // Sends the alarm's PendingIntent directly as if the alarm had gone off; idling the main
    // looper then runs the delivery so the notification is posted before it is read.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    // get() throws if no new notification was posted, which fails the calling test.
    return shadowOf(notificationManager).getAllNotifications().stream()
        .filter(notification -> !posted.contains(notification)).findFirst().get();
  }

  /**
   * Each entry is one dispatched hit, in order, written as "Sent hit to <property>: <parameters>".
   */
  private static List<String> gaHits() {
    return ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg).toList();
  }

  @Test
  public void aScheduledNotificationIsPostedWithItsPictureAndPlayButton() throws Exception {
    Notification notification = fireLocalNotification(7, Pictures.picture("big.png", 64, 32), "Play now", false);

    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Play now", notification.actions[0].title);
    assertEquals(UnityPlayerNativeActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // Exactly one hit: a "delivered" event labelled with the tracking id and sent to the property
    // given at scheduling.
    assertEquals(List.of("Sent hit to UA-7: {&t=event, &ec=PN, &ea=delivered, &el=track-7}"), gaHits());
  }

  @Test
  public void withoutAPictureTheNotificationIsBigTextAndAnUpdateHasTheUpdateButton() throws Exception {
    // An empty picture path gives a big-text notification, and the update flag swaps the button
    // for the update button with its own action.
    Notification notification = fireLocalNotification(7, "", "", true);

    assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Update Chhota Bheem Game", notification.actions[0].title);
    assertEquals("com.jalnerex.UpdateNowFromNotification",
        shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
  }

  @Test
  public void cancelRemovesTheScheduledAlarm() {
    // Cancelling with the same id 7 is enough to remove the alarm scheduled under it.
    UnityTrampoline.scheduleLocalNotification(7, 60_000, "T", "B", "T", null, null, null, false, null, null);
    UnityTrampoline.cancelLocalNotification(7);
    assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
  }

  /**
   * Builds a message with a fixed sender, title, tracking id and property, then adds extras as
   * key/value pairs: push("promo", "tag", "promo") adds tag=promo. An odd number of extras throws.
   * The method waits until exactly one notification exists, so callers clear the list first, and
   * it checks that notification's tag (null when no tag extra is sent).
   */
  private Notification push(String tag, String... extras) throws Exception {
    Intent message = new Intent(app, MyGcmListenerService.class).putExtra("from", "1234567")
        .putExtra("title", "Hi").putExtra("trackingID", "track-9").putExtra("gaPropertyID", "UA-9");
    for (int i = 0; i < extras.length; i += 2) {
      message.putExtra(extras[i], extras[i + 1]);
    }
    Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    // Polls instead of asserting at once, because the notification may still be pending when the
    // start command returns.
    UnityHostExample.idleUntil(() -> shadowOf(notificationManager).size() == 1);
    assertEquals(tag, notificationManager.getActiveNotifications()[0].getTag());
    return shadowOf(notificationManager).getAllNotifications().get(0);
  }

  @Test
  public void aRemotePushIsPostedPlainOrBigTextWithItsTag() throws Exception {
    Notification plain = push("promo", "tag", "promo");
    assertEquals("Hi", plain.extras.getString(Notification.EXTRA_TITLE));
    // No template extra means no style was set, so the notification is plain.
    assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals(List.of("Sent hit to UA-9: {&t=event, &ec=PN, &ea=delivered, &el=track-9}"), gaHits());

    // Cleared so the next push's wait for exactly one notification and its get(0) both see the new
    // one.
    notificationManager.cancelAll();
    // bigStyle "haan" together with a bigText extra selects big-text style.
    Notification bigText = push(null, "bigStyle", "haan", "bigText", "Long text");
    assertEquals("Long text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
  }

  @Test
  public void aBigPicturePushDownloadsItsPictureOrFallsBackToBigText() throws Exception {
    byte[] picture = Files.readAllBytes(Paths.get(Pictures.picture("remote.png", 64, 32, Color.RED)));
    // Port 0 binds a free port on loopback; the real port is read back when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/remote.png", exchange -> {
      exchange.sendResponseHeaders(200, picture.length);
      exchange.getResponseBody().write(picture);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      Notification bigPicture = push(null, "bigStyle", "haan", "bigPicture", url + "/remote.png");
      assertEquals(Notification.BigPictureStyle.class.getName(), bigPicture.extras.getString(Notification.EXTRA_TEMPLATE));

      notificationManager.cancelAll();
      // No context matches "/missing.png", so the server answers 404, the download fails and the
      // push falls back to big text.
      Notification fallback = push(null, "bigStyle", "haan", "bigPicture", url + "/missing.png");
      assertEquals(Notification.BigTextStyle.class.getName(), fallback.extras.getString(Notification.EXTRA_TEMPLATE));
    } finally {
      // Stopped in finally so the port is released even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void anOlderNotificationsUpdateButtonCancelsItAndOpensTheStore() throws Exception {
    Notification older = fireLocalNotification(1, null, null, true);
    Notification newer = fireLocalNotification(2, null, null, true);
    older.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of(newer), shadowOf(notificationManager).getAllNotifications());
    assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    // Hits 0 and 1 are the two "delivered" events, so the older notification's "clicked" hit is
    // the third.
    assertEquals("Sent hit to UA-7: {&t=event, &ec=PN, &ea=clicked, &el=track-1}", gaHits().get(2));

    notificationManager.cancelAll();
    // A tagged update push: its update button must remove it as well, leaving no notification.
    push("promo", "tag", "promo", "isUpdateNotification", "haan").actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notificationManager).size());
  }

  @Test
  public void anOlderNotificationsPlayButtonOpensTheActivityWhichReportsItsClick() throws Exception {
    Notification older = fireLocalNotification(1, null, null, false);
    fireLocalNotification(2, null, null, false);
    Intent tap = shadowOf(older.actions[0].actionIntent).getSavedIntent();
    // The play button's intent goes to the running activity as a new intent; it must become the
    // activity's current intent and yield the click hit.
    activity.newIntent(tap);

    assertSame(tap, activity.get().getIntent());
    assertEquals("Sent hit to UA-7: {&t=event, &ec=PN, &ea=clicked, &el=track-1}", gaHits().get(2));
  }

  @Test
  public void dismissingAnOlderNotificationCancelsItAndReportsItIgnored() throws Exception {
    Notification older = fireLocalNotification(1, null, null, false);
    Notification newer = fireLocalNotification(2, null, null, false);
    // The delete intent is what dismissing the notification sends.
    older.deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of(newer), shadowOf(notificationManager).getAllNotifications());
    assertEquals("Sent hit to UA-7: {&t=event, &ec=PN, &ea=ignored, &el=track-1}", gaHits().get(2));
  }

  @Test
  public void aPushActionIsDispatchedAsOnePNEvent() {
    // Calls the reporting helper directly: one call gives one event hit with the given action and
    // label.
    PNTrackingOnGAUtil.sendPNActionToGA(app, "UA-1", "clicked", "label-1");
    assertEquals(List.of("Sent hit to UA-1: {&t=event, &ec=PN, &ea=clicked, &el=label-1}"), gaHits());
  }
}
