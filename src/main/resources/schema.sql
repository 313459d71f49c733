-- Configuration database of ETLrun, PostgreSQL 15.
--
-- Creates, in their plainest working form, the objects read and written by the start-up,
-- logging/status/audit and dataset-definition flows (DBConf, DBInterface, Log, DefChecker,
-- AuditUtil, the query factories, the metric profile classes), plus DUAL, sqn_nextval_rs(text)
-- and get_sysdate(). Load it once into a fresh database:
--   psql -v ON_ERROR_STOP=1 -d <db> -f schema.sql
--
-- Names are lower case and unquoted, so the upper-case names in the Java SQL fold onto them.
-- Some integer columns are bound as strings by the code (e.g. ds_status.srcid, resource_counter
-- .valtypeid/.datasetid): the JDBC URL must carry stringtype=unspecified.

------------------------------------------------------------------------------------------------
-- Helpers: DUAL, ids, current time
------------------------------------------------------------------------------------------------

-- One-row table for "select ... from dual".
CREATE TABLE dual (
    dummy varchar(1)
);
INSERT INTO dual (dummy) VALUES ('X');

-- Next id for the named table: one sequence per name, called sqn_<lower-case name>.
-- The sequences of the names the code uses are created here; any other name gets its sequence
-- created on first use (the ETL's database user then needs CREATE on the schema). A sequence
-- hands out ids outside transactions, so concurrent ETL runs never wait on each other for an id.
CREATE SEQUENCE sqn_task_log;
CREATE SEQUENCE sqn_audit_message;
CREATE SEQUENCE sqn_obj_rel_transaction;

CREATE FUNCTION sqn_nextval_rs(p_name text) RETURNS bigint
LANGUAGE plpgsql
AS $$
DECLARE
    v_seqname text := 'sqn_' || lower(p_name);
    v_seq regclass;
BEGIN
    v_seq := to_regclass(quote_ident(v_seqname));
    IF v_seq IS NULL THEN
        BEGIN
            EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I', v_seqname);
        EXCEPTION WHEN unique_violation OR duplicate_table THEN
            NULL; -- another session created it meanwhile
        END;
        v_seq := to_regclass(quote_ident(v_seqname));
    END IF;
    RETURN nextval(v_seq);
END;
$$;

-- Current date and time (of the current statement), without time zone.
CREATE FUNCTION get_sysdate() RETURNS timestamp
LANGUAGE sql STABLE
AS $$ SELECT CAST(statement_timestamp() AS timestamp) $$;

------------------------------------------------------------------------------------------------
-- Start-up (ETLrun -> DBConf.connect / loadConf)
------------------------------------------------------------------------------------------------

-- enabled: the task runs only when it is 1.
CREATE TABLE task (
    taskid      integer PRIMARY KEY,
    srcid       integer,
    schedulerid integer,
    enabled     integer
);

CREATE TABLE scheduler_def (
    schedulerid integer PRIMARY KEY,
    componentid integer
);

-- name is the upper-case dataset name (e.g. SYSGLB); structureid is SYS, WKLD or APP.
CREATE TABLE dataset (
    datasetid   integer PRIMARY KEY,
    datasetcode varchar(10),
    name        varchar(128),
    structureid varchar(10)
);

CREATE TABLE conf_props (
    name  varchar(255) PRIMARY KEY,
    value varchar(4000)
);

-- active: the run configuration used when none is given is the one with active = 1.
CREATE TABLE task_pset (
    taskpsetid integer PRIMARY KEY,
    taskid     integer,
    active     integer
);

CREATE TABLE task_pset_props (
    taskpsetid integer,
    name       varchar(255),
    value      varchar(4000),
    PRIMARY KEY (taskpsetid, name)
);

-- srcidsharelookup: the source whose lookup this one shares (null or 0 for none).
CREATE TABLE datasource (
    srcid            integer PRIMARY KEY,
    srcidsharelookup integer
);

CREATE TABLE task_props_multi (
    taskid   integer,
    name     varchar(255),
    value    varchar(4000),
    position integer,
    PRIMARY KEY (taskid, name, position)
);

CREATE TABLE connection (
    connectionid integer PRIMARY KEY,
    type         varchar(64)
);

CREATE TABLE connection_props (
    connectionid integer,
    name         varchar(255),
    value        varchar(4000),
    PRIMARY KEY (connectionid, name)
);

------------------------------------------------------------------------------------------------
-- Logging, status, audit
------------------------------------------------------------------------------------------------

-- tasklogid from sqn_nextval_rs('TASK_LOG'); messages are cut by the code below 4000 chars.
CREATE TABLE task_log (
    tasklogid bigint PRIMARY KEY,
    taskid    integer,
    ts        timestamp,
    type      varchar(20),
    message   varchar(4000),
    errorcode varchar(64)
);

-- One row per source and last-counter table; type holds the run outcome (OK, WARNING, FAILED).
CREATE TABLE ds_status (
    srcid       integer,
    ts          timestamp,
    status      varchar(250),
    lastcounter varchar(2000),
    srctable    varchar(150),
    type        varchar(20),
    PRIMARY KEY (srcid, srctable)
);

-- exitcode holds the run outcome (OK, WARNING, FAILED), or the first status message when the
-- row is created by DBConf.insertStatus.
CREATE TABLE task_status (
    taskid   integer PRIMARY KEY,
    ts       timestamp,
    exitcode varchar(250)
);

-- auditmsgid from sqn_nextval_rs('AUDIT_MESSAGE') (shared by both tables), ts from get_sysdate().
CREATE TABLE audit_message (
    auditmsgid    bigint PRIMARY KEY,
    ts            timestamp,
    auditactionid integer,
    componentid   integer,
    subcomponent  varchar(255),
    idstr         varchar(255),
    message       varchar(4000),
    elapsed       bigint
);

CREATE TABLE audit_message_series (
    auditmsgid    bigint PRIMARY KEY,
    ts            timestamp,
    auditactionid integer,
    componentid   integer,
    subcomponent  varchar(255),
    idstr         varchar(255),
    message       varchar(4000),
    elapsed       bigint
);

------------------------------------------------------------------------------------------------
-- Dataset definitions (DefChecker, metric profiles)
------------------------------------------------------------------------------------------------

-- resname: upper-case metric (column) name, unique over all datasets; name: readable name;
-- ownership: 1 for metrics the ETL creates itself; relevance: higher comes first in a dataset.
CREATE TABLE resource_counter (
    resname          varchar(128) PRIMARY KEY,
    name             varchar(255),
    description      varchar(4000),
    counterdirection varchar(32),
    valtypeid        integer,
    insertts         timestamp,
    unit             varchar(64),
    structureid      varchar(10),
    datasetid        integer,
    ownership        integer,
    metriclevel      integer,
    relevance        integer
);

-- resalias: lower-case alias of a metric within a dataset.
CREATE TABLE resource_counter_alias (
    resname   varchar(128),
    resalias  varchar(128),
    datasetid integer,
    PRIMARY KEY (resname, resalias, datasetid)
);

-- name: the interpretation of the values of a metric.
CREATE TABLE val_type (
    valtypeid integer PRIMARY KEY,
    name      varchar(64)
);

-- Non-metric columns of a dataset; lower relevance comes first.
CREATE TABLE dataset_add_cols (
    datasetid integer,
    colname   varchar(128),
    relevance integer,
    PRIMARY KEY (datasetid, colname)
);

-- metriclevel -1 means: the metric level of the resource counter.
CREATE TABLE metric_profile_ent_type (
    metricprofileid integer,
    structureid     varchar(10),
    enttypeid       bigint,
    resname         varchar(128),
    metriclevel     integer,
    PRIMARY KEY (metricprofileid, structureid, enttypeid, resname)
);

CREATE TABLE metric_profile_aging (
    metricprofileid integer,
    metriclevel     integer,
    agingclassid    integer,
    PRIMARY KEY (metricprofileid, metriclevel)
);

CREATE TABLE metric_profile_props (
    metricprofileid integer,
    name            varchar(255),
    value           varchar(4000),
    PRIMARY KEY (metricprofileid, name)
);

------------------------------------------------------------------------------------------------
-- Catalog rows: dataset SYSGLB (filled by the template extractor)
------------------------------------------------------------------------------------------------

-- Value type 0 is the numeric one (DBConf.prepareMetric defaults metrics to it).
INSERT INTO val_type (valtypeid, name) VALUES (0, 'NUMERIC');

-- A system (SYS) dataset. Its code is the two-symbol base-36 form of its id (Conf.alfaEncode).
INSERT INTO dataset (datasetid, datasetcode, name, structureid) VALUES (1, '01', 'SYSGLB', 'SYS');

-- Columns TS, DURATION and DS_SYSNM, in that order, ahead of the metrics.
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES (1, 'TS', 1);
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES (1, 'DURATION', 2);
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES (1, 'DS_SYSNM', 3);

-- Metric CPU_UTIL: numeric, lower is better, shipped with the catalog (ownership 0, not a
-- metric the ETL created), no metric level set.
INSERT INTO resource_counter (resname, name, description, counterdirection, valtypeid, insertts,
                              unit, structureid, datasetid, ownership, metriclevel, relevance)
VALUES ('CPU_UTIL', 'CPU Utilization', 'Fraction of the CPU capacity in use (0 to 1)', 'BESTLOWER', 0,
        get_sysdate(), NULL, 'SYS', 1, 0, NULL, 1);
