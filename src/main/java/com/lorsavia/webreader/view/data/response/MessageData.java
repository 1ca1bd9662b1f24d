/*
 * Stores one message with its id, a view count, the text and its buttons. Nothing here counts
 * views; numberViews is only stored. Both ints read 0 when unset, and the button list reads null.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/** A message from the server to show to the reader, with its view limit and buttons. */
public class MessageData {
    private int messageId;
    private int numberViews;
    private String message;
    private List<MessageButtons> buttons;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getNumberViews() {
        return numberViews;
    }

    public void setNumberViews(int numberViews) {
        this.numberViews = numberViews;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<MessageButtons> getButtons() {
        return buttons;
    }

    public void setButtons(List<MessageButtons> buttons) {
        this.buttons = buttons;
    }
}
