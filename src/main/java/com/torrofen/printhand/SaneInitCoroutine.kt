package com.torrofen.printhand

import com.torrofen.scanning.sane.Sane

/**
 * Only closes Sane; nothing is opened here.
 */
internal suspend fun saneInitCoroutine() {
    Sane.close()
}
