// Stand-in for com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener, which no
// registry here serves: told when the user moves back before the first page.
package com.ramotion.paperonboarding.listeners;

public interface PaperOnboardingOnLeftOutListener {
    void onLeftOut();
}
