package com.sollavel;

import java.util.UUID;

/**
 * The three UUIDs of the 3-byte/7-byte "update code" service. A new instance holds the built-in
 * defaults; UuidManager keeps the ones saved from the setting screen.
 */
public class Uuid {
    /**
     * Defaults used whenever the preferences hold nothing; UuidManager overwrites them through the
     * setters.
     */
    private UUID UUID_UPDATE_CODE_SERVICE = UUID.fromString("0000fec0-0000-1000-8000-00805f9b34fb");
    private UUID UUID_RESP_INDICATION_CHARACTERISTIC = UUID.fromString("0000fec1-0000-1000-8000-00805f9b34fb");
    private UUID UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = UUID.fromString("0000fec2-0000-1000-8000-00805f9b34fb");

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return UUID_UPDATE_CODE_SERVICE;
    }

    /**
     * Setters store whatever they are given; a null here would make UuidManager.save fail on
     * toString().
     */
    public void setUUID_UPDATE_CODE_SERVICE(UUID uuid) {
        UUID_UPDATE_CODE_SERVICE = uuid;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return UUID_RESP_INDICATION_CHARACTERISTIC;
    }

    public void setUUID_RESP_INDICATION_CHARACTERISTIC(UUID uuid) {
        UUID_RESP_INDICATION_CHARACTERISTIC = uuid;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return UUID_WRITE_CODE_REQUEST_CHARACTERISTIC;
    }

    public void setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID uuid) {
        UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = uuid;
    }
}
