// Replacement for the NIM SDK's subscribed event (the SDK's version used here is not served).
package com.netease.nimlib.sdk.event.model;

public class Event {
    private final String publisherAccount;
    private final int eventValue;

    public Event(String publisherAccount, int eventValue) {
        this.publisherAccount = publisherAccount;
        this.eventValue = eventValue;
    }

    public String getPublisherAccount() {
        return publisherAccount;
    }

    public int getEventValue() {
        return eventValue;
    }
}
