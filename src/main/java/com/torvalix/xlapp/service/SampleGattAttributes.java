/*
 * Holds the GATT service, characteristic and descriptor UUIDs as strings so other code can refer
 * to them by constant; all four share the Bluetooth base UUID and differ only in the 16-bit short
 * value.
 */
package com.torvalix.xlapp.service;

/**
 * 信标 GATT 的 UUID 常量。
 * The radio's real UUIDs are unknown; these are the TI CC254x "SimpleBLEPeripheral" ones
 * (service FFF0, notify FFF4, write FFF1). A simulated peripheral must use the same values.
 */
public class SampleGattAttributes {
    /** 信标服务 */
    public static final String SERVICE_GATT = "0000fff0-0000-1000-8000-00805f9b34fb";
    /** 通知特征（信标 → 手机） */
    public static final String CHARACTERISTIC_READ = "0000fff4-0000-1000-8000-00805f9b34fb";
    /** 写特征（手机 → 信标） */
    public static final String CHARACTERISTIC_WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
    /** Client Characteristic Configuration Descriptor (CCCD) */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private SampleGattAttributes() {
    }
}
