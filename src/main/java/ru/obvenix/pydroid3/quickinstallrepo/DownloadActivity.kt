/*
 * Reads an OBB version code from the launching intent and compares it with the code this build
 * carries. On a match, it either copies an OBB file that is already present into each OBB
 * directory on a background thread, or asks PipOBBHelper to fetch it. In both cases the activity
 * closes when the work is done. Lower codes show a dialog that cannot be cancelled and sends the
 * user to the app settings screen or the store page. Other codes send the user to this app's store
 * page.
 */
package ru.obvenix.pydroid3.quickinstallrepo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.concurrent.thread

class DownloadActivity : AppCompatActivity() {

	/**
	 * Set only when the version codes match, so it stays null on every dialog path and onDestroy
	 * must allow for that.
	 */
	private var obbHelper: PipOBBHelper? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_download)

		// A missing intent, extras or key all give VERSION_UNKNOWN. The branches below exclude -1
		// by name because -1 / 1000 is 0 in integer division and would otherwise pass as a code
		// below 1000.
		val versionCode: Int = intent?.extras?.getInt("obb_version_code", VERSION_UNKNOWN) ?: VERSION_UNKNOWN
		if (BuildConfig.OBB_VERSION_CODE == versionCode) {
			val obbHelper = PipOBBHelper(this)
			this.obbHelper = obbHelper
			if (obbHelper.OBBAvailable())
			{
				val progress = MyProgressDialog(this)
				progress.setMessage(getString(R.string.obb_moving))
				progress.show()

				// Copy the OBB file into every OBB directory that does not have it yet
				thread {
					val src = obbHelper.filePath()
					obbDirs.forEach { dir ->
						val destFile = dir.absolutePath + File.separator + obbHelper.fileName()
						// Existing copies are skipped, so a rerun never copies onto a file that is
						// already there; a failed copy is deleted.
						if (!File(destFile).exists()) {
							dir.mkdirs()
							runCatching { File(src).copyTo(File(destFile)) }.onFailure { File(destFile).delete() }
						}
					}
					// The dialog is dismissed on the main thread only after every directory has
					// been tried.
					runOnUiThread {
						progress.dismiss()
						finish()
					}
				}
			}
			else
			{
				// The lambda is the completion callback that closes the activity.
				obbHelper.getOBBFile({
					finish()
				}, versionCode, true)
			}
		} else if (1 > versionCode / 1000 && versionCode != VERSION_UNKNOWN) {
			// Version codes below 1000 come from an installation that has to be reinstalled
			AlertDialog.Builder(this)
					.setTitle(R.string.need_reinstall_pydroid_title)
					.setMessage(R.string.need_reinstall_pydroid_message)
					.setPositiveButton(R.string.need_reinstall_pydroid_positive) { _, _ ->
						val intent = Intent()
						// Opens the system details screen for the Pydroid 3 package.
						intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
						intent.data = Uri.fromParts("package", PYDROID_3_PACKAGE_ID, null)
						startActivity(intent)
						finish()
					}
					.setCancelable(false)
					.show()
		} else if (BuildConfig.OBB_VERSION_CODE > versionCode && versionCode != VERSION_UNKNOWN) {
			// Reached by codes from 1000 up to just below this build's code, for example 1500
			// against 2000.
			AlertDialog.Builder(this)
					.setTitle(R.string.need_update_title)
					.setMessage(R.string.need_update_message_pydroid)
					.setPositiveButton(R.string.need_update_positive) { _, _ ->
						openUrl("https://play.google.com/store/apps/details?id=$PYDROID_3_PACKAGE_ID")
						finish()
					}
					.setCancelable(false)
					.show()
		} else {
			// Reached by a code above this build's code, or by a missing code unless the build
			// code is itself -1.
			AlertDialog.Builder(this)
					.setTitle(R.string.need_update_title)
					.setMessage(R.string.need_update_message)
					.setPositiveButton(R.string.need_update_positive) { _, _ ->
						openUrl("https://play.google.com/store/apps/details?id=ru.obvenix.pydroid3.quickinstallrepo")
						finish()
					}
					.setCancelable(false)
					.show()
		}

	}

	override fun onDestroy() {
		// Forwards the end of the lifecycle to the helper, if one was created.
		obbHelper?.onDestroy()
		super.onDestroy()
	}

	private fun openUrl(url: String) {
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
	}

	companion object {
		const val PYDROID_3_PACKAGE_ID = "ru.obvenix.pydroid3"
		const val VERSION_UNKNOWN = -1
	}
}
