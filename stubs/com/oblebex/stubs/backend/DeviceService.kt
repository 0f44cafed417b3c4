// Part of the backend stand-in (see BackendServer): the devices' ride files (kept per device, a file it cannot read
// as FIT refused with 1006004), satellite data for each kind of device, firmware releases and beta channels, and
// file downloads.
package com.oblebex.stubs.backend

import java.security.SecureRandom

class DeviceService(private val server: BackendServer) {
    class Upload(val id: Long, val deviceName: String, val fileName: String, val bytes: ByteArray, val damaged: Boolean)

    private val uploads = mutableListOf<Upload>()
    private val files = mutableMapOf<String, ByteArray>()
    private val ephemerisTime = mutableMapOf<String, Long>()
    private val installedEphemeris = mutableMapOf<String, Long>()
    private val firmware = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val betaGroups = mutableMapOf<String, Int>()

    /** Publishes a firmware release for a kind of device ("M3", "M5", …; "beta<group>" for a beta channel). */
    @Synchronized
    fun publishFirmware(deviceType: String, version: String, notes: String = "") {
        val name = "firmware_${deviceType}_$version.bin"
        files[name] = ByteArray(4096).also { SecureRandom().nextBytes(it) }
        firmware.getOrPut(deviceType) { mutableListOf() } +=
            mapOf("name" to name, "url" to "files/$name", "fileSize" to 4096L, "version" to version, "updateContent" to notes)
    }

    /** Puts a device into a beta channel. */
    @Synchronized
    fun setBetaGroup(deviceName: String, group: Int) {
        betaGroups[deviceName] = group
    }

    /** The ride files uploaded for [deviceName]. */
    @Synchronized
    fun uploadsOf(deviceName: String): List<Upload> = uploads.filter { it.deviceName == deviceName }

    /** Publishes new satellite data for a kind of device ("HD" or "DF"). */
    @Synchronized
    fun publishEphemeris(type: String) {
        files["ephemeris_$type.bin"] = ByteArray(2048).also { SecureRandom().nextBytes(it) }
        ephemerisTime[type] = System.currentTimeMillis()
    }

    /** The file the server offers under [name]. */
    @Synchronized
    fun file(name: String): ByteArray? = files[name]

    fun register() = with(server) {
        listOf("HD", "DF").forEach { publishEphemeris(it) }
        listOf("M1", "ROCK-M1", "M2", "M3", "M1PRO", "M5", "M7", "P2", "P6").forEach { publishFirmware(it, "2.0.1") }
        route("device/fit/records") { call ->
            val names = call.body.getAsJsonArray("fileNames").map { it.asString }
            names.map { name ->
                val upload = uploads.lastOrNull { it.deviceName == call.string("deviceSn") && it.fileName == name && !it.damaged }
                mapOf("fileName" to name, "status" to if (upload != null) 1 else 0, "appActivity" to upload?.let { record(it) })
            }
        }
        route("device/fit/upload") { call ->
            val name = call.query["fileName"].orEmpty()
            if (!isFit(call.raw)) throw ApiError(FIT_PARSE_FAIL, "The file is not a FIT file")
            record(Upload(uploads.size + 1L, call.query["deviceName"].orEmpty(), name, call.raw, false).also { uploads += it })
        }
        route("device/fit/error-upload") { call ->
            record(Upload(uploads.size + 1L, call.query["deviceName"].orEmpty(), call.query["fileName"].orEmpty(), call.raw, true).also { uploads += it })
        }
        route("device/gnss/info") { call -> gnssInfo(call.string("type"), call.string("deviceName")) }
        route("device/gnss/save") { call ->
            installedEphemeris[call.string("deviceName")] = ephemerisTime[call.string("type")] ?: 0L
            gnssInfo(call.string("type"), call.string("deviceName"))
        }
        route("device/firmware/latest") { call ->
            firmware[call.string("deviceType")]?.maxWithOrNull(compareBy(VERSION_ORDER) { it["version"] as String })
                ?: throw ApiError(UNKNOWN_TYPE, "No firmware for ${call.string("deviceType")}")
        }
        route("device/beta/group") { call -> mapOf("groupType" to (betaGroups[call.string("deviceName")] ?: 0)) }
        route("device/firmware/beta") { call -> firmware["beta${call.body.get("groupType").asInt}"].orEmpty() }
        route("files/*") { call -> files[call.path.substringAfter("files/")] ?: throw ApiError("404", "No such file") }
    }

    private fun record(upload: Upload) = mapOf("id" to upload.id, "fileName" to upload.fileName, "isDelete" to 0)

    private fun gnssInfo(type: String, deviceName: String): Map<String, Any> {
        val published = ephemerisTime[type] ?: throw ApiError(UNKNOWN_TYPE, "No satellite data for $type")
        val current = installedEphemeris[deviceName] == published
        return mapOf(
            "url" to "files/ephemeris_$type.bin", "updateTime" to java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(published),
            "update" to !current,
            "isHour" to false, "remainDay" to if (current) EPHEMERIS_DAYS else 0,
        )
    }

    /** A FIT file: its header (".FIT"), as many record bytes as the header says, and a right file CRC. */
    private fun isFit(bytes: ByteArray): Boolean {
        if (bytes.size < 14 || String(bytes, 8, 4) != ".FIT") return false
        val headerSize = bytes[0].toInt() and 0xFF
        val dataSize = (0 until 4).fold(0L) { acc, i -> acc or ((bytes[4 + i].toLong() and 0xFF) shl (8 * i)) }
        if (bytes.size.toLong() != headerSize + dataSize + 2) return false
        val crc = (bytes[bytes.size - 2].toInt() and 0xFF) or ((bytes[bytes.size - 1].toInt() and 0xFF) shl 8)
        return crc16(bytes.copyOf(bytes.size - 2)) == crc
    }

    private fun crc16(data: ByteArray): Int = data.fold(0) { acc, b ->
        (0 until 8).fold(acc xor (b.toInt() and 0xFF)) { crc, _ -> if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
    }

    companion object {
        const val FIT_PARSE_FAIL = "1006004"
        const val UNKNOWN_TYPE = "1006001"
        private const val EPHEMERIS_DAYS = 7
        private val VERSION_ORDER = Comparator<String> { a, b ->
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
        }
    }
}
