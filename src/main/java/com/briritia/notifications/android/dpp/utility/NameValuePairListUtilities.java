/*
 * Looks up entries in a NameValuePair list by name, ignoring case and taking the first match.
 * containsName reports whether a name is present. valueForName returns the value and throws
 * IllegalArgumentException when the name is absent, so containsName serves as the check when a
 * name may be missing.
 */
package com.briritia.notifications.android.dpp.utility;

import java.util.List;

import org.apache.http.NameValuePair;

public class NameValuePairListUtilities {

    protected NameValuePairListUtilities() {
    }

    public static boolean containsName(List<NameValuePair> list, String name) {
        boolean result = false;
        for (NameValuePair nvp : list) {
            String itemName = nvp.getName();
            if (itemName.compareToIgnoreCase(name) == 0) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static String valueForName(List<NameValuePair> list, String name) {
        for (NameValuePair nvp : list) {
            String itemName = nvp.getName();
            if (itemName.compareToIgnoreCase(name) == 0) {
                return nvp.getValue();
            }
        }

        throw new IllegalArgumentException("list doesn't contain an instance matching param name = " + name);
    }


}
