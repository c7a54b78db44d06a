/*
 * A DateSlider whose picker is a 24-hour TimePicker, preset to mTime's hour and minute and copied
 * back into them when OK is pressed.
 */
package tw.widgets.DateSlider;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a time of day.
 */
public class TimeSlider extends DateSlider {

    private TimePicker mPicker;

    public TimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
        super(context, listener, initialTime);
    }

    @Override
    protected View createPicker(Context context) {
        mPicker = new TimePicker(context);
        mPicker.setIs24HourView(true);
        // setHour and setMinute, like getHour and getMinute, are TimePicker methods from API level
        // 23 on.
        mPicker.setHour(mTime.get(Calendar.HOUR_OF_DAY));
        mPicker.setMinute(mTime.get(Calendar.MINUTE));
        return mPicker;
    }

    @Override
    protected void readPicker() {
        // Only the hour and minute change; the date, seconds and milliseconds of mTime stay as
        // they were.
        mTime.set(Calendar.HOUR_OF_DAY, mPicker.getHour());
        mTime.set(Calendar.MINUTE, mPicker.getMinute());
    }
}
