/*
 * Lets an activity request permissions directly, checking that it is a PermisoActivity before
 * delegating to the deprecated static request.
 */
package nl.elteren

import androidx.appcompat.app.AppCompatActivity
import com.greysonparrelli.permiso.PermisoActivity

fun AppCompatActivity.requestPermissions(
    permissions: Array<String>,
    permissionGranted: (Boolean) -> Unit,
    rationaleTitle: String? = null,
    rationaleMessage: String? = null,
    rationaleButton: String? = null
) {
    // Any other activity type throws at once, before any request is made.
    if(this !is PermisoActivity)
        throw IllegalArgumentException("Activity must derive from PermisoActivity")

    Permission.request(permissions, permissionGranted, rationaleTitle, rationaleMessage, rationaleButton)
}
