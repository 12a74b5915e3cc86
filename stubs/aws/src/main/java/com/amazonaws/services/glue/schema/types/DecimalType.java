// Stand-in for the catalog's schema library: a decimal type with its precision and scale.
package com.amazonaws.services.glue.schema.types;

import com.amazonaws.services.glue.schema.TypeCode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DecimalType extends DataType {

    private static final int MAX_PRECISION = 38;

    private int precision;
    private int scale;

    private DecimalType() {
        super(TypeCode.DECIMAL);
    }

    // The third argument is always false at the callers and nothing reads it back
    public DecimalType(int precision, int scale, boolean unused) {
        this();
        this.precision = precision;
        this.scale = scale;
    }

    public static int getMaxPrecision() {
        return MAX_PRECISION;
    }
}
