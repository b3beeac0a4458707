package com.zentavo.custom;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

// A TimePickerDialog that, when is_current_day is set, keeps the picked time at or after the
// earliest bookable time: the current hour plus one, with minutes set to :00 or :30 (14:40 gives
// 15:30, 14:10 gives 15:00). An earlier time is moved up to that minimum.
public class RangeTimePickerDialog extends TimePickerDialog {
	private boolean is_current_day;
	private int minHour, minMinute;

	public RangeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, boolean is_current_day) {
		super(context, callBack, hourOfDay, minute, is24HourView);
		this.is_current_day = is_current_day;

		Calendar calendar = Calendar.getInstance();
		int hour_now = calendar.get(Calendar.HOUR_OF_DAY);
		// The minute is rounded down to the half hour before the hour is raised, so 14:40 becomes
		// 14:30 and then 15:30.
		if (calendar.get(Calendar.MINUTE) < 30) {
			calendar.set(Calendar.MINUTE, 0);
		} else {
			calendar.set(Calendar.MINUTE, 30);
		}
		// Calendar is lenient by default, so at 23:xx hour 24 rolls over to 0 on the next day.
		// minHour is then 0, and almost no time counts as too early.
		calendar.set(Calendar.HOUR_OF_DAY, hour_now + 1);
		minHour = calendar.get(Calendar.HOUR_OF_DAY);
		minMinute = calendar.get(Calendar.MINUTE);

		// The starting time is checked too, so the dialog never opens below the minimum on the
		// current day.
		if (isBeforeMinimum(hourOfDay, minute)) {
			updateTime(minHour, minMinute);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// If updateTime reports back here, the minimum passes the check and super is called, so
		// this does not loop.
		if (isBeforeMinimum(hourOfDay, minute)) {
			updateTime(minHour, minMinute);
		} else {
			super.onTimeChanged(view, hourOfDay, minute);
		}
	}

	private boolean isBeforeMinimum(int hourOfDay, int minute) {
		// Always false when is_current_day is off. Minutes are compared only when the hours are
		// equal.
		return is_current_day && (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute));
	}
}
