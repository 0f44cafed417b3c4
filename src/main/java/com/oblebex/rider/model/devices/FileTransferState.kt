/*
 * Names the stages of a device file transfer, plus idle and error states.
 */
package com.oblebex.rider.model.devices

enum class FileTransferState {
    STATE_INIT,
    STATE_GET_DEVICE_STATUS,
    STATE_GET_FITS_REQ,
    STATE_START_TRANSFERRING_FITS,
    STATE_TRANSFERRING_FITS,
    STATE_PENDING_END_OF_FILE,
    STATE_END_OF_FILE,
    STATE_IDLE,
    STATE_ERROR
}
