package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

/**
 * Stand-in for sherpa-onnx's streaming recognizer. No model can be had here, so the words are
 * what the run says was spoken (system property "sherpa.spoken"); they are revealed as audio is
 * decoded, a quarter second per character, and like a streaming decoder it holds back the last
 * character until the input is finished. A stream that received no audio recognises nothing.
 */
public class OnlineRecognizer {
    private static final float SECONDS_PER_CHAR = 0.25f;
    private final OnlineRecognizerConfig config;
    private boolean released;

    /**
     * The config is stored but never read, unlike the real recognizer, which loads its model and
     * tokens from it.
     */
    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) {
        this.config = config;
    }

    public OnlineStream createStream(String hotwords) {
        if (released) throw new IllegalStateException("recognizer released");
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return stream.decodedSamples < stream.acceptedSamples;
    }

    public void decode(OnlineStream stream) {
        stream.decodedSamples = stream.acceptedSamples;
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        String spoken = System.getProperty("sherpa.spoken", "");
        if (stream.decodedSamples <= 0 || spoken.isEmpty()) return new OnlineRecognizerResult("");
        if (stream.finished) return new OnlineRecognizerResult(spoken);
        int heard = (int) (stream.decodedSamples / (stream.sampleRate * SECONDS_PER_CHAR));
        return new OnlineRecognizerResult(spoken.substring(0, Math.min(heard, spoken.length() - 1)));
    }

    public void release() {
        released = true;
    }
}
