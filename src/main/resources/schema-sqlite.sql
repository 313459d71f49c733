-- Configuration tables of ETLrun in a SQLite file: the tables of schema.sql in their plainest
-- SQLite form, with DUAL and the catalog rows of dataset SYSGLB. Create the file once:
--   sqlite3 etl.db < schema-sqlite.sql
-- and run ETLrun <taskid> --nolog --db jdbc:sqlite:etl.db. SQLite has no sequences and no stored
-- functions (sqn_nextval_rs, get_sysdate), so the database log and audit (left out by --nolog)
-- stay PostgreSQL-only. Status timestamps are written as text.

CREATE TABLE dual (dummy varchar(1));
INSERT INTO dual (dummy) VALUES ('X');

CREATE TABLE task (taskid integer PRIMARY KEY, srcid integer, schedulerid integer, enabled integer);
CREATE TABLE scheduler_def (schedulerid integer PRIMARY KEY, componentid integer);
CREATE TABLE dataset (datasetid integer PRIMARY KEY, datasetcode varchar(10), name varchar(128), structureid varchar(10));
CREATE TABLE conf_props (name varchar(255) PRIMARY KEY, value varchar(4000));
CREATE TABLE task_pset (taskpsetid integer PRIMARY KEY, taskid integer, active integer);
CREATE TABLE task_pset_props (taskpsetid integer, name varchar(255), value varchar(4000), PRIMARY KEY (taskpsetid, name));
CREATE TABLE datasource (srcid integer PRIMARY KEY, srcidsharelookup integer);
CREATE TABLE task_props_multi (taskid integer, name varchar(255), value varchar(4000), position integer,
    PRIMARY KEY (taskid, name, position));
CREATE TABLE connection (connectionid integer PRIMARY KEY, type varchar(64));
CREATE TABLE connection_props (connectionid integer, name varchar(255), value varchar(4000), PRIMARY KEY (connectionid, name));

CREATE TABLE task_log (tasklogid bigint PRIMARY KEY, taskid integer, ts timestamp, type varchar(20), message varchar(4000),
    errorcode varchar(64));
CREATE TABLE ds_status (srcid integer, ts timestamp, status varchar(250), lastcounter varchar(2000), srctable varchar(150),
    type varchar(20), PRIMARY KEY (srcid, srctable));
CREATE TABLE task_status (taskid integer PRIMARY KEY, ts timestamp, exitcode varchar(250));
CREATE TABLE audit_message (auditmsgid bigint PRIMARY KEY, ts timestamp, auditactionid integer, componentid integer,
    subcomponent varchar(255), idstr varchar(255), message varchar(4000), elapsed bigint);
CREATE TABLE audit_message_series (auditmsgid bigint PRIMARY KEY, ts timestamp, auditactionid integer, componentid integer,
    subcomponent varchar(255), idstr varchar(255), message varchar(4000), elapsed bigint);

CREATE TABLE resource_counter (resname varchar(128) PRIMARY KEY, name varchar(255), description varchar(4000),
    counterdirection varchar(32), valtypeid integer, insertts timestamp, unit varchar(64), structureid varchar(10),
    datasetid integer, ownership integer, metriclevel integer, relevance integer);
CREATE TABLE resource_counter_alias (resname varchar(128), resalias varchar(128), datasetid integer,
    PRIMARY KEY (resname, resalias, datasetid));
CREATE TABLE val_type (valtypeid integer PRIMARY KEY, name varchar(64));
CREATE TABLE dataset_add_cols (datasetid integer, colname varchar(128), relevance integer, PRIMARY KEY (datasetid, colname));
CREATE TABLE metric_profile_ent_type (metricprofileid integer, structureid varchar(10), enttypeid bigint, resname varchar(128),
    metriclevel integer, PRIMARY KEY (metricprofileid, structureid, enttypeid, resname));
CREATE TABLE metric_profile_aging (metricprofileid integer, metriclevel integer, agingclassid integer,
    PRIMARY KEY (metricprofileid, metriclevel));
CREATE TABLE metric_profile_props (metricprofileid integer, name varchar(255), value varchar(4000),
    PRIMARY KEY (metricprofileid, name));

INSERT INTO val_type (valtypeid, name) VALUES (0, 'NUMERIC');
INSERT INTO dataset (datasetid, datasetcode, name, structureid) VALUES (1, '01', 'SYSGLB', 'SYS');
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES (1, 'TS', 1);
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES (1, 'DURATION', 2);
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES (1, 'DS_SYSNM', 3);
INSERT INTO resource_counter (resname, name, description, counterdirection, valtypeid, insertts,
                              unit, structureid, datasetid, ownership, metriclevel, relevance)
VALUES ('CPU_UTIL', 'CPU Utilization', 'Fraction of the CPU capacity in use (0 to 1)', 'BESTLOWER', 0,
        datetime('now'), NULL, 'SYS', 1, 0, NULL, 1);
