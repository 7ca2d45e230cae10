// Stand-in for the host SDK's com.mirorix.sj.utils.Util (the host SDK is not served): the array
// lookup plug-ins use to answer isSupportMethod.
package com.mirorix.sj.utils;

public class Util {

    public static boolean contain(String[] values, String value) {
        if (values == null || value == null) {
            return false;
        }
        for (String v : values) {
            if (value.equals(v)) {
                return true;
            }
        }
        return false;
    }
}
