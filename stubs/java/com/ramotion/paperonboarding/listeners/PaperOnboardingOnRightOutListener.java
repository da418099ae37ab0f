// Stand-in for com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener, which no
// registry here serves: told when the user moves past the last page.
package com.ramotion.paperonboarding.listeners;

public interface PaperOnboardingOnRightOutListener {
    void onRightOut();
}
