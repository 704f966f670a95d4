/*
 * Lets JavaScript pick an alarm sound, read a sound's title, set or open a notification channel's
 * sound, and report notification icon resources. pickRingtone stores its promise in pendingPromise
 * and starts the system picker, and OnActivityResult later resolves that promise with the picked
 * URI string or null. Only that shared field links calls; the channel functions work directly on
 * the system NotificationManager, so a picked URI must be passed to applyChannelSound by the
 * caller.
 */
package expo.modules.ringtongepicker

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RingtonePickerModule : Module() {
  /**
   * Non-null only while a picker launched by this module awaits its result.
   */
  private var pendingPromise: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("RingtonePicker")

    AsyncFunction("pickRingtone") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("E_ACTIVITY", "No current activity available", null)
        return@AsyncFunction
      }

      // Only one pick can be outstanding; a second call before the result arrives resolves the
      // first promise with null, as a cancel would.
      pendingPromise?.resolve(null)
      pendingPromise = promise

      val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
        // The alarm sound list is shown with a default entry and no silent entry, so a cancel is
        // the only way to get null.
        putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
        putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择提醒铃声")
        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      }
      // The function returns here without resolving, and the promise stays open until
      // OnActivityResult handles REQUEST_CODE.
      activity.startActivityForResult(intent, REQUEST_CODE)
    }

    AsyncFunction("applyChannelSound") { channelId: String, uriString: String?, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_CONTEXT", "No React context available", null)
        return@AsyncFunction
      }
      try {
        // Below Android O the helper does nothing, so this still resolves true; a failed check in
        // the helper lands in the catch as E_CHANNEL.
        applyChannelSound(context, channelId, uriString)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("E_CHANNEL", e.message ?: "Failed to set channel sound", e)
      }
    }

    AsyncFunction("getRingtoneTitle") { uriString: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        // Missing context resolves null rather than rejecting, the same result as an unknown or
        // unparsable URI.
        promise.resolve(null)
        return@AsyncFunction
      }
      val title = try {
        RingtoneManager.getRingtone(context, Uri.parse(uriString))?.getTitle(context)
      } catch (_: Exception) {
        null
      }
      promise.resolve(title)
    }

    AsyncFunction("openChannelSettings") { channelId: String ->
      val context = appContext.reactContext ?: return@AsyncFunction
      val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }

    // Debug: reports the manifest's default notification icon and the app icon as
    // "meta=<resolved resource name, or (none)> appIcon=<resource name>".
    AsyncFunction("getNotificationIconDebug") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.resolve("no-context")
        return@AsyncFunction
      }
      try {
        val ai = context.packageManager.getApplicationInfo(
          context.packageName,
          PackageManager.GET_META_DATA
        )
        // A zero id means the key is absent; a null metaData bundle or an unknown resource id
        // throws and comes back as an "error: ..." string, so this function never rejects.
        val id = ai.metaData.getInt("expo.modules.notifications.default_notification_icon", 0)
        val metaName = if (id != 0) context.resources.getResourceName(id) else "(none)"
        // Also resolve the app's own launcher icon for comparison.
        val appIconName = context.resources.getResourceName(ai.icon)
        promise.resolve("meta=$metaName appIcon=$appIconName")
      } catch (e: Exception) {
        promise.resolve("error: ${e.message}")
      }
    }

    // Results with other request codes belong to other modules and are ignored.
    OnActivityResult { _, (requestCode, resultCode, data) ->
      if (requestCode == REQUEST_CODE) {
        val promise = pendingPromise
        // Clearing before resolving means a repeated result for the same code finds null and
        // resolves nothing.
        pendingPromise = null
        // RESULT_CANCELED, or RESULT_OK without a picked URI extra, both resolve null.
        val pickedUri = if (resultCode == Activity.RESULT_OK) {
          getPickedUri(data)
        } else null
        promise?.resolve(pickedUri?.toString())
      }
    }
  }

  private fun getPickedUri(data: Intent?): Uri? {
    if (data == null) return null
    // The typed getParcelableExtra overload exists only from API 33.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
    } else {
      @Suppress("DEPRECATION")
      data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
    }
  }

  private fun applyChannelSound(context: Context, channelId: String, uriString: String?) {
    // Notification channels exist only from API 26, so older devices keep the default behaviour.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
      as NotificationManager
    // A null, empty or blank string gives a null URI, which makes the channel silent.
    val uri = if (!uriString.isNullOrBlank()) Uri.parse(uriString) else null

    // A channel's sound is immutable once created, and a deleted channel comes back with its old
    // settings when its id is created again, so a sound that did not take rejects below.
    val importance = manager.getNotificationChannel(channelId)?.importance
      ?: NotificationManager.IMPORTANCE_DEFAULT
    manager.deleteNotificationChannel(channelId)

    // The channel name is always reset to this fixed label, whatever it was before.
    val channel = NotificationChannel(
      channelId,
      "日程提醒",
      importance
    )
    channel.setSound(
      uri,
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    manager.createNotificationChannel(channel)
    // For a silent request the check passes only if the recreated channel's sound is also null.
    check(manager.getNotificationChannel(channelId)?.sound == uri) { "Channel $channelId kept its old sound" }
  }

  companion object {
    /**
     * Tags the picker launch so OnActivityResult can tell its result apart.
     */
    private const val REQUEST_CODE = 8849
  }
}
