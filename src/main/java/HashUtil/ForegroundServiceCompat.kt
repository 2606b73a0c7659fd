/*
 * Promotes a service to the foreground on API 29+ with the keep-alive notification id, taking the
 * service types from the service's manifest entry.
 */
package HashUtil

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundServiceCompat {
    /** Notification id of the keep-alive service, as on the pre-29 path. */
    private const val NOTIFICATION_ID = 9205

    @JvmStatic
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }
}
