/*
 * Scores a night from 0 to 100: up to 50 points for total duration and up to 25, 10 and 15 for the
 * deep, light and REM shares, each from bandScore. Example: 450 minutes with 90 deep, 225 light
 * and 100 REM gives shares of 20%, 50% and 22%, all ideal, for 100.
 */
package com.example.ycblesdkdemo;

final class SleepScoreCalculator {
    private SleepScoreCalculator() {
    }

    static int calculate(int sleepMinutes, int deepMinutes, int lightMinutes, int remMinutes) {
        if (sleepMinutes <= 0) {
            return 0;
        }
        int deep = Math.max(0, deepMinutes);
        int light = Math.max(0, lightMinutes);
        int rem = Math.max(0, remMinutes);
        float sleepBase = Math.max(1, sleepMinutes);
        float durationScore = bandScore(sleepMinutes, 420f, 540f, 360f, 660f, 50f);
        float deepScore = bandScore(deep * 100f / sleepBase, 15f, 25f, 0f, 45f, 25f);
        float lightScore = bandScore(light * 100f / sleepBase, 45f, 60f, 20f, 70f, 10f);
        float remScore = bandScore(rem * 100f / sleepBase, 20f, 25f, 0f, 45f, 15f);
        return Math.max(0, Math.min(100, Math.round(durationScore + deepScore + lightScore + remScore)));
    }

    /**
     * Full points inside the ideal band, falling linearly to zero at the hard limits; e.g. 390
     * minutes scores 50 × 30 / 60 = 25.
     */
    private static float bandScore(float value, float idealMin, float idealMax, float hardMin, float hardMax, float maxScore) {
        if (value >= idealMin && value <= idealMax) {
            return maxScore;
        }
        if (value < idealMin) {
            if (value <= hardMin) return 0f;
            return maxScore * (value - hardMin) / Math.max(0.001f, idealMin - hardMin);
        }
        if (value >= hardMax) return 0f;
        return maxScore * (hardMax - value) / Math.max(0.001f, hardMax - idealMax);
    }
}
