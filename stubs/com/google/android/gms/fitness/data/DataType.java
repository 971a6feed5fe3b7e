// Stand-in for Google Fit's DataType: the kind of fitness data and the field it holds.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);
    final Field field;

    private DataType(Field field) {
        this.field = field;
    }
}
