// Stand-in for the uni-app runtime that hosts the plug-in (the host program is not rebuilt): it makes
// the Activity, creates the module and its instance, calls the module's @UniJSMethod methods with
// their options and a callback, forwards the permission results the user gives, and runs the main
// looper as the app's main thread would. Every reply the module sends is kept, in order.
package unihost

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.alibaba.fastjson.JSONObject
import com.calnetro.uniplugin_bluetooth.UniPluginBluetooth
import com.calnetro.uniplugin_bluetooth.ViseBle
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import labelsim.MainThread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UniHost(
    /** The permissions the user grants when the app asks (and at install, for normal ones). */
    private val granted: Set<String>
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = UniPluginBluetooth().apply { mUniSDKInstance = UniModule.UniSDKInstance(activity) }
    val replies = ArrayList<Pair<String, JSONObject>>()
    private var answeredRequest: Any? = null

    init {
        // A new app process: the plug-in's process-wide Bluetooth holder starts empty.
        ViseBle::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Install-time permissions (the normal ones the manifest names) are granted with the app.
        shadowOf(activity.application).grantPermissions(*granted.filter { it in INSTALL_TIME }.toTypedArray())
    }

    /** Calls the module's JS method as the runtime does; the replies it sends while the app runs on. */
    fun call(method: String, options: JSONObject?): List<JSONObject> {
        val first = replies.size
        val target = UniPluginBluetooth::class.java.getMethod(method, JSONObject::class.java, UniJSCallback::class.java)
        check(target.isAnnotationPresent(UniJSMethod::class.java)) { "$method is not a JS method" }
        target.invoke(module, options, object : UniJSCallback {
            override fun invoke(data: Any) {
                replies.add(method to data as JSONObject)
            }

            override fun invokeAndKeepAlive(data: Any) {
                replies.add(method to data as JSONObject)
            }
        })
        answerPermissionRequest()
        MainThread.run(ROUNDS)
        return replies.subList(first, replies.size).map { it.second }
    }

    /** The phone's Bluetooth switch, as the user sets it. */
    fun setBluetooth(on: Boolean) {
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(on)
    }

    /** The user answers the permission dialog; the runtime hands the result to the module. */
    private fun answerPermissionRequest() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answeredRequest) return
        answeredRequest = request
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions.filter { it in granted }.toTypedArray())
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }


    companion object {
        private const val ROUNDS = 40
        private val INSTALL_TIME = setOf("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
    }
}
