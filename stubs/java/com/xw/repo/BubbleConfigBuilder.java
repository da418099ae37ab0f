// Stand-in for com.xw.repo.BubbleConfigBuilder (BubbleSeekBar's settings builder), which no
// registry here serves: build() applies the range, section count and colours to the bar; the
// text and bubble options are taken but the plain SeekBar draws no texts or bubble.
package com.xw.repo;

public class BubbleConfigBuilder {

    private final BubbleSeekBar bar;
    float min;
    float max;
    int sectionCount;
    Integer trackColor;
    Integer secondTrackColor;
    Integer thumbColor;

    BubbleConfigBuilder(BubbleSeekBar bar) {
        this.bar = bar;
        min = bar.getMin();
        max = bar.getMax();
        sectionCount = bar.sectionCount;
    }

    public void build() {
        bar.config(this);
    }

    public BubbleConfigBuilder min(float min) {
        this.min = min;
        return this;
    }

    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public BubbleConfigBuilder sectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
        return this;
    }

    public BubbleConfigBuilder trackColor(int color) {
        trackColor = color;
        return this;
    }

    public BubbleConfigBuilder secondTrackColor(int color) {
        secondTrackColor = color;
        return this;
    }

    public BubbleConfigBuilder thumbColor(int color) {
        thumbColor = color;
        return this;
    }

    public BubbleConfigBuilder showSectionText() {
        return this;
    }

    public BubbleConfigBuilder sectionTextColor(int color) {
        return this;
    }

    public BubbleConfigBuilder sectionTextSize(int size) {
        return this;
    }

    public BubbleConfigBuilder showThumbText() {
        return this;
    }

    public BubbleConfigBuilder thumbTextColor(int color) {
        return this;
    }

    public BubbleConfigBuilder thumbTextSize(int size) {
        return this;
    }

    public BubbleConfigBuilder bubbleColor(int color) {
        return this;
    }

    public BubbleConfigBuilder bubbleTextSize(int size) {
        return this;
    }

    /**
     * showSectionMark, touchToSeek, trackSize and sectionTextPosition ignore their arguments and
     * change nothing in this stub. BubbleSeekBar's own builder applies them to the bar in build().
     */
    public BubbleConfigBuilder showSectionMark() {
        return this;
    }

    public BubbleConfigBuilder touchToSeek() {
        return this;
    }

    public BubbleConfigBuilder trackSize(int size) {
        return this;
    }

    public BubbleConfigBuilder sectionTextPosition(int position) {
        return this;
    }
}
