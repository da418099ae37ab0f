// Stand-in for com.ebanx.swipebtn.OnStateChangeListener (ebanx swipe-button), which no registry
// here serves: called by SwipeButton with its new state.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
