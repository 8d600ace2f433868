package com.nordalio.api;

/**
 * The audio link's settings: how the SDK talks to the reader through the audio jack.
 * A new object holds the defaults an unknown device opens with. Buffer counts and sizes of 0
 * leave the choice to the library.
 */
public class AudioConnectionParams {
    /**
     * With the defaults, 44100 samples/s at 8 samples per bit carry 5512.5 bits/s.
     */
    private int samplesPerBit = 8;
    private int sampleRate = 44100;
    /**
     * Null means no filter.
     */
    private int[] sampleFilter;
    private boolean sendNonSymmetric;
    /**
     * The spelling is part of the JSON key DeviceInfo reads and writes
     * ("defeatMicFilteringThreshhold"); renaming the field changes that key.
     */
    private double defeatMicFilteringThreshhold;
    private int numInputBuffers;
    private int inputBufferSize;
    private int numOutputBuffers;
    private int outputBufferSize;

    public int getSamplesPerBit() { return samplesPerBit; }
    public void setSamplesPerBit(int samplesPerBit) { this.samplesPerBit = samplesPerBit; }

    public int getSampleRate() { return sampleRate; }
    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

    /**
     * Returns the array itself, so changing its elements changes this object's filter.
     */
    public int[] getSampleFilter() { return sampleFilter; }
    public void setSampleFilter(int[] sampleFilter) { this.sampleFilter = sampleFilter; }

    public boolean getSendNonSymmetric() { return sendNonSymmetric; }
    public void setSendNonSymmetric(boolean sendNonSymmetric) { this.sendNonSymmetric = sendNonSymmetric; }

    public double getDefeatMicFilteringThreshhold() { return defeatMicFilteringThreshhold; }
    public void setDefeatMicFilteringThreshhold(double threshhold) { this.defeatMicFilteringThreshhold = threshhold; }

    public int getNumInputBuffers() { return numInputBuffers; }
    public void debugSetNumInputBuffers(int numInputBuffers) { this.numInputBuffers = numInputBuffers; }

    public int getInputBufferSize() { return inputBufferSize; }
    public void debugSetInputBufferSize(int inputBufferSize) { this.inputBufferSize = inputBufferSize; }

    public int getNumOutputBuffers() { return numOutputBuffers; }
    public void debugSetNumOutputBuffers(int numOutputBuffers) { this.numOutputBuffers = numOutputBuffers; }

    public int getOutputBufferSize() { return outputBufferSize; }
    public void debugSetOutputBufferSize(int outputBufferSize) { this.outputBufferSize = outputBufferSize; }
}
