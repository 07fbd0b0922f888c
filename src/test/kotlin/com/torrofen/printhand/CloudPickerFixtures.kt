package com.torrofen.printhand

import app.util2.PreferencesKt
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment

/** The bytes of Report.pdf in the folder [fillCloudFolder] makes. */
val reportPdf = "%PDF-1.4 report".toByteArray()

/** The folder the cloud picker tests' stand-ins serve: Report.pdf, photo.jpg and Trips/plan.txt. */
fun TemporaryFolder.fillCloudFolder() {
    newFile("Report.pdf").writeBytes(reportPdf)
    newFile("photo.jpg").writeBytes(byteArrayOf(1, 2))
    newFolder("Trips")
    newFile("Trips/plan.txt").writeText("plan")
}

/** Points the app's clients for [hosts] at the loopback stand-in at [url] (the cloud settings "host:<name>"). */
fun pointHostsAt(url: String, vararg hosts: String) {
    // Every host gets its own "host:" key, and all of them hold the same url.
    PreferencesKt.getCloudPreferences(RuntimeEnvironment.getApplication()).edit()
        .apply { hosts.forEach { putString("host:$it", url) } }.commit()
}
