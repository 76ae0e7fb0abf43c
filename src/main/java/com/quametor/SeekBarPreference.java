/*
 * A dialog preference whose seek bar stores a raw integer but displays it shifted down by 10, so
 * the persisted default of 10 is shown as 0. The value is written only when the dialog closes with
 * the positive button.
 */
package com.quametor;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnofen.foggytrees.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        seekBar = view.findViewById(R.id.seekBar1);
        seekBar.setProgress(getPersistedInt(10));
        valueText = view.findViewById(R.id.textView1);
        // Example: a stored 15 shows as 5, and progress 0 shows as -10. onProgressChanged keeps
        // the text in step while the bar is dragged.
        valueText.setText(String.valueOf(seekBar.getProgress() - 10));

        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling leaves the stored value unchanged, and the next time the dialog opens it
        // reloads that value.
        if (positiveResult) {
            persistInt(seekBar.getProgress());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        valueText.setText(String.valueOf(progress - 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
