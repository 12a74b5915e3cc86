// Stand-in for the catalog's schema library: a field's type, named by its type code; decimals carry more.
package com.amazonaws.services.glue.schema.types;

import com.amazonaws.services.glue.schema.TypeCode;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "typeCode",
        visible = true, defaultImpl = DataType.class)
@JsonSubTypes(@JsonSubTypes.Type(value = DecimalType.class, name = "DECIMAL"))
public class DataType {
    private TypeCode typeCode;
}
