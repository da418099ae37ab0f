// Stand-in for com.ramotion.paperonboarding.PaperOnboardingFragment, which no registry here serves:
// a support Fragment built in code that shows one page at a time. A swipe to the left or the ">"
// button goes to the next page, a swipe to the right or "<" to the previous one; going past the
// last page calls the right-out listener, back before the first the left-out listener.
package com.ramotion.paperonboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

public class PaperOnboardingFragment extends Fragment {

    private static final String ELEMENTS_PARAM = "elements";

    private ArrayList<PaperOnboardingPage> elements;
    private int current;
    private PaperOnboardingOnRightOutListener onRightOutListener;
    private PaperOnboardingOnLeftOutListener onLeftOutListener;
    private LinearLayout root;
    private ImageView contentIcon;
    private TextView title;
    private TextView description;
    private ImageView bottomBarIcon;
    private float downX;

    public static PaperOnboardingFragment newInstance(ArrayList<PaperOnboardingPage> elements) {
        PaperOnboardingFragment fragment = new PaperOnboardingFragment();
        Bundle args = new Bundle();
        args.putSerializable(ELEMENTS_PARAM, elements);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnRightOutListener(PaperOnboardingOnRightOutListener listener) {
        onRightOutListener = listener;
    }

    public void setOnLeftOutListener(PaperOnboardingOnLeftOutListener listener) {
        onLeftOutListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        elements = (ArrayList<PaperOnboardingPage>) getArguments().getSerializable(ELEMENTS_PARAM);
        current = 0;
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setClickable(true);
        contentIcon = new ImageView(getContext());
        title = new TextView(getContext());
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        description = new TextView(getContext());
        description.setGravity(Gravity.CENTER);
        root.addView(contentIcon);
        root.addView(title);
        root.addView(description);

        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER);
        // The "<" and ">" buttons exist only in this stub; the library's fragment moves between
        // pages by swiping alone.
        Button previous = new Button(getContext());
        previous.setText("<");
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previous();
            }
        });
        bottomBarIcon = new ImageView(getContext());
        Button next = new Button(getContext());
        next.setText(">");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
        bar.addView(previous);
        bar.addView(bottomBarIcon);
        bar.addView(next);
        root.addView(bar);

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - downX;
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    if (dx < -slop) {
                        next();
                    } else if (dx > slop) {
                        previous();
                    }
                }
                return true;
            }
        });
        showPage();
        return root;
    }

    private void next() {
        if (current < elements.size() - 1) {
            current++;
            showPage();
        } else if (onRightOutListener != null) {
            onRightOutListener.onRightOut();
        }
    }

    private void previous() {
        if (current > 0) {
            current--;
            showPage();
        } else if (onLeftOutListener != null) {
            onLeftOutListener.onLeftOut();
        }
    }

    /**
     * Pages change at once here, with no animation, and the bar shows only the current page's
     * bottom-bar icon. The library animates each change and shows one bar icon per page.
     */
    private void showPage() {
        PaperOnboardingPage page = elements.get(current);
        root.setBackgroundColor(page.bgColor);
        contentIcon.setImageResource(page.contentIconRes);
        title.setText(page.titleText);
        description.setText(page.descriptionText);
        bottomBarIcon.setImageResource(page.bottomBarIconRes);
    }
}
