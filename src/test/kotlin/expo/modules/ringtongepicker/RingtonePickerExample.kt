/*
 * Runs the module end to end under Robolectric. It makes the ringtone URI playable and gives the
 * app an icon and notification-icon meta-data, then wires the module to a built activity. Each
 * function is then called in turn, and the picked URI is reused by the later calls, so
 * pickRingtone must settle first.
 */
package expo.modules.ringtongepicker

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// The start: does the host's part for the module, calls each function as an app's JavaScript would, prints results.
@RunWith(RobolectricTestRunner::class)
class RingtonePickerExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val app = RuntimeEnvironment.getApplication()
    val ringtone = Uri.parse("content://media/internal/audio/media/17")
    // Registers media info for the URI with the shadow player; the test class shows
    // getRingtoneTitle gives null without it and "17" with it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo())
    // Writes into Robolectric's package info so the final debug report has an app icon and a
    // meta-data icon to name.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.apply {
      icon = android.R.drawable.sym_def_app_icon
      metaData = Bundle().apply {
        putInt("expo.modules.notifications.default_notification_icon", android.R.drawable.stat_notify_chat)
      }
    }
    val module = RingtonePickerModule().apply { appContext = AppContext(activity, app) }.definition()
    // Prints the promise's errorCode when one is set, otherwise its value, so a rejected call
    // shows its code.
    fun show(name: String, vararg args: Any?) = module.call(name, *args).also {
      println("${module.name}.$name(${args.joinToString()}) -> ${it.errorCode ?: it.value}")
    }

    // Only starts the picker; the promise stays unsettled until onActivityResult below receives
    // the request code read back from the started activity.
    val pick = module.call("pickRingtone")
    val picker = shadowOf(activity).nextStartedActivityForResult
    module.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK,
      Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone))
    println("${module.name}.pickRingtone() -> ${pick.value}")

    // The channel exists only after this call, so reading it on the next line before this step
    // would dereference null.
    show("applyChannelSound", "reminders", pick.value)
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("reminders")
    println("  channel ${channel.id}: ${channel.name}, sound ${channel.sound}, importance ${channel.importance}")
    show("getRingtoneTitle", pick.value)
    show("openChannelSettings", "reminders")
    // The settings screen is started from the application, so it is read from the application's
    // shadow rather than the activity's.
    println("  started ${shadowOf(app).nextStartedActivity.let { "${it.action} ${it.extras}" }}")
    show("getNotificationIconDebug")
  }
}
