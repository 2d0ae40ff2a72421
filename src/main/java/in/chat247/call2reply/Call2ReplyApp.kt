/*
 * Application entry point that creates the notification channel at process start and requests the
 * Firebase messaging token. It saves the token locally, and uploads it to the backend only when
 * the device is registered and the push-registered flag is not set.
 */
package `in`.chat247.call2reply

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.google.firebase.messaging.FirebaseMessaging
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.service.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class Call2ReplyApp : Application()
{
  /**
   * SupervisorJob keeps one failed background upload from cancelling later launches in this scope.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  override fun attachBaseContext(base: Context)
  {
    super.attachBaseContext(base)
    MultiDex.install(this)
  }

  override fun onCreate()
  {
    super.onCreate()
    NotificationHelper.createChannel(this)
    initFcm()
  }

  private fun initFcm()
  {
    try
    {
      val app = this
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (!task.isSuccessful) return@addOnCompleteListener
        val token = task.result ?: return@addOnCompleteListener
        Prefs.setFcmToken(app, token)
        // The upload is skipped before device registration and whenever the push-registered flag
        // is already set.
        if (Prefs.isRegistered(app) && !Prefs.isFcmRegistered(app))
        {
          scope.launch { ApiClient.registerFcmToken(app, token) }
        }
      }
    }
    catch (e: Exception)
    {
      // Exceptions thrown while setting up the token request are caught here, so the app keeps
      // running without push messaging.
      Log.w("C2R/FCM", "Firebase not configured: ${e.message}")
    }
  }
}
