package org.evvonor.recompiled

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.hardware.input.InputManager
import android.os.Looper
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInputEvent

/** Reads and taps the screen by its texts, as a user would. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/** The texts shown under this view. */
fun View.texts(): List<String> =
    all().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }

val Activity.screen: View get() = window.decorView

fun Activity.shows(text: String) = screen.texts().any { text in it }

private fun Activity.target(text: String): View {
    var view: View = screen.all().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
    while (!view.isClickable && !view.isLongClickable) view = view.parent as View
    return view
}

fun Activity.tap(text: String) {
    target(text).let { if (it.isEnabled) it.performClick() }
    idle()
}

fun Activity.longTap(text: String) {
    target(text).performLongClick()
    idle()
}

/** The value shown beside a row's label. */
fun Activity.value(label: String): String {
    val name = screen.all().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }
    val row = name.parent as ViewGroup
    return (row.getChildAt(1) as TextView).text.toString()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main thread run until [done], for work that ends on another thread. */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Answers the picker the activity opened last with [data], as the user picking it. */
fun Activity.answer(data: Intent) {
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, data)
    idle()
}

/** Starts the service the activity asked for last, as Android does. */
inline fun <reified S : Service> Activity.runService(): S =
    Robolectric.buildService(S::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1).get()

val dialog: Dialog get() = ShadowDialog.getLatestDialog()

/** Picks an entry of the list dialog shown last. */
fun choose(item: String) {
    val list = (dialog as AlertDialog).listView
    list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == item }, 0)
    idle()
}

fun confirm() {
    (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** What a device and an install give: Vulkan, shared storage, the device's ABI and a native library folder. */
fun device(abi: String = "arm64-v8a") {
    val app = RuntimeEnvironment.getApplication()
    ShadowEnvironment.addExternalDir("sdcard")
    shadowOf(app.packageManager).addSystemAvailableFeature(FeatureInfo().apply {
        name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION
        version = 0x401000
    })
    ShadowBuild.setSupportedAbis(arrayOf(abi))
    app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }.path
}

fun launch(): LauncherActivity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

/** A pad Android lists as connected, with joystick axes (axis to its range's minimum) and keys. */
fun pad(id: Int, vararg axes: Pair<Int, Float>, keys: IntArray = intArrayOf(KeyEvent.KEYCODE_BUTTON_A)): InputDevice {
    val builder = InputDeviceBuilder.newBuilder().setId(id).setName("Pad $id").setVendorId(0x045e).setProductId(id)
        .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
    for ((axis, min) in axes) builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, min, 1f, 0f, 0f, 0f)
    val device = builder.build()
    val input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java))
    input.addInputDevice(device)
    input.addInputDeviceKeys(id, keys)
    return device
}

/** Robolectric gives an event its device only when told, as Android does from the event's device id. */
private fun <E : InputEvent> E.from(d: InputDevice) = also { Shadow.extract<ShadowInputEvent>(it).setDevice(d) }

fun key(d: InputDevice, code: Int, down: Boolean) = KeyEvent(0, 0, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
    code, 0, 0, d.id, 0, 0, InputDevice.SOURCE_GAMEPAD).from(d)

fun move(d: InputDevice, vararg values: Pair<Int, Float>): MotionEvent = MotionEvent.obtain(0, 0,
    MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()),
    arrayOf(MotionEvent.PointerCoords().apply { for ((axis, v) in values) setAxisValue(axis, v) }),
    0, 0, 1f, 1f, d.id, 0, InputDevice.SOURCE_JOYSTICK, 0).from(d)
