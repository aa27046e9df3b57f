package foreground

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/** Runs work in the foreground, shown by its notification. */
class ForegroundRequest(val context: Context, val id: Int, val notification: Notification) {
    /**
     * Posting again with an id that is already shown replaces that notification.
     */
    fun start() {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
