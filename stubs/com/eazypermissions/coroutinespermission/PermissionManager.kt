// Replacement for com.eazypermissions' coroutinespermission PermissionManager (the library is not
// served): requestPermissions suspends until Android answers. When every permission is held it
// answers PermissionGranted at once; otherwise a headless fragment added to the activity asks for
// them (Fragment.requestPermissions), receives the outcome through the activity's
// onRequestPermissionsResult, removes itself and resumes the caller with the result.
package com.eazypermissions.coroutinespermission

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.eazypermissions.common.model.PermissionResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PermissionManager {

    suspend fun requestPermissions(
        activity: AppCompatActivity, requestCode: Int, vararg permissions: String
    ): PermissionResult {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return PermissionResult.PermissionGranted
        }
        return suspendCancellableCoroutine { continuation ->
            val fragment = PermissionFragment()
            fragment.onResult = { continuation.resume(it) }
            activity.supportFragmentManager.beginTransaction().add(fragment, PermissionFragment::class.java.name).commitNow()
            fragment.requestPermissions(permissions, requestCode)
        }
    }

    class PermissionFragment : Fragment() {
        var onResult: ((PermissionResult) -> Unit)? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            val result = when {
                grantResults.isEmpty() -> PermissionResult.PermissionDenied
                denied.isEmpty() -> PermissionResult.PermissionGranted
                denied.any { shouldShowRequestPermissionRationale(it) } -> PermissionResult.ShowRational
                else -> PermissionResult.PermissionDeniedPermanently
            }
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
            onResult?.invoke(result)
        }
    }
}
