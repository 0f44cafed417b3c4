// Stand-in for FastBle's BleException (com.clj.fastble, not served): why a Bluetooth operation failed.
package com.clj.fastble.exception

class BleException(val code: Int, val description: String) {
    override fun toString() = "BleException { code=$code, description='$description' }"
}
