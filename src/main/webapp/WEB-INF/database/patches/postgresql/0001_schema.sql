--#Note: System database schema of the server (tables of the JPA entities, entity ids from the sequence hibernate_sequence)
-- Statements are separated by blank lines. The entities' INT flag columns (boolean fields) are
-- boolean here: PostgreSQL takes no boolean value into an integer column.

create sequence hibernate_sequence start 1 increment 1

create table clover_licenses (
id int8 not null,
license_data text,
update_time timestamp not null,
primary key (id)
)

create table data_connector (
id int8 not null,
data_connector_type varchar(16) not null,
path varchar(256) not null,
sandbox_id int8 not null,
primary key (id)
)

create table data_connector_permission (
id int8 not null,
permission_type varchar(16) not null,
data_connector_id int8 not null,
user_group_id int8 not null,
primary key (id)
)

create table data_service_job (
id int8 not null,
alert_level varchar(32) not null,
change_to_failure timestamp,
change_to_success timestamp,
data_app_enabled boolean not null,
enabled_switch boolean not null,
graph_id varchar(255) not null,
owner_id int8,
public_access boolean not null,
reset_time timestamp,
save_run_record boolean not null,
ssl_config_id int8,
state varchar(255) not null,
optlock int8,
health_configuration_id int8 not null,
sandbox_id int8 not null,
primary key (id)
)

create table data_set (
id int8 not null,
code varchar(64) not null,
description varchar(1024),
enabled_switch boolean,
layout_binary text,
name varchar(255) not null,
owner_id int8,
retention_days int4,
primary key (id)
)

create table data_set_permission (
id int8 not null,
permission_type varchar(16) not null,
data_set_id int8 not null,
user_id int8 not null,
primary key (id)
)

create table email_template (
id int8 not null,
recipient_bcc varchar(4000),
recipient_cc varchar(4000),
html_content text,
name varchar(255),
pattern boolean,
sender varchar(1024),
subject varchar(1024),
text_content text,
recipient_to varchar(4000),
primary key (id)
)

create table event_listener (
event_source_type varchar(32) not null,
id int8 not null,
alert_level varchar(255) not null,
change_to_failure timestamp,
change_to_success timestamp,
listener_data text,
enabled_switch boolean not null,
name varchar(255) not null,
number_of_executors int4 not null,
owner_id int8,
reset_time timestamp,
state varchar(255) not null,
optlock int8,
connection_file varchar(1024),
connection_id varchar(255),
group_name varchar(255),
node_ids varchar(1024),
parameters_file varchar(1024),
topic_names varchar(4000),
topic_regexp boolean,
check_interval int4,
groovy_code text,
connection_factory_jndi varchar(255),
destination_jndi varchar(255),
durable_subscriber boolean,
durable_subscriber_name varchar(255),
initial_ctx_factory_class varchar(255),
jms_processing_mode varchar(32),
message_selector varchar(1024),
password varchar(512),
url varchar(1024),
username varchar(255),
graph_id varchar(255),
timeout int4 not null,
job_event_type varchar(64),
auth_type varchar(32),
cert_path varchar(1024),
change_check_enabled boolean,
check_interval_count int4,
check_type varchar(32),
grouping_events boolean,
ignore_empty_files boolean,
match_type varchar(32),
observed_file_name_pattern varchar(1024),
observed_file_path varchar(1024),
protocol varchar(32),
remote boolean,
remote_url varchar(1024),
tenant_id varchar(1024),
trigger_limit int4,
health_configuration_id int8 not null,
task_id int8 not null,
sandbox_id int8,
event_trigger_id int8,
primary key (id)
)

create table event_trigger (
trigger_type varchar(32) not null,
id int8 not null,
event_source_type varchar(32),
event_source_listener_id int8,
primary key (id)
)

create table health_configuration (
id int8 not null,
consecutive_failure_count int4,
failure_detection_strategy varchar(32) not null,
failure_ratio_interval int4,
failure_ratio_interval_unit varchar(32),
failure_ratio_percent int4,
failure_status_codes varchar(1024),
task_enabled boolean not null,
use_consecutive_failures boolean,
use_failure_ratio boolean,
task_id int8,
primary key (id)
)

create table http_invocation_record (
id int8 not null,
start_time timestamp,
client_ip varchar(255),
data_service_job_id int8,
err_message varchar(1024),
job_executed boolean,
method varchar(8),
parsed_parameters boolean,
reason_phrase varchar(64),
run_record_id int8,
save_run_record varchar(255),
status_code int4,
uri varchar(2048),
user_id int8,
primary key (id)
)

create table jms_message_template (
id int8 not null,
name varchar(255),
pattern boolean,
properties varchar(4000),
text_content text,
primary key (id)
)

create table job_config (
id int8 not null,
additional boolean,
graph_id varchar(255),
property_key varchar(255) not null,
property_value varchar(4000),
sandbox_id int8 not null,
primary key (id)
)

create table library_repository (
id int8 not null,
auth_type varchar(32),
name varchar(128),
observed_file varchar(1024),
password varchar(512),
protocol varchar(32),
remote boolean not null,
remote_url varchar(1024),
tenant_id varchar(1024),
username varchar(64),
primary key (id)
)

create table monitor (
id int8 not null,
name varchar(255),
operations_dashboard_id int8 not null,
primary key (id)
)

create table monitor_data_service_mapping (
monitor_id int8 not null,
data_service_job_id int8 not null,
primary key (monitor_id, data_service_job_id)
)

create table monitor_listener_mapping (
monitor_id int8 not null,
listener_id int8 not null,
primary key (monitor_id, listener_id)
)

create table monitor_schedule_mapping (
monitor_id int8 not null,
schedule_id int8 not null,
primary key (monitor_id, schedule_id)
)

create table node_run (
id int8 not null,
async_url varchar(255),
available_cpus int4,
available_memory_heap int8,
available_memory_nonheap int8,
available_tmpspace int8,
clover_version varchar(255),
cluster_enabled boolean not null,
http_url varchar(255),
java_version varchar(255) not null,
jdbc_driver_name varchar(255),
jdbc_driver_version varchar(255),
last_node_status_id int8,
node_id varchar(64),
selfcheck_time timestamp,
shutdown_time timestamp,
startup_time timestamp not null,
status varchar(32) not null,
timezone varchar(64),
optlock int4,
primary key (id)
)

create table node_status (
id int8 not null,
async_accessible_nodes varchar(1024),
autoresume_enabled boolean,
db_timeshift int8,
node_id varchar(64),
node_run_id int8,
status varchar(32) not null,
status_description varchar(32000),
status_reason varchar(32),
sync_accessible_nodes varchar(1024),
update_time timestamp,
updated_by_node_id varchar(64),
worker_available boolean,
primary key (id)
)

create table operation_permission (
id int8 not null,
operation varchar(128) not null,
user_group_id int8 not null,
primary key (id)
)

create table operations_dashboard (
id int8 not null,
is_default boolean,
name varchar(255) not null,
primary key (id)
)

create table rest_job_parameter_record (
id int8 not null,
content varchar(4000),
name varchar(255),
http_invocation_record_id int8 not null,
primary key (id)
)

create table run_record (
id int8 not null,
dictionary_in_binary text,
dictionary_out_binary text,
err_exception text,
err_message varchar(1024),
err_node varchar(128),
err_node_type varchar(128),
execution_group varchar(255),
execution_label varchar(255),
execution_type varchar(32),
graph_version varchar(255),
has_children boolean not null,
graph_id varchar(255),
job_type varchar(32),
log_location varchar(1024),
node_id varchar(64) not null,
parameters_in_binary text,
parent_run_id int8,
root_run_id int8,
run_on_worker boolean not null,
sandbox_id int8,
start_time timestamp,
final_status varchar(24) not null,
stop_time timestamp,
submit_time timestamp not null,
tracking_binary text,
user_id int8 not null,
primary key (id)
)

create table sandbox (
storage_type varchar(32) not null,
id int8 not null,
code varchar(255),
root_path varchar(1024),
description varchar(255),
distribution_type varchar(32),
healthcheck_schedule int8,
name varchar(255),
owner_id int8,
suspended boolean not null,
node_id varchar(64),
parent_id int8,
primary key (id)
)

create table sandbox_permission (
id int8 not null,
description varchar(255),
permission varchar(255),
user_group_id int8 not null,
sandbox_id int8 not null,
primary key (id)
)

create table schedule (
id int8 not null,
change_to_failure timestamp,
change_to_success timestamp,
reset_time timestamp,
state varchar(255) not null,
optlock int8,
alert_level varchar(32) not null,
cron_expression varchar(255),
description varchar(255),
enabled_switch boolean not null,
end_time timestamp,
fire_misfired boolean not null,
time_interval int4,
interval_periodicity boolean not null,
interval_unit varchar(32),
last_event timestamp,
last_task_log_result varchar(512),
next_event timestamp,
onetime boolean not null,
owner_id int8,
start_time timestamp,
status varchar(32),
status_description varchar(1024),
health_configuration_id int8 not null,
task_id int8 not null,
primary key (id)
)

create table secret_manager (
id int8 not null,
authentication_type varchar(255) not null,
name varchar(256) not null,
owner_id int8,
provider varchar(255) not null,
primary key (id)
)

create table secret_manager_permission (
id int8 not null,
secret_manager_id int8 not null,
user_group_id int8 not null,
primary key (id)
)

create table secret_manager_property (
id int8 not null,
property_key varchar(256) not null,
property_value varchar(1024) not null,
secret_manager_id int8 not null,
primary key (id)
)

create table secure_param_passwd (
id int8 not null,
passwd varchar(1024),
passwd_id varchar(255) not null,
primary key (id)
)

create table server_temp_space (
id int8 not null,
disabled boolean,
node_id varchar(64),
path varchar(1024) not null,
primary key (id)
)

create table settings_node (
id int8 not null,
settings_key varchar(255) not null,
node_id varchar(64),
settings_value varchar(4000),
primary key (id)
)

create table settings_user (
id int8 not null,
settings_key varchar(255) not null,
user_id int8 not null,
settings_value varchar(4000),
primary key (id)
)

create table smtp_oauth2_tokens (
id int8 not null,
access_token varchar(4000),
expires_at timestamp,
refresh_token varchar(4000),
updated timestamp,
primary key (id)
)

create table ssl_configuration (
id int8 not null,
enabled_switch boolean,
key_manager_password varchar(512),
key_store_password varchar(512),
key_store_path varchar(1024),
last_updated timestamp,
name varchar(255) not null,
port int4,
trust_store_password varchar(512),
trust_store_path varchar(1024),
key_store_sandbox_id int8,
trust_store_sandbox_id int8,
primary key (id)
)

create table task (
task_type varchar(32) not null,
id int8 not null,
node_id varchar(64),
props varchar(1024),
graph_id varchar(255),
save_run_record boolean,
file_encoding varchar(64),
file_path varchar(1024),
source_code text,
add_graph_log boolean,
older_then int4,
archive_type varchar(16),
include_runrecords boolean,
include_server_run_history boolean,
include_tasklogs boolean,
include_temp_files boolean,
output_path varchar(255),
runrecord_status varchar(16),
task_type_to_archive varchar(16),
temp_files_runrecord_status varchar(16),
command_line varchar(4000),
timeout int8,
working_directory varchar(1024),
connection_factory_jndi varchar(255),
destination_jndi varchar(255),
initial_ctx_factory_class varchar(255),
password varchar(512),
url varchar(1024),
username varchar(255),
kill_event_source boolean,
sandbox_id int8,
email_template_id int8,
jms_message_template_id int8,
primary key (id)
)

create table task_log (
id int8 not null,
created timestamp,
event_source_description varchar(1024),
finished timestamp,
node_id varchar(64),
node_run_id int8,
result varchar(512),
result_description text,
run_id int8,
started timestamp,
status varchar(32),
task_id int8,
task_type varchar(32),
user_id int8,
primary key (id)
)

create table task_log_event (
id int8 not null,
event_time timestamp,
task_log_id int8 not null,
primary key (id)
)

create table user_group (
id int8 not null,
code varchar(64) not null,
description varchar(1024),
name varchar(255) not null,
primary key (id)
)

create table user_group_mapping (
users_id int8 not null,
groups_id int8 not null
)

create table users (
id int8 not null,
change_password boolean,
user_disabled boolean,
domain varchar(32),
email varchar(128),
first_name varchar(32),
last_login timestamp,
last_name varchar(32),
user_locked boolean,
password varchar(128),
password_a1_digest varchar(255),
time_locked timestamp,
username varchar(64),
primary key (id)
)

create table wrangler_job_last_run (
id int8 not null,
job_id varchar(1024) not null,
run_record_id int8,
primary key (id)
)

alter table data_service_job
add constraint UK_1lx7e0r95v07h1i7cgv36pfdy unique (health_configuration_id)

alter table data_set
add constraint UK_jvb4uca319ytde8njq3e1p3f4 unique (code)

alter table event_listener
add constraint UK_sdhpp9q20isdoyovu0jgbgsij unique (health_configuration_id)

alter table event_listener
add constraint UK_8ykex046nso44by4pka3gjt5g unique (task_id)

alter table sandbox
add constraint UK_k8ofuq8lvgjqb1ob28uv7d7fm unique (code)

alter table schedule
add constraint UK_mtlmtpeau32ro97hnna8oh78m unique (health_configuration_id)

alter table schedule
add constraint UK_b8tt7lcnndipinue6x2lfmg6d unique (task_id)

alter table secure_param_passwd
add constraint UK_kgq9tabktosfr91ob9dukta13 unique (passwd_id)

alter table ssl_configuration
add constraint UK_3j46olysxt70fofdshqkv3jxl unique (name)

alter table user_group
add constraint UK_hyabn5bwkdxx0ugo55l4qteeq unique (code)

alter table users
add constraint UK_r43af9ap4edm43mmtq01oddj6 unique (username)

alter table wrangler_job_last_run
add constraint UK_odijcb039mjq1rc09uan55aua unique (job_id)

alter table data_connector
add constraint FKdebv2swm50yac9gv26tsjh9em
foreign key (sandbox_id)
references sandbox

alter table data_connector_permission
add constraint FK7b7x8676ysljjjff995o6s5fd
foreign key (data_connector_id)
references data_connector

alter table data_connector_permission
add constraint FK54twio7fqcvx5o85gbo6fexuo
foreign key (user_group_id)
references user_group

alter table data_service_job
add constraint FKe831vhdhkr9hfj0kb7wic72wh
foreign key (health_configuration_id)
references health_configuration

alter table data_service_job
add constraint FK6d0bpirvp2p9bs30yrrfp877b
foreign key (sandbox_id)
references sandbox

alter table data_set_permission
add constraint FK2g7a6qnng08wigd0yfp55q6ao
foreign key (data_set_id)
references data_set

alter table data_set_permission
add constraint FKsk5jonofa92ipv26tptkhs3ux
foreign key (user_id)
references users

alter table event_listener
add constraint FKrup9wn9aiq0d9tuj0fijr84vy
foreign key (health_configuration_id)
references health_configuration

alter table event_listener
add constraint FKhjknqktrr6i1gv55pryojb94x
foreign key (task_id)
references task

alter table event_listener
add constraint FKrlcw0ca9fao0xxk852xd8dpew
foreign key (sandbox_id)
references sandbox

alter table event_listener
add constraint FK4f36e7q7m7h3ow90dfsyrsw89
foreign key (event_trigger_id)
references event_trigger

alter table event_trigger
add constraint FKfxk75uyvntqkbyhx37vi2bb38
foreign key (event_source_listener_id)
references event_listener

alter table health_configuration
add constraint FKntva1i75m7el5i44i0te6a41w
foreign key (task_id)
references task

alter table job_config
add constraint FKqhb7543mbu3aptmuv95lxnj72
foreign key (sandbox_id)
references sandbox

alter table monitor
add constraint FKpsr9g2bybd2mipxwcrn4qsmuv
foreign key (operations_dashboard_id)
references operations_dashboard

alter table monitor_data_service_mapping
add constraint FK3kkhxs2098xshk19y24v2fjxd
foreign key (data_service_job_id)
references data_service_job

alter table monitor_data_service_mapping
add constraint FKq4o9dfm8fhse3u4ff36mxqu4n
foreign key (monitor_id)
references monitor

alter table monitor_listener_mapping
add constraint FKec86ontvbaxelx5641ct54bqt
foreign key (listener_id)
references event_listener

alter table monitor_listener_mapping
add constraint FKmyib3io3c2yd8o31cfnuqnxqy
foreign key (monitor_id)
references monitor

alter table monitor_schedule_mapping
add constraint FKnvsqhi215addi9ai4c8rkx4cj
foreign key (schedule_id)
references schedule

alter table monitor_schedule_mapping
add constraint FK9ggg57543imoxvr35a3jcucuv
foreign key (monitor_id)
references monitor

alter table operation_permission
add constraint FKlvg8qi2x1x2arf7flsoxu2ecf
foreign key (user_group_id)
references user_group

alter table rest_job_parameter_record
add constraint FK2yqjx691qotujdmsr07ce50qh
foreign key (http_invocation_record_id)
references http_invocation_record

alter table sandbox
add constraint FKhd9vhf4x36ytclqqwys22i83f
foreign key (parent_id)
references sandbox

alter table sandbox_permission
add constraint FK6yrw58453yvnhosf5h00khwo4
foreign key (sandbox_id)
references sandbox

alter table schedule
add constraint FKjogalmckfnaaq2bm8vhu0lx95
foreign key (health_configuration_id)
references health_configuration

alter table schedule
add constraint FK3bcyktkt076ioqv5vm1vnltxh
foreign key (task_id)
references task

alter table secret_manager_permission
add constraint FKtoy1aopp1rfucticwfp3ma0y
foreign key (secret_manager_id)
references secret_manager

alter table secret_manager_permission
add constraint FKiflgm03rm4sht5ykk3c0dxwxd
foreign key (user_group_id)
references user_group

alter table secret_manager_property
add constraint FKo3os3eghw3jqawl1460od6dtj
foreign key (secret_manager_id)
references secret_manager

alter table ssl_configuration
add constraint FKks8fodnmjt6epqxph0rxvpdmg
foreign key (key_store_sandbox_id)
references sandbox

alter table ssl_configuration
add constraint FK7cj1tirqpsh0k438ad5c668my
foreign key (trust_store_sandbox_id)
references sandbox

alter table task
add constraint FKqjadanwe3rkt50omm44qinq69
foreign key (sandbox_id)
references sandbox

alter table task
add constraint FK8pn4tqxxvy9e3uffn4od6trfb
foreign key (email_template_id)
references email_template

alter table task
add constraint FK1uhwrnvhabqy097gt2qhv4ln9
foreign key (jms_message_template_id)
references jms_message_template

alter table task_log
add constraint FKi3dteus6yty5vyv7hui42n77q
foreign key (task_id)
references task

alter table task_log_event
add constraint FK5xba826ji3l16bs1dox38pq8g
foreign key (task_log_id)
references task_log

alter table user_group_mapping
add constraint FKcpr3rrijg7eh4tdsmx8ycgd0q
foreign key (groups_id)
references user_group

alter table user_group_mapping
add constraint FKix6687ioyf3x35ovwoswh2h7a
foreign key (users_id)
references users

alter table wrangler_job_last_run
add constraint FK111w3rljxj6yd4rl46ytlgpc9
foreign key (run_record_id)
references run_record
