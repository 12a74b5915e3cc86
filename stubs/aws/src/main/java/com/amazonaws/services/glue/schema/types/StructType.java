// Stand-in for the catalog's schema library: a struct is its list of fields.
package com.amazonaws.services.glue.schema.types;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StructType {
    private List<Field> fields;
}
