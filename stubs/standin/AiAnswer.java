/*
 * Builds the reply line by line: the question, or a default chosen by mode, then one line for each
 * latest value above zero judged against fixed limits, a note when none was sent, and an image
 * summary, all joined with newlines.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the AI model behind /api/ai/consult (none can be had here): it answers only from
 * the request's own data, the question, the latest synced values and an attached image, in the
 * language the request asks for.
 */
final class AiAnswer {
    private AiAnswer() {
    }

    static String answer(JSONObject body) {
        boolean en = "en".equals(body.optString("language"));
        JSONObject latest = body.optJSONObject("latest") == null ? new JSONObject() : body.optJSONObject("latest");
        String question = body.optString("question").trim();
        if (question.isEmpty()) {
            question = "today_report".equals(body.optString("mode"))
                    ? (en ? "Today's health report" : "今日健康报告")
                    : (en ? "Health analysis" : "健康分析");
        }
        List<String> lines = new ArrayList<>();
        lines.add((en ? "Question: " : "您的问题：") + question);
        int heart = latest.optInt("heartRate");
        if (heart > 0) {
            String level = heart < 60 ? (en ? "below" : "低于") : heart > 100 ? (en ? "above" : "高于") : (en ? "within" : "处于");
            lines.add(en ? "Heart rate " + heart + " bpm is " + level + " the 60-100 range."
                    : "心率 " + heart + " 次/分，" + level + "60-100 的正常范围。");
        }
        int systolic = latest.optInt("systolic");
        int diastolic = latest.optInt("diastolic");
        if (systolic > 0 && diastolic > 0) {
            boolean high = systolic >= 140 || diastolic >= 90;
            lines.add(en ? "Blood pressure " + systolic + "/" + diastolic + " mmHg is " + (high ? "high." : "not high.")
                    : "血压 " + systolic + "/" + diastolic + " mmHg，" + (high ? "偏高。" : "未见偏高。"));
        }
        double oxygen = latest.optDouble("bloodOxygen", 0);
        if (oxygen > 0) {
            lines.add(en ? "SpO2 " + format(oxygen) + "% is " + (oxygen < 95 ? "low." : "normal.")
                    : "血氧 " + format(oxygen) + "%，" + (oxygen < 95 ? "偏低。" : "正常。"));
        }
        double temperature = latest.optDouble("temperature", 0);
        if (temperature > 0) {
            lines.add(en ? "Temperature " + format(temperature) + " °C." : "体温 " + format(temperature) + "℃。");
        }
        int sleep = latest.optInt("sleepMinutes");
        if (sleep > 0) {
            lines.add(en ? "Sleep " + sleep / 60 + "h " + sleep % 60 + "min" + (sleep < 420 ? ", less than 7 hours." : ".")
                    : "睡眠 " + sleep / 60 + "小时" + sleep % 60 + "分" + (sleep < 420 ? "，少于7小时。" : "。"));
        }
        if (lines.size() == 1) lines.add(en ? "No synced values were sent." : "本次请求没有已同步的数据。");
        JSONObject image = body.optJSONObject("image");
        if (image != null) {
            lines.add(en ? "Image received: " + image.optString("mime") + ", " + image.optInt("pixelWidth") + "x" + image.optInt("pixelHeight") + ", " + image.optInt("byteSize") + " bytes."
                    : "已收到图片：" + image.optString("mime") + "，" + image.optInt("pixelWidth") + "x" + image.optInt("pixelHeight") + "，" + image.optInt("byteSize") + " 字节。");
        }
        return String.join("\n", lines);
    }

    private static String format(double value) {
        return Math.abs(value - Math.round(value)) < 0.05 ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.1f", value);
    }
}
