package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx: the text recognised so far. */
public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
