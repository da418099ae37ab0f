// Stand-in for com.ramotion.paperonboarding.PaperOnboardingPage, which no registry here serves:
// one onboarding page (title, description, background colour, content and bottom-bar icons).
package com.ramotion.paperonboarding;

import java.io.Serializable;

public class PaperOnboardingPage implements Serializable {

    final String titleText;
    final String descriptionText;
    final int bgColor;
    final int contentIconRes;
    final int bottomBarIconRes;

    public PaperOnboardingPage(String titleText, String descriptionText, int bgColor, int contentIconRes, int bottomBarIconRes) {
        this.titleText = titleText;
        this.descriptionText = descriptionText;
        this.bgColor = bgColor;
        this.contentIconRes = contentIconRes;
        this.bottomBarIconRes = bottomBarIconRes;
    }
}
