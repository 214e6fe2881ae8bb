package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx (no registry serves it): feature extraction settings. */
public class FeatureConfig {
    private int sampleRate = 16000;
    private int featureDim = 80;
    private float dither;

    public void setSampleRate(int value) {
        sampleRate = value;
    }

    public void setFeatureDim(int value) {
        featureDim = value;
    }

    public void setDither(float value) {
        dither = value;
    }
}
