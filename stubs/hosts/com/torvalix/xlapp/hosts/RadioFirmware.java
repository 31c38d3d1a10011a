/*
 * Placeholder for the radio's firmware-update answers (frames starting 0x7B and the
 * [0xAA, 0x01, 0x40, ...] ROM commands), written elsewhere: RadioStandIn routes those frames here.
 * This version answers nothing.
 */
package com.torvalix.xlapp.hosts;

class RadioFirmware {

    private final RadioStandIn radio;

    RadioFirmware(RadioStandIn radio) {
        this.radio = radio;
    }

    /** Answers a firmware frame from the app as the radio does. */
    void answer(byte[] frame) {
    }
}
