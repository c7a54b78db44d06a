/*
 * A DateSlider whose picker is a DatePicker, preset from mTime and copied back into it when OK is
 * pressed.
 */
package tw.widgets.DateSlider;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a date.
 */
public class DefaultDateSlider extends DateSlider {

    /**
     * Set from createPicker during the superclass constructor; it has no initializer, so that
     * value is not reset afterwards.
     */
    private DatePicker mPicker;

    public DefaultDateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
        super(context, listener, initialTime);
    }

    @Override
    protected View createPicker(Context context) {
        mPicker = new DatePicker(context);
        mPicker.updateDate(mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH), mTime.get(Calendar.DAY_OF_MONTH));
        return mPicker;
    }

    @Override
    protected void readPicker() {
        // Sets only year, month and day, so mTime keeps its time of day; both APIs count months
        // from zero.
        mTime.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
    }
}
