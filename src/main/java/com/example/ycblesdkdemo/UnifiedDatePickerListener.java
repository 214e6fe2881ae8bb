/*
 * Turns a date dialog pick into a zero-padded year-month-day string for the callback. The dialog's
 * month is zero-based, so 0 becomes "01".
 */
package com.example.ycblesdkdemo;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

final class UnifiedDatePickerListener implements DatePickerDialog.OnDateSetListener {
    private final MainActivity.DatePicked picked;
    UnifiedDatePickerListener(MainActivity.DatePicked picked) { this.picked = picked; }
    @Override public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        String date = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, dayOfMonth); picked.onPicked(date); }}
