// Stand-in for Aspose.Email's MapiPropertyCollection (the library is served by no registry here): properties by id.
package com.aspose.email;

import java.util.HashMap;

public class MapiPropertyCollection extends HashMap<Integer, MapiProperty> {

    /** The property with the tag's id (the tag's upper 16 bits), whatever type the tag names; null if absent. */
    public MapiProperty get_Item(long tag) {
        return get((int) (tag >>> 16));
    }
}
