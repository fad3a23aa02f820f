package com.renlato.sdk.bluetooth_framework.base;

import java.util.List;
import java.util.UUID;

/**
 * Plain data holder for one discovered GATT service; every field is public and set by the caller.
 */
public class BLEGattService {

    public UUID ServiceUUID;

    /**
     * The characteristic UUIDs, in the order the stack lists them.
     */
    public List<UUID> CharacteristicUUIDs;
}
