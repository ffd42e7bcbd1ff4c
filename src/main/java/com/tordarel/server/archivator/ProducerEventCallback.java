/*
 * Restarts polling on the Kafka event producer whenever a task ends, whether it finished or
 * failed; the other callbacks keep the empty base defaults.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.events.producers.KafkaEventProducer;

public class ProducerEventCallback extends TaskCompletionListener {

    private KafkaEventProducer pollingService;

    public ProducerEventCallback(KafkaEventProducer pollingService) {
        this.pollingService = pollingService;
    }

    @Override
    public void onTaskFinished() {
        pollingService.startPolling();
    }

    @Override
    public void onTaskFailed() {
        pollingService.startPolling();
    }
}
