/*
 * Reads and writes the three update-code UUIDs as strings in private preferences. get starts from
 * a new Uuid and uses each built-in value as the default for its key, so a store holding only some
 * keys gives a mix of saved and built-in values.
 */
package com.sollavel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the update-code UUIDs in the "uuid" preferences; keys that were never saved give the
 * defaults of a new Uuid.
 */
public class UuidManager {
    private static final String PREF_NAME = "uuid";
    private static final String KEY_SERVICE = "update_code_service";
    private static final String KEY_RESP = "resp_indication_characteristic";
    private static final String KEY_WRITE = "write_code_request_characteristic";

    private final SharedPreferences pref;

    public UuidManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public Uuid get() {
        Uuid uuid = new Uuid();
        // UUID.fromString throws IllegalArgumentException on a string that is not a UUID; save,
        // the only writer here, stores UUID.toString output.
        uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(pref.getString(KEY_SERVICE, uuid.getUUID_UPDATE_CODE_SERVICE().toString())));
        uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(pref.getString(KEY_RESP, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())));
        uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(pref.getString(KEY_WRITE, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())));
        return uuid;
    }

    public void save(Uuid uuid) {
        // commit writes to disk on the calling thread before it returns.
        pref.edit()
                .putString(KEY_SERVICE, uuid.getUUID_UPDATE_CODE_SERVICE().toString())
                .putString(KEY_RESP, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())
                .putString(KEY_WRITE, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())
                .commit();
    }
}
