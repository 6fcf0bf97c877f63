package com.solbevo.vdi.provider.api.enums;

public enum ProviderResourceIdType {
    PID, //To indicate if the provider resource identifier is of type PID
    NAME //To indicate if the provider resource identifier is of type Name
}
