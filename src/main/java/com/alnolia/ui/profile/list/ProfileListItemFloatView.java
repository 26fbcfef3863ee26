package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alnolia.R;

/**
 * Edits a float between a minimum and maximum with a SeekBar counting thousandths. initialize
 * stores min, scales the range and value into integer progress, and reports a change only when a
 * drag ends. getValue maps the progress back. For example, min 0.5, max 2.0 and value 1.25 give
 * max 1500 and progress 750, which read back as 1.25.
 */
public class ProfileListItemFloatView extends ProfileListItemView<Float> {

    private SeekBar seekBar;
    
    /**
     * Offset subtracted before scaling. getValue adds it back.
     */
    private float min;

    public ProfileListItemFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemFloatView(Context context) {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title) {
        super.setup(fm, title);
    }

    public void initialize(String name, Float value, float min, float max) {
        super.initialize(name, value);

        this.min = min;

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(null);

        // the seek bar works on integer steps of 1/1000
        int realMax = (int) (1000 * (max - min));
        seekBar.setMax(realMax);
        
        // The cast truncates, so finer values lose precision: with min 0.5, 1.2345 gives 734.5,
        // which becomes 734 and reads back as 1.234.
        int progress = (int) (1000 * (value - min));
        seekBar.setProgress(progress);

        // onValueChanged fires once when the thumb is released, not on every progress step.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onValueChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
    }

    @Override
    public Float getValue() {
        // The float division keeps the thousandths. Progress 734 with min 0.5 gives 1.234.
        return seekBar.getProgress() / 1000.0f + min;
    }

    @Override
    public boolean isValueNull(Float value) {
        return value == null;
    }

}
