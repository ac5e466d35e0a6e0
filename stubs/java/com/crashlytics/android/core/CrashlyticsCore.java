// Stand-in for the Crashlytics core kit, which is not served: it accepts the calls and does nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public void setUserIdentifier(String identifier) {
    }

    public void setUserEmail(String email) {
    }

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
