/*
 * Tests the update offer end to end on Robolectric. Each case writes a version file to a temporary
 * file, points a real AppUpdateChecker at that file's URI, and polls the main looper until a
 * dialog appears or the wait runs out. A versionCode of 2 must show the dialog, and its update
 * button must open the file's url; a versionCode of 1 must show nothing.
 */
package com.nordavio.nordavio

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Checks against a version file on this machine and waits for the check's thread to answer.
    private fun check(versionCode: Int): AlertDialog? {
        val file = File.createTempFile("version", ".json")
        file.deleteOnExit()
        file.writeText("{\"versionCode\": $versionCode, \"url\": \"https://downloads.example/nordavio.apk\"}")
        AppUpdateChecker(activity, file.toURI().toString()).check()
        // Forty rounds of 25 ms give the background thread about a second. Each round runs queued
        // UI work, so the block posted with runOnUiThread can build the dialog.
        repeat(40) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
        }
        return null
    }

    @Test
    fun newerVersionOffersTheUpdate() {
        val dialog = check(2)!!
        assertEquals(activity.getString(R.string.update_available_title), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.update_available_msg), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        val update = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.update_now), update.text)
        update.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://downloads.example/nordavio.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun installedVersionShowsNothing() {
        // Getting no dialog within the wait counts as no offer, so this case always uses the whole
        // second.
        assertNull(check(1))
    }
}
