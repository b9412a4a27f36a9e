/*
 * Holds the site root used to recognise app links, the default start page and the log tag.
 */
package com.braletix.black.exchanger

object Constants {
    const val DEFAULT_URL = "https://exchange.example/"
    const val POSSIBLE_ROOT = "https://exchange.example"
    const val TAG = "coinsblacktag"
}
