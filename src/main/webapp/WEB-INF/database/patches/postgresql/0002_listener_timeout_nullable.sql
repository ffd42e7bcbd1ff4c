--#Note: Job-timeout column of the listener table takes no value for listeners of other types (file, Groovy, JMS, Kafka)

alter table event_listener alter column timeout drop not null
