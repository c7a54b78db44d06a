package tw.widgets.DateSlider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.Calendar;

/**
 * A dialog that lets the user pick a value of a Calendar and reports the chosen one to its
 * listener when confirmed.
 */
public abstract class DateSlider extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    protected final Calendar mTime;

    protected DateSlider(Context context, final OnDateSetListener listener, Calendar initialTime) {
        super(context);
        mTime = (Calendar) initialTime.clone();
        setView(createPicker(context));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                readPicker();
                listener.onDateSet(DateSlider.this, mTime);
            }
        });
    }

    /** The picker, set to mTime. */
    protected abstract View createPicker(Context context);

    /** Copies the picker's value into mTime. */
    protected abstract void readPicker();
}
