package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;

/**
 * The pairing controller's view of the lock's two key slots: which key it holds for each and
 * which slot the session uses. A key write goes to the other slot.
 */
public class LockControllerBundle {

    /** NONE outside onboarding; V1 locks keep the origin key in slot 0, V2 (firmware 2+) in slot 1. */
    public enum OnboardingMode {
        NONE, V1, V2
    }

    public static class KeySlots {
        private final int primary;
        private final int secondary;

        KeySlots(int primary, int secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public int primarySlot() {
            return primary;
        }

        public int secondarySlot() {
            return secondary;
        }
    }

    public OnboardingMode onboardingMode = OnboardingMode.NONE;

    public KeySlots keySlots = new KeySlots(0, 1);

    final LockKeys.Key[] keys = new LockKeys.Key[2];
    final LockKeys.Privilege[] privileges = new LockKeys.Privilege[2];
    int activeSlot = 0;

    /** Records the origin key the lock holds in its primary slot (V2 locks use originV2). */
    public void setOnboardingKeys(String origin, String originV2, OnboardingMode mode) {
        onboardingMode = mode;
        if (mode == OnboardingMode.NONE) {
            return;
        }
        keySlots = mode == OnboardingMode.V2 ? new KeySlots(1, 0) : new KeySlots(0, 1);
        setKey(LockKeys.parseKey(mode == OnboardingMode.V2 ? originV2 : origin), keySlots.primarySlot(), LockKeys.Privilege.PRIV_ADMIN);
    }

    /** Records the key held in a slot; the session then uses that slot. */
    public void setKey(LockKeys.Key key, int slot, LockKeys.Privilege privilege) {
        keys[slot] = key;
        privileges[slot] = privilege;
        activeSlot = slot;
    }

    int freeSlot() {
        return activeSlot == keySlots.primarySlot() ? keySlots.secondarySlot() : keySlots.primarySlot();
    }
}
