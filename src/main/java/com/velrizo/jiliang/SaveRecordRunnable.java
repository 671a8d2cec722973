package com.velrizo.jiliang;

/**
 * Holds the five values captured at construction and passes them unchanged to bridge.saveRecordNow
 * when run; value5 is a nullable Double.
 */
public final class SaveRecordRunnable implements Runnable {
    private final MainActivity.Bridge bridge;
    private final double value1;
    private final double value2;
    private final double value3;
    private final double value4;
    private final Double value5;

    public SaveRecordRunnable(MainActivity.Bridge bridge, double value1, double value2, double value3, double value4, Double value5) {
        this.bridge = bridge;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
    }

    @Override
    public void run() {
        bridge.saveRecordNow(value1, value2, value3, value4, value5);
    }
}
