/*
 * Stand-in for RxPermissions (not served here): emits true when the permission is held, else asks
 * the system through the activity's ActivityResultRegistry and emits its answer.
 */
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.reactivex.rxjava3.core.Observable

class RxPermissions(private val fragment: Fragment) {
    fun request(permission: String): Observable<Boolean> {
        val activity = fragment.requireActivity()
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        return Observable.create { emitter ->
            var launcher: ActivityResultLauncher<String>? = null
            launcher = activity.activityResultRegistry.register(
                "rxpermissions:$permission", ActivityResultContracts.RequestPermission()
            ) { granted ->
                launcher?.unregister()
                emitter.onNext(granted)
                emitter.onComplete()
            }
            launcher.launch(permission)
        }
    }
}
