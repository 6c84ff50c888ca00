/*
 * Holds the three values displayNotification reads from the app's manifest meta-data: the sound
 * and icon resource ids, and the name of the activity class a tap opens. The public constants are
 * the meta-data keys, and toString feeds a debug log.
 */
package net.renroria.notification;

public class NotificationMetaData {
  /**
   * Each key must be declared as meta-data in the manifest; a missing int key reads as 0, and a
   * missing class name makes the display fail.
   */
  public static final String PEAK_GAME_NOTIFICATION_SOUND = "PEAK_GAME_NOTIFICATION_SOUND";
  public static final String PEAK_GAME_ICON = "PEAK_GAME_ICON";
  public static final String PEAK_GAME_ACTIVITY_CLASS = "PEAK_GAME_ACTIVITY_CLASS";
  private int soundResourceId;
  private int iconResourceId;
  private String activityClassName;

  @Override
  public String toString() {
    return "NotificationMetaData{" +
        "iconResourceId=" + iconResourceId +
        ", soundResourceId=" + soundResourceId +
        ", activityClassName='" + activityClassName + '\'' +
        '}';
  }

  public int getSoundResourceId() {
    return soundResourceId;
  }

  public void setSoundResourceId(int soundResourceId) {
    this.soundResourceId = soundResourceId;
  }

  public String getActivityClassName() {
    return activityClassName;
  }

  public void setActivityClassName(String activityClassName) {
    this.activityClassName = activityClassName;
  }

  public int getIconResourceId() {
    return iconResourceId;
  }

  public void setIconResourceId(int iconResourceId) {
    this.iconResourceId = iconResourceId;
  }

}
