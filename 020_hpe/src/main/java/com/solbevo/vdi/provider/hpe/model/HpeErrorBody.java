/*
 * Holds the msg, error and error_description fields of an error body; toString prints them.
 */
package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class HpeErrorBody {
    private String msg;
    private String error;
    private String error_description;
}
