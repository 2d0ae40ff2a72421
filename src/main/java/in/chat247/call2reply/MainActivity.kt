/*
 * Hosts the Compose UI. On first launch and on each later intent, it stores any "instance_id" and
 * "chat_id" extras in Prefs as the pending chat.
 */
package `in`.chat247.call2reply

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity()
{
  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    handleChatIntent(intent)
    setContent { App() }
  }

  override fun onNewIntent(intent: Intent)
  {
    super.onNewIntent(intent)
    // setIntent makes later reads of intent return this new intent rather than the launch intent.
    setIntent(intent)
    handleChatIntent(intent)
  }

  private fun handleChatIntent(intent: Intent?)
  {
    val instId = intent?.getStringExtra("instance_id") ?: return
    val chatId = intent.getStringExtra("chat_id") ?: return
    // If either extra is missing or empty, any earlier pending chat is left unchanged.
    if (instId.isNotEmpty() && chatId.isNotEmpty())
    {
      Prefs.setPendingChat(this, instId, chatId)
    }
  }
}
