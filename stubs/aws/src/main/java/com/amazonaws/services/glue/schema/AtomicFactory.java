// Stand-in for the catalog's schema library: the atomic type of a type code.
package com.amazonaws.services.glue.schema;

import com.amazonaws.services.glue.schema.types.DataType;

public class AtomicFactory {

    public static DataType getType(TypeCode typeCode) {
        return new DataType(typeCode);
    }
}
