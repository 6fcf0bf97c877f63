package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostOperationCleanupManagerOperationActivity.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <simpleType name="HostOperationCleanupManagerOperationActivity">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="vmotion"/>
 *     <enumeration value="nfc"/>
 *     <enumeration value="create"/>
 *   </restriction>
 * </simpleType>
 * </pre>
 * 
 */
@XmlType(name = "HostOperationCleanupManagerOperationActivity")
@XmlEnum
public enum HostOperationCleanupManagerOperationActivity {

    /**
     * JAXB binds through these annotation literals, while value() and fromValue use the
     * constructor string. Changing one without the other makes them disagree.
     */
    @XmlEnumValue("vmotion")
    VMOTION("vmotion"),
    @XmlEnumValue("nfc")
    NFC("nfc"),
    @XmlEnumValue("create")
    CREATE("create");
    private final String value;

    HostOperationCleanupManagerOperationActivity(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive linear search over all constants. Null or unknown text throws
     * IllegalArgumentException.
     */
    public static HostOperationCleanupManagerOperationActivity fromValue(String v) {
        for (HostOperationCleanupManagerOperationActivity c: HostOperationCleanupManagerOperationActivity.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
