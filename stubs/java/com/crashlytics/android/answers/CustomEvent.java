// Stand-in for the Answers analytics event, which is not served: it only holds its name.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
