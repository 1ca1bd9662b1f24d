package com.lorsavia.android.HealthDataManagement.util;

/**
 * Circular buffer of the last size samples. Slots not yet written count as zero in the average.
 */
public class MovingAverage {
    /** Size of the sample array */
    private int size = 4;
    
    /** The sample array */
    private float[] samples;
    
    /** Current position in the array */
    private int index = 0;

    /**
     * Constructor.
     * 
     * @param sampleSize The size of the rolling sample space to use.
     */
    public MovingAverage(int sampleSize) {
        size = sampleSize;
        // sampleSize must be at least 1. With 0, addSample throws and average returns NaN.
        samples = new float[size];
    }

    /**
     * Add a sample value and get the average.
     * 
     * @param value The value to add.
     * @return The average value.
     */
    public float addAndAverage(float value) {
        addSample(value);
        return average();
    }
    
    /**
     * Add a sample value.
     * 
     * @param value
     */
    public void addSample(float value) {
        samples[index++] = value;
        // Wraps back to the oldest slot, e.g. with size 4 the fifth sample overwrites the first.
        if (index > (samples.length - 1)) {
            index = 0;
        }
    }

    /**
     * Reset the samples to zero.
     */
    public void clear() {
        index = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.0f;
        }
    }
    
    /**
     * Fill all the samples with the same value.
     * 
     * @param value The value to set all the samples to.
     */
    public void fillWith(float value) {
        // Resetting the index makes the next sample overwrite slot 0.
        index = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = value;
        }
    }
    
    /**
     * Get the average of the samples.
     * 
     * @return The average of the current samples.
     */
    public float average() {
        float sum = 0.0f;
        for (float f : samples) {
            sum += f;
        }
        // Always divides by the full length, e.g. size 4 with one sample of 8 gives 2.
        return sum / samples.length;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }
}
