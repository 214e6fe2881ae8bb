/*
 * Only counts samples; the audio itself is not kept.
 */
package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx: the audio one utterance has received. */
public class OnlineStream {
    long acceptedSamples;
    long decodedSamples;
    int sampleRate = 16000;
    boolean finished;

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.sampleRate = sampleRate;
        acceptedSamples += samples.length;
    }

    public void inputFinished() {
        finished = true;
    }

    public void release() {
        acceptedSamples = 0;
        decodedSamples = 0;
    }
}
