// Stand-in for Aspose.Email's part collections (the library is served by no registry here).
package com.aspose.email;

import java.util.ArrayList;

public class AttachmentCollection<T extends AttachmentBase> extends ArrayList<T> {

    public T get_Item(int index) {
        return get(index);
    }
}
