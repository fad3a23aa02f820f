/*
 * Product models, passed to CharacteristicHandle and kept in its PType field.
 */
package com.renlato.sdk.beacon.model;

public enum ProductType {

    Unknown,
    TZ_BC01,
    TZ_BC02,
    TZ_ED01,
    TZ_TT3901
}
