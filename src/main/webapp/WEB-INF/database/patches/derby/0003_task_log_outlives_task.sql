--#Note: Task logs are history that outlives their task: the task log's task id is no foreign key of the task table (a schedule, listener or data service whose task had run could not be deleted or replaced)

alter table task_log drop constraint FKi3dteus6yty5vyv7hui42n77q
