/*
 * Re-admits members that dropped out of the view while still running. Each view change, from above
 * or below, records which addresses left since the previous view in formerMembers and clears
 * rejoining for anyone back in the new view. When a data message arrives from a former member
 * absent from the current view, up() builds a JOIN_REQ in that member's name, carrying the stack's
 * AUTH token. It passes that request up first, then the original message.
 */
package com.tordarel.server.cluster.jgroups;

import com.tordarel.server.utils.Serialization;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.auth.AuthToken;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.AUTH;
import org.jgroups.protocols.AuthHeader;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.stack.Protocol;

/**
 *
 * <p>automatically processes messages from members who left the view but are still running
 * by passing a join request for them up the stack</p>
 */
public class AutoRejoin extends Protocol {
    
    /**
     * Addresses that left between two consecutive views; entries are only ever added here.
     */
    private final Set<Address> formerMembers = new CopyOnWriteArraySet<>();
    /**
     * Senders already given a synthetic join request; an address leaves this set once a new view
     * contains it, so each absence yields one request.
     */
    private final Set<Address> rejoining = new CopyOnWriteArraySet<>();
    /**
     * Read without locking on message threads; stays null until the first VIEW_CHANGE, and nothing
     * is rejoined before then.
     */
    private volatile View view;

    @Override
    public Object up(Message msg) {
        final Address sender = msg.getSrc();
        View prevView = this.view;
        // Example: view {A,B,C} followed by {B,C} puts A in formerMembers, so A's next message
        // under {B,C} passes all four checks.
        if (prevView != null && formerMembers.contains(sender) && !rejoining.contains(sender)
                && !prevView.getMembers().contains(sender)) {
            // Membership traffic carrying a GMS or GMSx header is only logged; a join is
            // synthesized only for other messages.
            if (msg.getHeader(getGmsxProtocolId()) != null || msg.getHeader(getGmsProtocolId()) != null) {
                if(log.isTraceEnabled()) {
                    log.trace("Unknown sender " + sender + " sent a GMS header; " + msg + " " + msg.getHeaders()
                            + " current view: " + prevView.getMembers());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Former member " + sender + " is back and missing in my view: " + prevView.getViewId()
                        + " my members: " + prevView.getMembers());
                }
                // Marked before sending so later messages from the same sender skip this branch
                // until a view including it arrives.
                rejoining.add(sender);
                Message rejoinReq = new Message();
                GMS.GmsHeader hdr = new GMS.GmsHeader(GMS.GmsHeader.JOIN_REQ, sender);
                // The request's source is the returning member, so GMS handles it as that member's
                // own join.
                rejoinReq.setSrc(sender);
                rejoinReq.putHeader(getGmsProtocolId(), hdr);
                rejoinReq.setBuffer(Serialization.toByteArray("EMPTY_MSG"));
                rejoinReq.setFlag(Message.Flag.NO_RELIABILITY);

                // the join request has to carry the AUTH token
                AuthHeader authHeader = findAuthHeader();
                if (authHeader == null) {
                    // Thrown from up(), so the original message is not passed up either, and the
                    // sender stays in rejoining.
                    throw new IllegalStateException("Could not find AUTH token in the protocol stack");
                }
                rejoinReq.putHeader(getAuthProtocolId(), authHeader);

                if (log.isDebugEnabled()) {
                    log.debug("Sending join request up the stack " + rejoinReq + " " + hdr + " for " + sender);
                }
                // Sent ahead of the triggering message, which follows on the next path.
                up_prot.up(rejoinReq);
            }
        }
        return up_prot.up(msg);
    }

    /**
     * Process ViewChange events
     */
    @Override
    public Object up(Event evt) {
        switch (evt.getType()) {
            case Event.VIEW_CHANGE:
                View v = evt.getArg();
                updateView(v);
                break;
        }
        return up_prot.up(evt);
    }

    @Override
    public Object down(Event evt) {
        switch (evt.getType()) {
            case Event.VIEW_CHANGE:
                View v = evt.getArg();
                updateView(v);
                break;
        }
        return down_prot.down(evt);
    }

    /**
     * Finds an AuthToken in the protocol stack. Returns instance of AuthHeader set up with that token.
     *
     * @return auth token header or null if not found
     */
    private AuthHeader findAuthHeader() {
        AUTH authProt = findAuthProtocol();
        if (authProt == null) {
            return null;
        }
        AuthToken token = authProt.getAuthToken();
        if (token == null) {
            return null;
        }
        return new AuthHeader(token);
    }

    /**
     * Finds an instance of AUTH protocol in the current protocol stack. Returns null if it can not be found.
     *
     * @return AUTH protocol instance or null if not found
     */
    private AUTH findAuthProtocol() {
        Protocol prot = stack.findProtocol(AUTH.class);
        // Also covers findProtocol returning null, since instanceof is false for null.
        if (prot instanceof AUTH) {
            return (AUTH) prot;
        } else {
            return null;
        }
    }

    /**
     * Synchronized so concurrent view changes from both directions cannot interleave reading the
     * old view and storing the new one.
     */
    private synchronized void updateView(View v) {
        View oldView = this.view;
        this.view = v;
        if (oldView != null) {
            // No departures are recorded for the very first view, since there is nothing to
            // compare it with.
            formerMembers.addAll(View.leftMembers(oldView, v));
        }
        rejoining.removeAll(v.getMembers());
    }

    private short getGmsxProtocolId() {
        return ClassConfigurator.getProtocolId(GMSx.class);
    }

    private short getGmsProtocolId() {
        return ClassConfigurator.getProtocolId(GMS.class);
    }

    private short getAuthProtocolId() {
        return ClassConfigurator.getProtocolId(AUTH.class);
    }
}
