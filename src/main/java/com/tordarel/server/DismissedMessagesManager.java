/*
 * Keeps a concurrent set of dismissed-message keys, each pairing a node id with a message's
 * dismissible id, so that later message lists can be filtered against it. addDismissedMessageId
 * records keys, and filterDismissedMessages drops every message whose key is in the set. Per node
 * and module, stored keys can be pruned to those still present in a current message list, or
 * removed outright, and the whole set can be cleared. Because the set is a ConcurrentHashMap key
 * view, iteration during concurrent changes is weakly consistent rather than failing.
 */
package com.tordarel.server;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Message.DismissibleId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores and manages a set of dismissed message IDs. This class is thread-safe.
 *
 */
public class DismissedMessagesManager {

    public static final String BEAN_NAME = "dismissedMessagesManager";

    /**
     * Set key whose equality and hash use both fields, either of which may be null, so the same
     * dismissible id from two nodes gives two distinct entries.
     */
    protected static class MessageId {
        private final String nodeId;
        private final DismissibleId dismissibleId;

        public MessageId(String nodeId, DismissibleId id) {
            this.nodeId = nodeId;
            this.dismissibleId = id;
        }

        public MessageId(Message msg) {
            this(msg.getNodeId(), msg.getDismissibleId());
        }

        public String getNodeId() {
            return nodeId;
        }

        public DismissibleId getDismissibleId() {
            return dismissibleId;
        }

        @Override
        public int hashCode() {
            // Null fields count as 0, giving 31 * (31 + hash(dismissibleId)) + hash(nodeId).
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dismissibleId == null) ? 0 : dismissibleId.hashCode());
            result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Uses an exact class match, so a subclass instance never equals a plain MessageId.
            if (getClass() != obj.getClass()) {
                return false;
            }
            MessageId other = (MessageId) obj;
            if (dismissibleId == null) {
                if (other.dismissibleId != null) {
                    return false;
                }
            } else if (!dismissibleId.equals(other.dismissibleId)) {
                return false;
            }
            if (nodeId == null) {
                if (other.nodeId != null) {
                    return false;
                }
            } else if (!nodeId.equals(other.nodeId)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Set of dismissed messages. Should be thread-safe.
     */
    private Set<MessageId> messageIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void addDismissedMessageId(Message message) {
        Objects.requireNonNull(message, "message");

        // A null message throws NullPointerException and a message without a dismissible id is
        // rejected here; adding an existing key leaves the set unchanged.
        if (message.getDismissibleId() == null) {
            throw new IllegalArgumentException("Message has no dimissible ID set: " + message);
        }

        messageIds.add(new MessageId(message));
    }

    /**
     * Discard all dismissed message IDs of the given moduleId of the given nodeId that do not belong
     * to any of the <code>messages</code>.
     */
    public void removeObsoleteDismissedMessages(String nodeId, String moduleId, List<Message> messages) {
        // Collects keys only from messages of the given node and module. Example: stored keys
        // (n1,A), (n1,B) and (n2,A), all in module m, and messages holding only A from n1, so
        // (n1,B) is removed while the others stay. An empty list removes every key of that node
        // and module.
        final Set<MessageId> currentMessageIds = new HashSet<>(messages.size());
        for (final Message message : messages) {
            if (message.getDismissibleId() != null && Objects.equals(nodeId, message.getNodeId()) && Objects.equals(moduleId,
                    message.getDismissibleId().getModuleId())) {
                currentMessageIds.add(new MessageId(message));
            }
        }

        // Removal through the iterator is supported by the ConcurrentHashMap-backed set.
        for (final Iterator<MessageId> it = messageIds.iterator(); it.hasNext();) {
            final MessageId msgId = it.next();
            if (msgId.getDismissibleId() != null && Objects.equals(nodeId, msgId.getNodeId()) && Objects.equals(moduleId, msgId.getDismissibleId().getModuleId()) && !currentMessageIds.contains(msgId)) {
                it.remove();
            }
        }
    }

    /**
     * Filter <code>source</code> list and return only those messages that were not dismissed.
     */
    public List<Message> filterDismissedMessages(List<Message> source) {
        return filterMessages(messageIds, source);
    }

    /**
     * Discard all dismissed message IDs of the given moduleId of the given nodeId.
     */
    public void removeDismissedMessagesForModule(String nodeId, String moduleId) {
        for (final Iterator<MessageId> it = messageIds.iterator(); it.hasNext();) {
            final MessageId msgId = it.next();
            if (msgId.getDismissibleId() != null && Objects.equals(nodeId, msgId.getNodeId()) && Objects.equals(moduleId, msgId.getDismissibleId().getModuleId())) {
                it.remove();
            }
        }
    }

    /**
     * Discard all dismissed message IDs.
     */
    public void clearDismissedMessages() {
        messageIds.clear();
    }

    /**
     * Returns an unmodifiable view of dismissed messages.
     */
    Set<MessageId> getDismissedMessageIds() {
        return Collections.unmodifiableSet(messageIds);
    }

    private List<Message> filterMessages(Set<MessageId> dismissedMsgIds, List<Message> source) {
        // Returns the caller's own list, not a copy, when there is nothing to filter; otherwise a
        // new list in source order.
        if (dismissedMsgIds.isEmpty() || source.isEmpty()) {
            return source;
        }

        List<Message> result = new ArrayList<>(source.size());
        for (final Message msg : source) {
            // Messages without a dismissible id are always kept.
            if (msg.getDismissibleId() == null || !dismissedMsgIds.contains(new MessageId(msg))) {
                result.add(msg);
            }
        }

        return result;
    }

}
