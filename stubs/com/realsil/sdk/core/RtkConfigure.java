/*
 * Builder values are copied once into final fields; logTag defaults to empty.
 */
package com.realsil.sdk.core;

/** Stand-in for the OTA SDK: the logging settings MyApplication hands to RtkCore. */
public final class RtkConfigure {
    private final boolean debugEnabled;
    private final boolean printLog;
    private final String logTag;

    private RtkConfigure(Builder builder) {
        this.debugEnabled = builder.debugEnabled;
        this.printLog = builder.printLog;
        this.logTag = builder.logTag;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isPrintLog() {
        return printLog;
    }

    public String getLogTag() {
        return logTag;
    }

    public static final class Builder {
        private boolean debugEnabled;
        private boolean printLog;
        private String logTag = "";

        public Builder debugEnabled(boolean value) {
            debugEnabled = value;
            return this;
        }

        public Builder printLog(boolean value) {
            printLog = value;
            return this;
        }

        public Builder logTag(String value) {
            logTag = value;
            return this;
        }

        public RtkConfigure build() {
            return new RtkConfigure(this);
        }
    }
}
