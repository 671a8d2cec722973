package com.velrizo.jiliang;

/**
 * Holds the five values captured at construction and passes them unchanged to bridge.saveRecordNow
 * when run; error is a nullable Double.
 */
public final class SaveRecordRunnable implements Runnable {
    private final MainActivity.Bridge bridge;
    private final double liquid;
    private final double dispenser;
    private final double volume;
    private final double temperature;
    private final Double error;

    public SaveRecordRunnable(MainActivity.Bridge bridge, double liquid, double dispenser, double volume, double temperature, Double error) {
        this.bridge = bridge;
        this.liquid = liquid;
        this.dispenser = dispenser;
        this.volume = volume;
        this.temperature = temperature;
        this.error = error;
    }

    @Override
    public void run() {
        bridge.saveRecordNow(liquid, dispenser, volume, temperature, error);
    }
}
