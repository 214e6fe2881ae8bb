package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx: the model file's asset path. */
public class OnlineZipformer2CtcModelConfig {
    private String model = "";

    public void setModel(String value) {
        model = value;
    }

}
