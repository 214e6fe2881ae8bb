/*
 * Setters only store values, and no method here reads them, so these settings change nothing in
 * decoding.
 */
package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx: recognizer settings. */
public class OnlineRecognizerConfig {
    private FeatureConfig featConfig = new FeatureConfig();
    private OnlineModelConfig modelConfig = new OnlineModelConfig();
    private boolean enableEndpoint;
    private String decodingMethod = "greedy_search";
    private int maxActivePaths = 4;
    private String ruleFsts = "";

    public void setFeatConfig(FeatureConfig value) {
        featConfig = value;
    }

    public void setModelConfig(OnlineModelConfig value) {
        modelConfig = value;
    }

    public void setEnableEndpoint(boolean value) {
        enableEndpoint = value;
    }

    public void setDecodingMethod(String value) {
        decodingMethod = value;
    }

    public void setMaxActivePaths(int value) {
        maxActivePaths = value;
    }

    public void setRuleFsts(String value) {
        ruleFsts = value;
    }
}
