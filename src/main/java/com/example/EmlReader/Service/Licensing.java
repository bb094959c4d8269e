package com.example.EmlReader.Service;

import org.springframework.stereotype.Service;

/**
 * The product's own licence. Nothing activates a full licence, so this is the demo edition:
 * a fixed number of items is converted per folder or archive.
 */
@Service
public class Licensing {

    /** Items converted per folder or archive in the demo edition. */
    private static final int DEMO_CONVERSION_LIMIT = 25;

    /** The number of items converted per folder or archive; -1 when the licence is expired or not active. */
    public int getConversionLimit() {
        return DEMO_CONVERSION_LIMIT;
    }

    /** Whether the licence still lets the item at this path in. */
    public boolean checkItemStatusOnAdd(String path) {
        return getConversionLimit() != -1;
    }
}
