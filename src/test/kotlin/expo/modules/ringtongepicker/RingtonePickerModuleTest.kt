/*
 * Checks each module function against Robolectric's shadows. Each test calls a function through
 * the stub definition. It then inspects what the call left behind: the promise's state, started
 * intents, notification channels or the package info. The pick helper plays the host's part by
 * feeding the picker result back by hand.
 */
package expo.modules.ringtongepicker

import android.app.*
import android.app.NotificationManager.*
import android.content.Intent
import android.media.AudioAttributes.USAGE_ALARM
import android.media.RingtoneManager.*
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.*
import expo.modules.kotlin.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.util.DataSource.toDataSource

@RunWith(RobolectricTestRunner::class)
class RingtonePickerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val uri = "content://media/internal/audio/media/17"
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  /**
   * Property initialisers run in order, so activity must be set before this line; JUnit builds a
   * new instance, and so a fresh module, for every test.
   */
  private val module = module(activity)

  /**
   * Taking the activity as a parameter lets a test pass null to reach the E_ACTIVITY rejection.
   */
  private fun module(activity: Activity?) =
    RingtonePickerModule().apply { appContext = AppContext(activity, app) }.definition()

  /**
   * Calls pickRingtone, then delivers a result carrying the URI with the given request and result
   * codes; the returned promise shows whether the module took it.
   */
  private fun pick(requestCode: Int, resultCode: Int) = module.call("pickRingtone").also {
    module.onActivityResult(activity, requestCode, resultCode, Intent().putExtra(EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri)))
  }

  @Test
  fun pickRingtone() {
    // 8849 is also the request code the next assertion reads from the started picker.
    assertEquals(uri, pick(8849, Activity.RESULT_OK).value)
    val started = shadowOf(activity).nextStartedActivityForResult
    // Each getter's default is the opposite of the expected value, so a missing extra fails the
    // check instead of passing by accident.
    assertEquals(listOf(8849, ACTION_RINGTONE_PICKER, TYPE_ALARM, "选择提醒铃声", false, true), with(started.intent) {
      listOf(started.requestCode, action, getIntExtra(EXTRA_RINGTONE_TYPE, 0), getStringExtra(EXTRA_RINGTONE_TITLE),
        getBooleanExtra(EXTRA_RINGTONE_SHOW_SILENT, true), getBooleanExtra(EXTRA_RINGTONE_SHOW_DEFAULT, false))
    })
  }

  @Test
  fun pickRingtoneBranches() {
    assertEquals("E_ACTIVITY", module(null).call("pickRingtone").errorCode)
    // A cancelled result with the matching code still settles the promise, with a null value.
    with(pick(8849, Activity.RESULT_CANCELED)) { assertTrue(settled); assertNull(value) }
    // A result for another request code is ignored, leaving the promise pending.
    assertFalse(pick(1, Activity.RESULT_OK).settled)
  }

  @Test
  fun applyChannelSound() {
    assertEquals(true, module.call("applyChannelSound", "reminders", uri).value)
    assertEquals(listOf("日程提醒", uri, USAGE_ALARM, IMPORTANCE_DEFAULT), with(manager.getNotificationChannel("reminders")) {
      listOf(name, sound.toString(), audioAttributes.usage, importance)
    })
  }

  @Test
  fun applyChannelSoundBranches() {
    // A blank URI string creates the channel with no sound at all.
    module.call("applyChannelSound", "silent", " ")
    assertNull(manager.getNotificationChannel("silent").sound)
    // A channel that already exists with high importance makes the call reject with E_CHANNEL, and
    // its importance stays as it was.
    manager.createNotificationChannel(NotificationChannel("old", "old", IMPORTANCE_HIGH))
    assertEquals("E_CHANNEL", module.call("applyChannelSound", "old", uri).errorCode)
    assertEquals(IMPORTANCE_HIGH, manager.getNotificationChannel("old").importance)
  }

  @Test
  fun getRingtoneTitle() {
    // Before media info is registered for the URI the title is null; afterwards it is "17".
    assertNull(module.call("getRingtoneTitle", uri).value)
    addMediaInfo(toDataSource(app, Uri.parse(uri)), MediaInfo())
    assertEquals("17", module.call("getRingtoneTitle", uri).value)
  }

  @Test
  fun openChannelSettings() {
    assertNull(module.call("openChannelSettings", "reminders").value)
    // Comparing flags for equality requires FLAG_ACTIVITY_NEW_TASK to be the only flag set.
    assertEquals(listOf(ACTION_CHANNEL_NOTIFICATION_SETTINGS, app.packageName, "reminders", Intent.FLAG_ACTIVITY_NEW_TASK),
      with(shadowOf(app).nextStartedActivity) {
        listOf(action, getStringExtra(EXTRA_APP_PACKAGE), getStringExtra(EXTRA_CHANNEL_ID), flags)
      })
  }

  @Test
  fun getNotificationIconDebug() {
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
    info.icon = android.R.drawable.star_off
    info.metaData = Bundle()
    val report = { module.call("getNotificationIconDebug").value }
    // With empty meta-data the report prints (none), and each resource is written as
    // package:type/name.
    assertEquals("meta=(none) appIcon=android:drawable/star_off", report())
    info.metaData.putInt("expo.modules.notifications.default_notification_icon", android.R.drawable.star_on)
    assertEquals("meta=android:drawable/star_on appIcon=android:drawable/star_off", report())
  }
}
