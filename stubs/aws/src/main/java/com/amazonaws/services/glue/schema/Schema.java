// Stand-in for the catalog's schema library: a schema is its root struct.
package com.amazonaws.services.glue.schema;

import com.amazonaws.services.glue.schema.types.StructType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Schema {
    private StructType root;
}
