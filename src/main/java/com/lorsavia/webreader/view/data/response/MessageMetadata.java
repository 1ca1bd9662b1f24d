/*
 * Wraps a reply's message list, null until set; the getter returns the stored list itself.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/** The messages of one reply of the messages service. */
public class MessageMetadata extends WSBase {
    private List<MessageData> messages;

    public List<MessageData> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageData> messages) {
        this.messages = messages;
    }
}
