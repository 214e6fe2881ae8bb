/*
 * Setters only store values, and no method here reads them back.
 */
package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx: which model and tokens to load and how. */
public class OnlineModelConfig {
    private OnlineZipformer2CtcModelConfig zipformer2Ctc = new OnlineZipformer2CtcModelConfig();
    private String tokens = "";
    private int numThreads = 1;
    private boolean debug;
    private String provider = "cpu";

    public void setZipformer2Ctc(OnlineZipformer2CtcModelConfig value) {
        zipformer2Ctc = value;
    }

    public void setTokens(String value) {
        tokens = value;
    }

    public void setNumThreads(int value) {
        numThreads = value;
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    public void setProvider(String value) {
        provider = value;
    }
}
