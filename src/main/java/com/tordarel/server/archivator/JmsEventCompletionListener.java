/*
 * Ties the settlement of one JMS message to the outcome of the tasks that it triggered. Each
 * registered task adds a party to a phaser that starts with one party. Every finished or failed
 * callback and onEventDone arrives at the phaser, so waitForCompletion succeeds only after
 * onEventDone and one callback per registered task. The first finished task either calls subscribe
 * on messageRefuser (in REFUSE mode) or acknowledges the message, and then clears the session and
 * message. release settles whatever is left, recovering the session when nothing was acknowledged.
 * The synchronized methods guard these shared fields.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.events.jms.JmsMessageListener;
import com.tordarel.server.persistent.JmsEventListener;

import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JmsEventCompletionListener extends TaskCompletionListener {

    private static Logger log = Logger.getLogger(JmsEventCompletionListener.class);

    private JmsEventListener jmsEventListener;

    private Message jmsMessage;

    private Session jmsSession;

    /**
     * Starts with one party before any task registers, and onEventDone's arrival matches that
     * party.
     */
    private Phaser completionPhaser = new Phaser(1);

    /**
     * Whether JMS message acknowledgement has been done by the task finished callback
     */
    private boolean messageAcknowledged = false;

    /**
     * In REFUSE mode its subscribe method is called instead of acknowledging the message.
     */
    private JmsMessageListener messageRefuser;

    public JmsEventCompletionListener(Session jmsSession, JmsMessageListener messageRefuser, JmsEventListener jmsEventListener, Message jmsMessage) {
        this.messageRefuser = messageRefuser;
        this.jmsEventListener = jmsEventListener;
        this.jmsMessage = jmsMessage;
        this.jmsSession = jmsSession;
    }

    @Override
    public synchronized void onTaskFinished() {
        if (jmsMessage != null) {
            try {
                log.debug("Task finished for msg: " + jmsMessage);
                // Both branches set messageAcknowledged, so release will not recover the session
                // after either of them succeeds.
                if (jmsEventListener.getJmsProcessingMode() == JmsEventListener.JmsProcessingMode.REFUSE) {
                    messageRefuser.subscribe();
                } else {
                    jmsMessage.acknowledge();
                }
                // Reached only when acknowledge or subscribe did not throw, so release still
                // recovers after a failed acknowledge.
                messageAcknowledged = true;
            } catch (JMSException e) {
                log.error(e.getMessage(), e);
            } finally {
                // Cleared even when acknowledge throws, so a later release returns early
                // and the message is not settled a second time.
                jmsSession = null;
                jmsMessage = null;
            }
        }
        // Arrives even when an earlier task already settled the message, so every finished task
        // counts toward completion.
        notifyArrival();
    }

    @Override
    public synchronized void onTaskFailed() {
        // A failure leaves the message and session untouched, so settling is left to release
        // unless another task finishes.
        log.debug("Task failed for msg: " + jmsMessage);
        notifyArrival();
    }

    public synchronized void release() {
        // A null session means onTaskFinished or an earlier release already settled the message,
        // so it is settled at most once here.
        if (jmsSession == null) {
            return;
        }

        try {
            if (jmsEventListener.getJmsProcessingMode() == JmsEventListener.JmsProcessingMode.REFUSE) {
                messageRefuser.subscribe();
            } else if (!messageAcknowledged) { //message was NOT acknowledged during task completion callback
                log.debug("JMS message rollback for msg: " + jmsMessage);
                // Session.recover restarts delivery from the oldest unacknowledged message in the
                // session.
                jmsSession.recover(); //redeliver
            }
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
        } finally {
            jmsSession = null;
            jmsMessage = null;
        }
    }

    /**
     * Not synchronized, so callbacks on other threads can take the monitor and arrive while this
     * call waits; it returns true only if phase 0 advanced within millis.
     */
    public boolean waitForCompletion(long millis) {
        boolean completed = false;

        try {
            // Waits only for the first phase, which advances once every registered party has
            // arrived. Returns false on timeout or interrupt.
            completionPhaser.awaitAdvanceInterruptibly(0, millis, TimeUnit.MILLISECONDS);
            completed = true;
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        } catch (TimeoutException e) {
            //not complete yet
        }

        return completed;
    }

    @Override
    public void onTaskRegistered() {
        // Not synchronized; each call raises the number of arrivals that waitForCompletion needs
        // by one.
        completionPhaser.register();
    }

    @Override
    public synchronized void onEventDone() {
        notifyArrival();
    }

    /**
     * An arrival beyond the registered parties makes Phaser throw IllegalStateException, which is
     * only logged here.
     */
    private void notifyArrival() {
        try {
            completionPhaser.arrive();
        } catch (IllegalStateException e) {
            log.debug("Unexpected task callback for message: " + jmsMessage);
        }
    }

}
