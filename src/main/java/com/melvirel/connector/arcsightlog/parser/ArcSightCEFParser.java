/*
 * Turns CEF log lines into one map per non-blank line. The seven pipe-separated header fields are
 * stored under fixed names, and the extension after the seventh pipe is cut into key=value pairs.
 * It finds the pair boundaries by marking the last space before each '=' sign. Escaped equals
 * signs are masked before the cut and restored afterwards, so they never split a pair.
 */
package com.melvirel.connector.arcsightlog.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArcSightCEFParser {
    private static final Logger log = LoggerFactory.getLogger(ArcSightCEFParser.class);

    /**
     * Blank or null lines produce no map, so output positions need not match input positions. Any
     * exception is logged and the maps built so far are returned; a null list gives an empty list.
     */
    public static List<Map<String, String>> CEFToMapConverter(List<String> rawDataList) {

        List<Map<String, String>> rawMapList = new ArrayList<>();
        try {
            for (String tempData : rawDataList) {
                Map<String, String> tempmap = new HashMap<>();
                if (!StringUtils.isBlank(tempData)) {
                    // First get the ArcSight mandatory CEF Header fields from the raw data.
                    int i = StringUtils.ordinalIndexOf(tempData, "|", 7);
                    String header = tempData.substring(0, i + 1);
                    String headerarry[] = header.split("\\|");
                    // split drops trailing empty strings, so empty Name and severity fields leave
                    // fewer than seven parts and skip every header key.
                    if (headerarry.length >= 7) {
                        tempmap.put("Version", headerarry[0]);
                        tempmap.put("Device Vendor", headerarry[1]);
                        tempmap.put("Device Product", headerarry[2]);
                        tempmap.put("Device Version", headerarry[3]);
                        tempmap.put("Signature ID", headerarry[4]);
                        tempmap.put("Name", headerarry[5]);
                        tempmap.put("severity", headerarry[6]);
                    }

                    // Rest of the CEF message after the CEF headers.
                    String ordata = tempData.substring(i + 1);
                    // Replace all escaped \= signs with ~equalto~
                    ordata = StringUtils.replace(ordata, "\\=", "~equalto~");
                    StringBuffer markedData = new StringBuffer(ordata);
                    // Mark the last space before each '=' as the boundary between key=value pairs.
                    int eqp = 0;
                    int spp = 0;
                    for (int j = 0; j < markedData.length(); j++) {
                        char c = markedData.charAt(j);
                        if (c == '=') {
                            eqp = j;
                        }
                        if (c == ' ') {
                            spp = j;
                        }
                        // After a replacement the buffer is nine characters longer, and j
                        // continues inside the inserted marker, which holds no '=' or space.
                        if (eqp != 0 && spp != 0 && spp < eqp) {
                            markedData = markedData.replace(spp, spp + 1, "~splitter~");
                            eqp = 0;
                            spp = 0;
                        }
                    }
                    String[] newDataArray = markedData.toString().split("~splitter~");
                    for (String record : newDataArray) {
                        if (record != null && record.length() > 0) {
                            // A record without '=', or ending in '=', gets an empty value. A later
                            // duplicate key overwrites an earlier one, header names included.
                            // Masked signs come back as a plain '=' without the backslash.
                            String keyvalue[] = record.split("=");
                            if (keyvalue.length > 1) {
                                tempmap.put(keyvalue[0].trim(), keyvalue[1].trim().replaceAll("~equalto~", "="));
                            } else if (keyvalue.length == 1) {
                                tempmap.put(keyvalue[0].trim(), "");
                            }
                        }
                    }

                    rawMapList.add(tempmap);
                }
            }

            return rawMapList;

        } catch (Exception e) {
            log.error("Error:", e);
        }
        return rawMapList;
    }
}
