/*
 * Turns a list of property items into a JSON-like object string, recursing into nested bags.
 */
package com.solbevo.vdi.servercommon.util;

import com.solbevo.vdi.mfwj.PropertyItem;

import java.util.List;

public class PropertyBagUtils {
    public String flattenForJson(List<PropertyItem> elements) {
        boolean first = true;
        StringBuilder json = new StringBuilder("{");
        for (PropertyItem item : elements) {
            // Items after the first get a leading comma, e.g. a="x" and bag b={c="y"} give {
            // "a":"x", "b": { "c":"y" } }.
            json.append(String.format("%s \"%s\":", first ? "" : ",", item.getName()));
            if (item.isBinary()) {
                json.append(String.format("\"%s\"", bytesToHex(item.getBinaryByteArray())));
            } else if (item.isBag()) {
                json.append(String.format(" %s", flattenForJson(item.getBag().getElements())));
            } else {
                json.append(String.format("\"%s\"", item.getText()));
            }
            first = false;
        }
        json.append(" }");
        return json.toString();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
