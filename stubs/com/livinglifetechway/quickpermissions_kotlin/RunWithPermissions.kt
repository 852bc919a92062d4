// Stand-in for QuickPermissions-Kotlin's runWithPermissions: runs the block at once when every
// permission is held, otherwise asks for the missing ones through a headless child fragment and
// runs the block only if all of them are granted.
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun Fragment.runWithPermissions(vararg permissions: String, callback: () -> Unit): Any? {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
        return callback()
    }
    val request = PermissionsRequestFragment()
    request.permissions = missing.toTypedArray()
    request.callback = callback
    childFragmentManager.beginTransaction()
        .add(request, PermissionsRequestFragment::class.java.name)
        .commitNowAllowingStateLoss()
    return null
}

/** Headless fragment that asks for permissions once and removes itself when answered. */
class PermissionsRequestFragment : Fragment() {

    internal var permissions: Array<String> = emptyArray()
    // Lost if the fragment is recreated; the block then does not run.
    internal var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            @Suppress("DEPRECATION")
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val block = callback
        callback = null
        // A refusal only drops the block; QuickPermissions by default shows a rationale and, on
        // permanent denial, a settings dialog.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            block?.invoke()
        }
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    private companion object {
        const val REQUEST_CODE = 0x7E51
    }
}
