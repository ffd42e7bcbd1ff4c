/*
 * Exception type that can carry a list of Message objects. The list forms turn the messages into
 * the text of a plain Exception used as the cause, while the message argument stays this
 * exception's own message; the remaining constructors forward straight to RestException.
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.worker.commons.facade.api.Message;

import java.util.List;

/**
 * A special kind of {@link RestException} that turns a list of {@link Message}s into the message of its cause.
 */
public class MessageException extends RestException {

    private static final long serialVersionUID = 5482974888731931867L;

    public MessageException(String message) {
        super(message);
    }
    
    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageException(String message, List<Message> messages) {
        // Delegates with a null ResourceReference, so getDetails() returns null while the messages
        // still become the cause.
        this(message, null, messages);
    }

    public MessageException(String message, ResourceReference details) {
        super(message, details);
    }
    public MessageException(String message, ResourceReference details, Throwable cause) {
        super(message, details, cause);
    }

    public MessageException(String message, ResourceReference details, List<Message> messages) {
        // Msg.getMsg builds text from the messages, and a new Exception holding that text becomes
        // the cause, so the text is read through getCause().getMessage() and not getMessage().
        super(message, details, new Exception(Msg.getMsg(messages)));
    }
}
