/*
 * Exposes the device location as lifecycle-aware LiveData. When an observer becomes active, it
 * asks for fine location permission, and the permission callback registers for fused-provider
 * updates. When no active observers remain, onInactive unregisters the same callback. Each result
 * is copied into a new Location that becomes the value.
 */
package com.jaldavia.app

import android.Manifest
import android.annotation.SuppressLint
import android.location.Location
import android.os.Build
import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.greysonparrelli.permiso.PermisoActivity
import nl.elteren.requestPermissions

class LocationLiveData(private val activity: PermisoActivity) : LiveData<Location>() {

	private val fusedClient: FusedLocationProviderClient by lazy {
		LocationServices.getFusedLocationProviderClient(activity)
	}

	private val locationCallback = object : LocationCallback() {
		override fun onLocationResult(locationResult: LocationResult) {
			locationResult.lastLocation.let { it ->
				val lat = it.latitude
				val lon = it.longitude
				// Only latitude and longitude are carried over; accuracy, time and the provider
				// name of the fix are dropped.
				val let = Location("LocationLiveData").apply {
					latitude = lat
					longitude = lon
				}
				// Setting value needs the main thread; callbacks arrive on the looper that was
				// current when the permission callback registered them.
				value = let
			}
		}
	}

	@SuppressLint
	override fun onActive() {
		super.onActive()

		val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
		} else {
			arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
		}
		activity.requestPermissions(permission, { _ ->
			val locationRequest = LocationRequest().apply {
				// Updates come at most every 5 seconds, and only after the device has moved at
				// least 1000 metres.
				setSmallestDisplacement(1000F)
				setFastestInterval(5000L)
				setInterval(5000L)
				setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			}
			fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
		})
	}

	override fun onInactive() {
		fusedClient.removeLocationUpdates(locationCallback)
	}
}
