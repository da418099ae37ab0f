// Stand-in for com.xw.repo.BubbleSeekBar, which no registry here serves: a plain SeekBar over
// min..max in steps of 1 (the bubble and section marks are not drawn). The listener hears every
// change: from setProgress with fromUser false, from the user's drag or tap with fromUser true.
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    int sectionCount = 10;
    private OnProgressChangedListener progressListener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    notifyProgress(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public BubbleConfigBuilder getConfigBuilder() {
        return new BubbleConfigBuilder(this);
    }

    void config(BubbleConfigBuilder b) {
        // max first, since ProgressBar keeps min <= max
        setMax((int) b.max);
        setMin((int) b.min);
        sectionCount = b.sectionCount;
        if (b.trackColor != null) {
            setProgressBackgroundTintList(ColorStateList.valueOf(b.trackColor));
        }
        if (b.secondTrackColor != null) {
            setProgressTintList(ColorStateList.valueOf(b.secondTrackColor));
        }
        if (b.thumbColor != null) {
            setThumbTintList(ColorStateList.valueOf(b.thumbColor));
        }
    }

    /** An int argument lands here, so it is taken as a value in min..max as well. */
    @Override
    public synchronized void setProgress(int progress) {
        setProgress((float) progress);
    }

    public void setProgress(float progress) {
        super.setProgress(Math.round(progress));
        notifyProgress(false);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    private void notifyProgress(boolean fromUser) {
        if (progressListener != null) {
            int progress = getProgress();
            progressListener.onProgressChanged(this, progress, progress, fromUser);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static abstract class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
