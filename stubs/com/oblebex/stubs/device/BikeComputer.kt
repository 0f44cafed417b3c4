// Stand-in for the bike computer (or power meter), a device the app talks to over BLE. It advertises its name,
// keeps its ride files and the files the app sends it, and answers the app's commands as the app expects them:
// status FF 00 FF → 04 (idle) / 4B (riding); fetch 05 <name> <xor> → 06 / 12; "C" → header block
// (01 00 FF, 128 bytes "<name> <size>", CRC); ACK and "C" → 1 KiB data blocks with CRC-16/ARC (per-block ACK, or
// streamed with 55 AA <seq> headers in fast mode, NAK + seq to resume); EOT, NAK, EOT, ACK, 04 00 04. It takes
// files the way the app's FileSendHelper sends them, serves named files to FileReadHelper, applies settings
// frames, keeps its data pages and changes their cells and layouts (frame A3), clears its ride files, installs
// firmware sent to it (or fetched over its Wi-Fi), restarts into its firmware loader, keeps a log, lists its routes
// and stages, and reports battery, versions, time, Wi-Fi name, charge and storage from its state.
package com.oblebex.stubs.device

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class BikeComputer(override var name: String, override val mac: String, private val type: String) : RadioDevice {
    override val rssi = -55
    override var advertising = true
    override val scanRecord: ByteArray get() = byteArrayOf(2, 1, 6, (name.length + 1).toByte(), 9) + name.toByteArray()

    /** The ride files on the device, by name. */
    val files = linkedMapOf<String, ByteArray>()

    /** The files the app sent, by name. */
    val received = mutableMapOf<String, ByteArray>()

    var battery = 80
    var charge = 0
    var wifiName = ""
    var riding = false
    var timeSeconds: Long? = null
    val totalBytes = 4L * 1024 * 1024
    val firmwareVersion = "1.2.0"
    val hardwareVersion = "04"
    var softwareVersion = "2.0.1"
    private val advertisedName = name
    var settings = JSONObject().put("gender", 1).put("height", 178).put("weight", 72.0).put("ftp", 0).put("mhr", 0).put("birth", "")

    /**
     * Its data pages, by kind (the order of the app's kinds: ride pages, then workout pages), each with its layout
     * (pageType) and the data field ids of its cells. A workout's own fields (56, 59) stay in their cell: a swap that
     * would move one is refused.
     */
    val pages = JSONObject()
        .put("OUTDOOR_RIDE", JSONArray().put(page(1, 5, 1, 2, 3, 4, 5)).put(page(2, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)))
        .put("STAGE", JSONArray().put(page(3, 35, 59, 7, 6, 3, 2)))

    /** Whether the rider is asked before the app's unified info is applied (answered by [answerUnifiedInfo]). */
    var askBeforeUnifiedInfo = false

    /** The next data block goes out once with a wrong CRC. */
    var corruptNextBlock = false

    /** Every data block sent, as (sequence, whether its CRC was right). */
    val blocksSent = mutableListOf<Pair<Int, Boolean>>()

    private val fastMode = type in setOf("M3", "M1PRO", "M5", "M7", "P2", "P6")
    private val handler = Handler(Looper.getMainLooper())
    private var link: RadioDevice.Link? = null

    private enum class Out { IDLE, FILE_CHOSEN, HEADER_SENT, READY, SENDING, EOT_SENT, EOT_RESENT }

    private var out = Out.IDLE
    private var outName = ""
    private var outData = ByteArray(0)
    private var block = 0
    private var streamRun = 0

    private var inName: String? = null
    private var inSize = 0
    private var inData = java.io.ByteArrayOutputStream()

    val freeBytes: Long get() = totalBytes - files.values.sumOf { it.size.toLong() }

    /** Records a ride: a FIT file named for its start (yyyyMMddHHmmss) with [records] data bytes. */
    fun recordRide(start: String, records: Int) {
        files["$start.fit"] = fitFile(ByteArray(records) { (it * 7 + start.hashCode()).toByte() })
    }

    fun answerUnifiedInfo(confirm: Boolean) = sendFrame(UART_READ_WRITE, 0xB2, byteArrayOf(if (confirm) 1 else 0))

    override fun onConnect(link: RadioDevice.Link) {
        this.link = link
        out = Out.IDLE
    }

    override fun onDisconnect() {
        link = null
        streamRun++
    }

    override fun canNotify(serviceUuid: String, characteristicUuid: String) =
        characteristicUuid.lowercase() in setOf(UART_NOTIFY, UART_READ_WRITE)

    override fun onNotifyEnabled(characteristicUuid: String) {
        if (characteristicUuid.lowercase() != UART_READ_WRITE) return
        when (type) {
            "M5", "M7" -> {
                val wifi = wifiName.toByteArray()
                sendFrame(UART_READ_WRITE, 0x22, byteArrayOf(0, 0, wifi.size.toByte()) + wifi)
                sendFrame(UART_READ_WRITE, 0x23, byteArrayOf(0, 0, charge.toByte()))
            }
            "P6" -> sendFrame(UART_READ_WRITE, 0x02, ByteArray(8) + le(clock(), 4))
            "P2" -> sendFrame(UART_READ_WRITE, 0x64, ByteArray(18) + le(clock(), 4))
        }
    }

    private fun clock() = timeSeconds ?: (System.currentTimeMillis() / 1000)

    override fun read(serviceUuid: String, characteristicUuid: String): ByteArray? = when (characteristicUuid.lowercase()) {
        "00002a19-0000-1000-8000-00805f9b34fb" -> byteArrayOf(battery.toByte())
        "00002a26-0000-1000-8000-00805f9b34fb" -> firmwareVersion.toByteArray()
        "00002a27-0000-1000-8000-00805f9b34fb" -> hardwareVersion.toByteArray()
        "00002a28-0000-1000-8000-00805f9b34fb" -> softwareVersion.toByteArray()
        "00002a25-0000-1000-8000-00805f9b34fb" -> mac.toByteArray()
        else -> null
    }

    override fun onWrite(characteristicUuid: String, data: ByteArray) {
        val char = characteristicUuid.lowercase()
        val reply = if (char == UART_READ_WRITE) UART_READ_WRITE else UART_NOTIFY
        val first = data[0].toInt() and 0xFF
        when {
            inName != null -> receive(data)
            isFrame(data) -> onFrame(data)
            data.contentEquals(byteArrayOf(0xFF.toByte(), 0, 0xFF.toByte())) -> send(reply, byteArrayOf(if (riding) 0x4B else 0x04))
            first == 0x05 && data.size > 2 -> {
                outName = String(data, 1, data.size - 2)
                val content = if (outName == LIST_FILE) fileList() else files[outName]
                if (content == null) {
                    out = Out.IDLE
                    send(reply, byteArrayOf(0x12))
                } else {
                    outData = content
                    out = Out.FILE_CHOSEN
                    send(reply, byteArrayOf(0x06))
                }
            }
            data.size == 1 && first == 0x43 -> when (out) {
                Out.FILE_CHOSEN -> {
                    out = Out.HEADER_SENT
                    send(UART_NOTIFY, byteArrayOf(0x01, 0x00, 0xFF.toByte()) + crcBlock("$outName ${outData.size}".toByteArray().copyOf(128), true))
                }
                Out.READY -> startSending()
                else -> {}
            }
            data.size == 1 && first == 0x06 -> when (out) {
                Out.HEADER_SENT -> out = Out.READY
                Out.SENDING -> if (!fastMode) sendBlock(block + 1)
                Out.EOT_RESENT -> {
                    out = Out.IDLE
                    send(UART_NOTIFY, byteArrayOf(0x04, 0x00, 0x04))
                }
                else -> {}
            }
            data.size == 1 && first == 0x15 -> when (out) {
                Out.EOT_SENT -> {
                    out = Out.EOT_RESENT
                    send(UART_NOTIFY, byteArrayOf(0x04))
                }
                Out.SENDING -> sendBlock(block)
                else -> {}
            }
            data.size == 4 && first == 0x15 && out == Out.SENDING -> {
                val seq = (data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8) or ((data[3].toInt() and 0xFF) shl 16)
                stream(seq)
            }
            data.size == 1 && first == 0x1F -> {
                out = Out.IDLE
                streamRun++
            }
            data.size == 12 && first == 0x52 && data[1].toInt() == 0x4B ->
                timeSeconds = (2 until 10).fold(0L) { acc, i -> acc or ((data[i].toLong() and 0xFF) shl (8 * (i - 2))) }
            data.size == 133 && first == 0x01 -> {
                val header = String(data, 3, 128).trimEnd('\u0000').split(" ")
                inName = header[0]
                inSize = header[1].toInt()
                inData = java.io.ByteArrayOutputStream()
                send(UART_NOTIFY, byteArrayOf(0x06))
            }
        }
    }

    private fun fileList(): ByteArray =
        files.entries.joinToString("") { "${it.key} ${it.value.size}\r\n" }.toByteArray()

    private fun startSending() {
        out = Out.SENDING
        if (fastMode) stream(1) else sendBlock(1)
    }

    /** Fast mode: sends the blocks from [seq] on, one after another, then EOT. */
    private fun stream(seq: Int) {
        val run = ++streamRun
        fun next(i: Int) {
            if (run != streamRun || out != Out.SENDING) return
            if (sendBlock(i)) handler.postDelayed({ next(i + 1) }, BLOCK_GAP_MS)
        }
        next(seq)
    }

    /** Sends block [seq] (1-based), or EOT past the last one; false once EOT is sent. */
    private fun sendBlock(seq: Int): Boolean {
        block = seq
        val blocks = (outData.size + 1023) / 1024
        if (seq > blocks) {
            out = Out.EOT_SENT
            send(UART_NOTIFY, byteArrayOf(0x04))
            return false
        }
        val data = outData.copyOfRange((seq - 1) * 1024, minOf(outData.size, seq * 1024)).copyOf(1024)
        val good = !corruptNextBlock
        corruptNextBlock = false
        blocksSent += seq to good
        val header = if (fastMode) byteArrayOf(0x55, 0xAA.toByte()) + le(seq.toLong(), 3)
        else byteArrayOf(0x02, seq.toByte(), seq.inv().toByte())
        val whole = header + crcBlock(data, good)
        // a block starts a notification; the one that passes 1024 data bytes ends with the CRC
        var offset = 0
        while (offset < whole.size) {
            val end = if (whole.size - offset <= CHUNK + 2) whole.size else offset + CHUNK
            send(UART_NOTIFY, whole.copyOfRange(offset, end))
            offset = end
        }
        return true
    }

    /** An inbound file (FileSendHelper): blocks, then EOT. */
    private fun receive(data: ByteArray) {
        val first = data[0].toInt() and 0xFF
        if (data.size == 1 && first == 0x04) {
            val name = inName!!
            received[name] = inData.toByteArray().copyOf(inSize)
            inName = null
            send(UART_NOTIFY, byteArrayOf(0x06))
            // a firmware file (firmware_<type>_<version>.bin) is installed, which ends the firmware loader
            Regex("firmware_.+_(.+)\\.bin").matchEntire(name)?.let {
                softwareVersion = it.groupValues[1]
                this.name = advertisedName
            }
            if (name == UNIFIED_INFO) sendFrame(UART_READ_WRITE, 0xB1, byteArrayOf(if (askBeforeUnifiedInfo) 1 else 0))
            return
        }
        // a write shorter than a block header cannot be read
        if (data.size < 5) return send(UART_NOTIFY, byteArrayOf(0x15))
        val payload = data.copyOfRange(3, data.size - 2)
        val crc = ((data[data.size - 2].toInt() and 0xFF) shl 8) or (data[data.size - 1].toInt() and 0xFF)
        if (first == 0x02 && crc16(payload) == crc) {
            inData.write(payload)
            send(UART_NOTIFY, byteArrayOf(0x06))
        } else {
            send(UART_NOTIFY, byteArrayOf(0x15))
        }
    }

    /** Frame 04: its file count and free bytes. */
    private fun sendStorage() = sendFrame(UART_NOTIFY, 0x04, byteArrayOf(0, 0) + le(files.size.toLong(), 2) + le(freeBytes, 4))

    private fun onFrame(frame: ByteArray) {
        val payload = frame.copyOfRange(4, frame.size - 1)
        when (frame[1].toInt() and 0xFF) {
            0x11 -> if (payload.contentEquals(byteArrayOf(1))) {
                files.clear()
                sendStorage()
            }
            0x04 -> sendStorage()
            0x07 -> {
                val content = when (val path = String(payload)) {
                    "wifi/base_info.txt" -> baseInfo().toByteArray()
                    "m5_log/backtrace_file.elf" -> "$name $softwareVersion battery $battery%".toByteArray()
                    "route/list.txt" -> received.keys.filter { it.endsWith(".gpx") }.joinToString("\n").toByteArray()
                    "page_config/pages.json" -> JSONObject().put("pages", pages).toString().toByteArray()
                    "stage/list.txt" -> received.keys.filter { it.endsWith(".stage") }.joinToString("\n").toByteArray()
                    else -> received[path.substringAfterLast('/')] ?: ByteArray(0)
                }
                val parts = content.toList().chunked(200)
                if (parts.isEmpty()) sendFrame(UART_READ_WRITE, 0x07, le(0, 2) + le(0, 2))
                parts.forEachIndexed { i, part ->
                    sendFrame(UART_READ_WRITE, 0x07, le(i.toLong(), 2) + le(parts.size.toLong(), 2) + part.toByteArray())
                }
            }
            0xDF -> handler.post {
                // restarts into its firmware loader, advertising as such
                name = "${type}_DFU $softwareVersion"
                link?.drop()
                link = null
            }
            0xA5 -> {
                val release = JSONObject(String(payload))
                val online = wifiName.isNotEmpty()
                sendFrame(UART_READ_WRITE, 0xA5, byteArrayOf(if (online) 1 else 0))
                if (online) softwareVersion = release.getString("version")
            }
            0xA3 -> {
                val b = payload.map { it.toInt() and 0xFF }
                val page = pages.getJSONArray(pages.names()!!.getString(b[1])).getJSONObject(b[2])
                val ids = page.getJSONArray("pageIds")
                val status = when {
                    b[0] == 2 -> ACK.also { page.put("pageType", b[3]).put("pageIds", JSONArray(b.drop(5).take(b[4]))) }
                    b[5] == 0xFF -> ACK.also { ids.put(b[3], b[4]) }
                    b[4] in WORKOUT_FIELDS || b[6] in WORKOUT_FIELDS -> CHANGE_FAIL
                    else -> ACK.also { ids.put(b[3], b[6]).put(b[5], b[4]) }
                }
                sendFrame(UART_READ_WRITE, 0xA3, byteArrayOf(status.toByte()))
            }
            0xA1 -> {
                val changes = JSONObject(String(payload))
                changes.keys().forEach { settings.put(it, changes.get(it)) }
                sendFrame(UART_READ_WRITE, 0xA1, byteArrayOf(1))
            }
        }
    }

    private fun baseInfo() = JSONObject()
        .put("deviceInfo", JSONObject().put("wifi_name", wifiName).put("isWifiConnected", wifiName.isNotEmpty())
            .put("bat", battery).put("charge", charge).put("space", freeBytes).put("total_space", totalBytes))
        .put("settingInfo", settings).toString()

    private fun sendFrame(char: String, id: Int, payload: ByteArray) {
        val frame = byteArrayOf(0x5A, id.toByte()) + le(payload.size.toLong(), 2) + payload
        send(char, frame + frame.fold(0) { acc, b -> acc xor b.toInt() }.toByte())
    }

    private fun isFrame(data: ByteArray) = data.size >= 5 && data[0].toInt() == 0x5A &&
        data.size == 5 + ((data[2].toInt() and 0xFF) or ((data[3].toInt() and 0xFF) shl 8))

    private fun send(char: String, data: ByteArray) {
        handler.post { link?.notify(char, data) }
    }

    companion object {
        const val UART_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
        const val UART_READ_WRITE = "6e400004-b5a3-f393-e0a9-e50e24dcca9e"
        const val LIST_FILE = "filelist.txt"
        const val UNIFIED_INFO = "unified_info.txt"
        private const val CHUNK = 244
        private const val BLOCK_GAP_MS = 20L
        private const val ACK = 0x06
        private const val CHANGE_FAIL = 0x16
        private val WORKOUT_FIELDS = listOf(56, 59)

        private fun page(id: Int, pageType: Int, vararg ids: Int) =
            JSONObject().put("id", id).put("pageType", pageType).put("pageIds", JSONArray(ids.toList()))

        private fun le(value: Long, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }

        /** The data followed by its CRC-16/ARC, high byte first (a wrong one when not [good]). */
        private fun crcBlock(data: ByteArray, good: Boolean): ByteArray {
            val crc = crc16(data) xor if (good) 0 else 0xFFFF
            return data + byteArrayOf((crc shr 8).toByte(), crc.toByte())
        }

        fun crc16(data: ByteArray): Int = data.fold(0) { acc, b ->
            (0 until 8).fold(acc xor (b.toInt() and 0xFF)) { crc, _ -> if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }

        /** A FIT file around [records]: 14-byte header (".FIT"), the records, the file CRC (little-endian). */
        fun fitFile(records: ByteArray): ByteArray {
            val header = byteArrayOf(14, 0x20, 0x54, 0x08) + le(records.size.toLong(), 4) + ".FIT".toByteArray()
            val withHeaderCrc = header + le(crc16(header).toLong(), 2) + records
            return withHeaderCrc + le(crc16(withHeaderCrc).toLong(), 2)
        }
    }
}
