/*
 * Wraps the Permiso library so callers get one yes/no answer to a permission request. Requests go
 * through the Permiso singleton and collapse its result set into a single Boolean callback, while
 * the grant check reads current state through ContextCompat without prompting.
 */
package nl.elteren

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.greysonparrelli.permiso.Permiso

class Permission
{
	companion object
	{
		/**
		 * Check if permission has been granted
		 */
		fun hasPermission(context: Context, permission: String): Boolean
		{
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
		}

		/**
		 * Request permissions, optionally showing a rationale dialog when title and message are given
		 */
		@JvmStatic
		@Deprecated(message = "Use extension function on activity instead")
		fun request(
			permissions: Array<String>,
			permissionGranted: (Boolean) -> Unit,
			rationaleTitle: String?,
			rationaleMessage: String?,
			rationaleButton: String?
		) {
			val permiso = Permiso.getInstance()
			permiso.requestPermissions(object : Permiso.IOnPermissionResult
			{
				override fun onPermissionResult(resultSet: Permiso.ResultSet)
				{
					// False if any requested permission was denied.
					permissionGranted(resultSet.areAllPermissionsGranted())
				}

				override fun onRationaleRequested(callback: Permiso.IOnRationaleProvided, vararg permissions: String?)
				{
					// Without both title and message no dialog is shown and the request proceeds
					// at once; the button text may be null.
					if (rationaleTitle != null && rationaleMessage != null)
						permiso.showRationaleInDialog(rationaleTitle, rationaleMessage, rationaleButton, callback)
					else
						callback.onRationaleProvided()
				}
			}, *permissions)
		}
	}
}
