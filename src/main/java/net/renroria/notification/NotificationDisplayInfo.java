/*
 * Mutable holder for a notification's texts and two flags, set and read field by field through
 * plain setters and getters; toString prints every field on one line.
 */
package net.renroria.notification;

/**
 * What a push notification shows: its texts, and whether it vibrates and plays the game's sound.
 */
public class NotificationDisplayInfo {
  /**
   * Every text stays null and both flags stay false until set; the setters neither check nor trim.
   */
  private String title;
  private String subTitle;
  private String message;
  private String tickerText;
  private boolean vibrate;
  private boolean sound;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public void setSubTitle(String subTitle) {
    this.subTitle = subTitle;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getTickerText() {
    return tickerText;
  }

  public void setTickerText(String tickerText) {
    this.tickerText = tickerText;
  }

  public boolean isVibrate() {
    return vibrate;
  }

  public void setVibrate(boolean vibrate) {
    this.vibrate = vibrate;
  }

  public boolean isSound() {
    return sound;
  }

  public void setSound(boolean sound) {
    this.sound = sound;
  }

  @Override
  public String toString() {
    // Texts are wrapped in single quotes, so an empty title prints as '' and an unset one as
    // 'null', which keeps the two apart.
    return "NotificationDisplayInfo{" +
        "title='" + title + '\'' +
        ", subTitle='" + subTitle + '\'' +
        ", message='" + message + '\'' +
        ", tickerText='" + tickerText + '\'' +
        ", vibrate=" + vibrate +
        ", sound=" + sound +
        '}';
  }
}
