/*
 * Holds the constants the rider app uses to talk to its Bluetooth device and to keep device files
 * locally: directory and file names, GATT service and characteristic UUIDs, one-byte command IDs
 * and op codes, transfer block sizes, timeouts and lists of setting IDs. Callers inline the
 * compile-time consts, so reading one never initializes the object. Only the non-const vals
 * (BASE_DIR_PATH, the four lists and LAP_CMD_ID) trigger initialization, and that reads
 * ContextProvider.applicationContext, which must already be set.
 */
package com.oblebex.rider.repo

import com.oblebex.rider.base.ContextProvider

internal object BleConfig {

    /**
     * Absolute path of the app's private files directory, computed once when the object is
     * initialized; the *_DIR and file-name constants below are bare relative names, not full
     * paths.
     */
    val BASE_DIR_PATH: String = ContextProvider.applicationContext.filesDir.absolutePath
    const val M5_LOG_DIR = "m5_log"
    const val M5_LOG_NAME = "backtrace_file.elf"

    const val WIFI_DIR = "wifi"
    const val WIFI_INFO = "wifi_info.txt"
    const val WIFI_BASE_INFO = "base_info.txt"

    const val PAGE_CONFIG_DIR = "page_config"
    const val PAGE_CONFIG_NAME = "data_field_params.json"
    /** The device's pages (M5PageConfig), read from PAGE_CONFIG_DIR. */
    const val PAGE_CONFIG_PAGES = "pages.json"

    // controller characteristic
    const val UUID_SERVICE_RIDE_STATION = "00001826-0000-1000-8000-00805f9b34fb"

    /**
     * Vendor UART service; its three characteristics share this base and differ only in the end of
     * the first group: 0001 service, 0002 write, 0003 notify, 0004 read-write.
     */
    const val UUID_SERVICE_UART = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E"

    const val UUID_CHARACTER_UART_WRITE = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E"

    const val UUID_CHARACTER_UART_NOTIFY = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E"

    const val UUID_CHARACTER_UART_READ_WRITE = "6E400004-B5A3-F393-E0A9-E50E24DCCA9E"

    const val UUID_CHARACTER_MACHINE_CONTROL = "00002ad9-0000-1000-8000-00805f9b34fb"

    const val UUID_CHARACTER_LEFT_RIGHT_BALANCE_NOTIFY = "00002a63-0000-1000-8000-00805f9b34fb"

    const val UUID_CHARACTER_INDOOR_BIKE_DATA_NOTIFY = "00002ad2-0000-1000-8000-00805f9b34fb"

    // device info
    const val UUID_SERVICE_DEVICE_INFO = "0000180A-0000-1000-8000-00805F9B34FB"
    const val UUID_CHARACTER_DEVICE_INFO_SERIAL_NUMBER =
        "00002a25-0000-1000-8000-00805f9b34fb"
    const val UUID_CHARACTER_DEVICE_INFO_HARDWARE_VERSION =
        "00002a27-0000-1000-8000-00805f9b34fb"
    const val UUID_CHARACTER_DEVICE_INFO_FIRMWARE_VERSION =
        "00002a26-0000-1000-8000-00805f9b34fb"
    const val UUID_CHARACTER_DEVICE_INFO_SOFTWARE_VERSION =
        "00002a28-0000-1000-8000-00805f9b34fb"

    const val UUID_SERVICE_LEFT_RIGHT_BALANCE = "00001818-0000-1000-8000-00805f9b34fb"

    const val UUID_SERVICE_HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb"
    const val UUID_CHARACTER_HEART_RATE = "00002a37-0000-1000-8000-00805f9b34fb"

    /**
     * The device-info and battery UUIDs are upper case while the rest are lower case, so match
     * these strings case-insensitively, as UUID.fromString does, never with plain string equality.
     */
    const val UUID_SERVICE_DEVICE_BATTERY = "0000180F-0000-1000-8000-00805F9B34FB"
    const val UUID_CHARACTER_DEVICE_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb"

    // ID
    const val M5_ID_WIFI_COMMAND = 0x21
    const val M5_ID_WIFI_REPORT = 0x22


    const val OP_CODE_STATUS_REQ_TO_HOST = 0xFF
    /**
     * SOH, STX, EOT, ACK and NAK carry the ASCII control values of the same names. Some bytes have
     * more than one meaning here: 0x04 for EOT and IDLE, 0x06 for ACK and
     * FILE_TRANSFERRING_FILE_FROM_HOST, 0x15 for NAK and DEVICE_ERROR_PARSE_FAIL. The command or
     * channel decides which meaning applies.
     */
    const val OP_CODE_SOH = 0x01          // 请求发送Send File Name Response
    const val OP_CODE_STX = 0x02          // 请求发送1K文件
    const val OP_CODE_EOT = 0x04
    const val OP_CODE_FETCH_FILE_REQ_TO_HOST = 0x05
    const val OP_CODE_FETCH_FILE_REQ_TO_CONTROLLER = 0x07
    const val OP_CODE_NAK = 0x15
    const val OP_CODE_ACK = 0x06
    const val OP_CODE_ABORT_TRANSFERRING_FROM_CONTROLLER = 0x1F  // 发送 文件 中断
    const val OP_CODE_DEVICE_STORAGE = 0x0A                       // 设备storage report
    const val OP_CODE_REMAIN_STORAGE_REQ = 0x09                   // storage 信息请求
    const val OP_CODE_FILE_TRANSFERRING_FILE_FROM_HOST = 0x06
    const val OP_CODE_FILE_TRANSFERRING_FILE_FROM_CONTROLLER = 0x08 // device 开始接收后向app请求到第几包
    // wifi 信息
    const val M5_ID_WIFI_UPGRADE_COMMAND = 0xA5   // wifi 升级
    const val M5_TYPE_WIFI_CONNECT = 0x01         // wifi连接
    const val M5_TYPE_WIFI_DISCONNECT = 0x02      // wifi断开
    const val M5_TYPE_WIFI_DELETE = 0x03          // wifi 删除
    const val M5_ID_CHARGE = 0x24                 // charge

    // PageConfig
    const val M5_ID_PAGE_CONFIG_COMMAND = 0xA3
    const val PAGE_CONFIG_EDIT = 0x01
    const val PAGE_CONFIG_LAYOUT = 0x02

    const val M5_ID_CHARGE_REPORT = 0x23

    // other setting
    const val M5_ID_OTHER_SETTING_COMMAND = 0xA1

    // offline map
    const val M5_ID_OFFLINE_MAP_COMMAND = 0xA4


    // uart 采用命令字区分, 和微控分开
    const val OP_CODE_RIDE = 0x4B        // 开启骑行, 关闭amt, 开启数据记录
    const val OP_CODE_IDLE = 0x04        // 关闭骑行, 开启amt, 关闭数据记录

    const val OP_CODE_DEVICE_ERROR = 0x11
    const val OP_CODE_DEVICE_ERROR_NO_FILE = 0x12
    const val OP_CODE_DEVICE_ERROR_OOM = 0x13
    const val OP_CODE_DEVICE_ERROR_BUSY = 0x14
    const val OP_CODE_DEVICE_ERROR_PARSE_FAIL = 0x15
    const val OP_CODE_CHANGE_FAIL = 0x16

    const val OP_CODE_DELETE_FILE_REQ = 0x0D  // 删除请求命令
    const val OP_CODE_DELETE_FILE_RSP = 0x0E   // 删除反馈命令

    const val OP_DOWNLOAD_MAP = 0xED    // 地图下载

    const val OP_NO_WIFI = 0xEE         // wifi 不可用

    // 发送给微控的文件名
    const val SEND_FILE_NAME_CMD = 0xEF

    // 蓝牙文件传输大小
    const val SOH_SIZE = 128
    /**
     * Payload sizes for the SOH and STX block kinds: 128 versus 1024 bytes, so one STX block holds
     * as much as eight SOH blocks.
     */
    const val STX_SIZE = 1024

    const val CONNECT_WIFI_TIMEOUT = 8000L


    const val P2_ID_TIME_COMMAND = 0x64
    const val P6_ID_TIME_COMMAND = 0x02
    const val P6_ID_STORAGE_COMMAND = 0x04

    const val TIMEOUT = 5000L

    const val BATTERY_LOW_THRESHOLD = 20

    /**
     * Lists cannot be const, so these vals, like LAP_CMD_ID below, live on the object, and reading
     * any of them forces initialization, including the BASE_DIR_PATH lookup.
     */
    val STAGE_CONFIG = listOf(59, 56)
    val FTP_CONFIG = listOf(31, 32)
    val MHR_CONFIG = listOf(25, 26)
    val FTP_WEIGHT_CONFIG = listOf(33)

    val LAP_CMD_ID = 47
}
