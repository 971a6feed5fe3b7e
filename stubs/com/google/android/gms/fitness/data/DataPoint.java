// Stand-in for Google Fit's DataPoint: one reading of a data type's field.
package com.google.android.gms.fitness.data;

public final class DataPoint {
    private final Field field;
    private final Value value;

    DataPoint(Field field, Value value) {
        this.field = field;
        this.value = value;
    }

    public Value getValue(Field f) {
        if (f != field) {
            throw new IllegalArgumentException("field not in data type");
        }
        return value;
    }
}
