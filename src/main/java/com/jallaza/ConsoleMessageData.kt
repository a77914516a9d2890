package com.jallaza

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A message that the page sends through window.campusDevice.sendMessage. data holds the download
 * key for downloadCancel and downloadOpen; version is sent with every message and not read.
 */
@Serializable
data class ConsoleMessageData(
    val type: String,
    val url: String,
    val version: JsonElement,
    val data: String = ""
)
