// Stand-in for Google Fit's DataSet: the data points of one data type.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final DataType type;
    private final List<DataPoint> points = new ArrayList<>();

    public DataSet(DataType type) {
        this.type = type;
    }

    public void add(int value) {
        points.add(new DataPoint(type.field, new Value(value)));
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }
}
