package com.ansen.http.entity;

/**
 * Stand-in for com.ansen.http's settings, which are not served here: whether to send a user
 * agent, whether to log, and the log tag.
 */
public class HttpConfig {
    private boolean agent;
    private boolean debug;
    private String tagName = "Http";

    public void setAgent(boolean agent) {
        this.agent = agent;
    }

    public boolean isAgent() {
        return agent;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
