/*
 * Mirrors the support library's NotificationCompat by passing each builder and style call to the
 * framework's Notification.Builder and its styles.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's NotificationCompat: the builder and styles hand on to the
 * framework's Notification.Builder and its styles.
 */
public class NotificationCompat {

  public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;

  public static class Builder {
    private final Notification.Builder builder;

    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setTicker(CharSequence tickerText) {
      builder.setTicker(tickerText);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setDeleteIntent(PendingIntent intent) {
      builder.setDeleteIntent(intent);
      return this;
    }

    public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
      builder.addAction(icon, title, intent);
      return this;
    }

    public Builder setDefaults(int defaults) {
      builder.setDefaults(defaults);
      return this;
    }

    public Builder setColor(int argb) {
      builder.setColor(argb);
      return this;
    }

    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    public Builder setStyle(Style style) {
      // Passing null throws here, whereas the support library's setStyle accepts it.
      builder.setStyle(style.style);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }

  public abstract static class Style {
    final Notification.Style style;

    Style(Notification.Style style) {
      this.style = style;
    }
  }

  public static class BigTextStyle extends Style {

    public BigTextStyle() {
      super(new Notification.BigTextStyle());
    }

    public BigTextStyle bigText(CharSequence text) {
      ((Notification.BigTextStyle) style).bigText(text);
      return this;
    }

    public BigTextStyle setBigContentTitle(CharSequence title) {
      ((Notification.BigTextStyle) style).setBigContentTitle(title);
      return this;
    }
  }

  public static class BigPictureStyle extends Style {

    public BigPictureStyle() {
      super(new Notification.BigPictureStyle());
    }

    public BigPictureStyle bigPicture(Bitmap picture) {
      ((Notification.BigPictureStyle) style).bigPicture(picture);
      return this;
    }

    public BigPictureStyle setSummaryText(CharSequence text) {
      ((Notification.BigPictureStyle) style).setSummaryText(text);
      return this;
    }

    public BigPictureStyle setBigContentTitle(CharSequence title) {
      ((Notification.BigPictureStyle) style).setBigContentTitle(title);
      return this;
    }
  }
}
