-- Configuration database of ETLrun, PostgreSQL 15.
--
-- Creates, in their plainest working form, the objects read and written by the start-up,
-- logging/status/audit and dataset-definition flows (DBConf, DBInterface, Log, DefChecker,
-- AuditUtil, the query factories, the metric profile classes) and the entity catalog of DBConf's
-- entity-loader API (with its etl_module functions), plus DUAL, sqn_nextval_rs(text) and
-- get_sysdate(). Load it once into a fresh database:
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

------------------------------------------------------------------------------------------------
-- Catalog rows: dataset OBJREL (domain relations, e.g. those Engine builds with
-- loader.autogenerate.objrel=true). It spans every structure, so it has no structureid.
------------------------------------------------------------------------------------------------

INSERT INTO dataset (datasetid, datasetcode, name, structureid) VALUES (2, '02', 'OBJREL', NULL);

-- An entity row names the entity (DS_ENTNM as the source knows it, ENTNM, its category SYS,
-- WKLD or APP, its type); a relation row adds the parent (DS_ENTNMPARENT, ENTCATNMPARENT).
-- CHANGETYPE is ADD or ASSERT; the lookup fields are "FIELD#value" entries joined by "##".
INSERT INTO dataset_add_cols (datasetid, colname, relevance) VALUES
    (2, 'TS', 1), (2, 'DS_ENTNM', 2), (2, 'ENTNM', 3), (2, 'ENTCATNM', 4), (2, 'ENTTYPENM', 5),
    (2, 'CHANGETYPE', 6), (2, 'STRONGLOOKUPFIELDS', 7), (2, 'WEAKLOOKUPFIELDS', 8),
    (2, 'DS_ENTNMPARENT', 9), (2, 'ENTCATNMPARENT', 10);

------------------------------------------------------------------------------------------------
-- Entity catalog (DBConf API used by entity loaders)
------------------------------------------------------------------------------------------------

-- Entity types of systems (SYS), business drivers (WKLD) and domains (APP). enttypenm is lower
-- case: DBConf.updateEntityType matches the lower-cased type name. 'gen' is the generic type
-- (DBConf.insertDef gives it to domains created without a type name).
CREATE TABLE sys_type (
    systypeid integer PRIMARY KEY,
    enttypenm varchar(128) UNIQUE
);
CREATE TABLE wkld_type (
    wkldtypeid integer PRIMARY KEY,
    enttypenm  varchar(128) UNIQUE
);
CREATE TABLE appl_type (
    appltypeid integer PRIMARY KEY,
    enttypenm  varchar(128) UNIQUE
);
INSERT INTO sys_type (systypeid, enttypenm) VALUES (0, 'gen');
INSERT INTO wkld_type (wkldtypeid, enttypenm) VALUES (0, 'gen');
INSERT INTO appl_type (appltypeid, enttypenm) VALUES (0, 'gen');

-- Locations by name; an entity or object without a location has locationid 0 (no row here,
-- which DBConf.loadObjectTable shows as UNKNOWN).
CREATE TABLE location (
    locationid integer PRIMARY KEY,
    name       varchar(255) NOT NULL UNIQUE
);

-- Entities; ids from sqn_nextval_rs('<table>'). name is the entity name, dsname the name the
-- creating source (srcid) gave it; statusid is the entity status carried by the lookup
-- (DBConf.extractLookupTable); the type is null when unknown.
CREATE TABLE sys_def (
    sysid      bigint PRIMARY KEY,
    name       varchar(255),
    dsname     varchar(255),
    statusid   varchar(20) DEFAULT 'ACTIVE',
    systypeid  integer,
    locationid integer NOT NULL DEFAULT 0,
    srcid      integer
);
CREATE TABLE wkld_def (
    wkldid     bigint PRIMARY KEY,
    name       varchar(255),
    dsname     varchar(255),
    statusid   varchar(20) DEFAULT 'ACTIVE',
    wkldtypeid integer,
    locationid integer NOT NULL DEFAULT 0,
    srcid      integer
);
CREATE TABLE app_def (
    appid      bigint PRIMARY KEY,
    name       varchar(255),
    dsname     varchar(255),
    statusid   varchar(20) DEFAULT 'ACTIVE',
    appltypeid integer,
    locationid integer NOT NULL DEFAULT 0,
    srcid      integer
);

-- Objects: one per entity, metric (objname, a RESOURCE_COUNTER.resname) and sub-object.
-- dssubobjname is the sub-object as the source names it; forcesplit is set by
-- etl_module.update_object_split.
CREATE TABLE sys_object (
    sysobjid     bigint PRIMARY KEY,
    sysid        bigint NOT NULL,
    objname      varchar(128),
    subobjname   varchar(255),
    dssubobjname varchar(255),
    locationid   integer NOT NULL DEFAULT 0,
    valtype      varchar(32),
    forcesplit   integer,
    UNIQUE (sysid, objname, subobjname)
);
CREATE TABLE wkld_object (
    wkldobjid    bigint PRIMARY KEY,
    wkldid       bigint NOT NULL,
    objname      varchar(128),
    subobjname   varchar(255),
    dssubobjname varchar(255),
    locationid   integer NOT NULL DEFAULT 0,
    valtype      varchar(32),
    forcesplit   integer,
    UNIQUE (wkldid, objname, subobjname)
);
CREATE TABLE app_object (
    appobjid     bigint PRIMARY KEY,
    appid        bigint NOT NULL,
    objname      varchar(128),
    subobjname   varchar(255),
    dssubobjname varchar(255),
    locationid   integer NOT NULL DEFAULT 0,
    valtype      varchar(32),
    forcesplit   integer,
    UNIQUE (appid, objname, subobjname)
);

-- Lookup: the identifiers (field and value) by which a source (srcid) knows an entity; one value
-- per entity, source and field. Several entities may share a field and value.
-- lastactivity: when the source last reported the entity under it.
CREATE TABLE ent_lookup (
    structureid  varchar(10),
    id           bigint,
    srcid        integer,
    lookupfield  varchar(255),
    lookupvalue  varchar(2000),
    lastactivity timestamp,
    PRIMARY KEY (structureid, id, srcid, lookupfield)
);

-- The lookup as DBConf reads it. srcidsharelookup is the sharing group of the entry's source:
-- the source whose lookup it shares (DATASOURCE.srcidsharelookup), else the source itself, so
-- that the sources sharing a lookup also see the entries of the source they share.
CREATE VIEW v_ent_lookup AS
SELECT l.lookupfield, l.lookupvalue, l.id, l.structureid, l.srcid,
       coalesce(nullif(d.srcidsharelookup, 0), l.srcid) AS srcidsharelookup
FROM ent_lookup l LEFT JOIN datasource d ON d.srcid = l.srcid;

-- The first lookup of an entity per source: its lookup type, entity type and up to eight lookup
-- fields and values. Later calls for the same entity and source leave it as it is.
CREATE TABLE ent_first_lookup (
    structureid  varchar(10),
    srcid        integer,
    id           bigint,
    lookuptypeid integer,
    enttypenm    varchar(128),
    lookupfield1 varchar(255), lookupvalue1 varchar(2000),
    lookupfield2 varchar(255), lookupvalue2 varchar(2000),
    lookupfield3 varchar(255), lookupvalue3 varchar(2000),
    lookupfield4 varchar(255), lookupvalue4 varchar(2000),
    lookupfield5 varchar(255), lookupvalue5 varchar(2000),
    lookupfield6 varchar(255), lookupvalue6 varchar(2000),
    lookupfield7 varchar(255), lookupvalue7 varchar(2000),
    lookupfield8 varchar(255), lookupvalue8 varchar(2000),
    insertts     timestamp,
    PRIMARY KEY (structureid, srcid, id)
);

-- Event mapping: the event srceventid of a source refers to object objname (srcreferredid as
-- the source names it) of the entity found by lookupfield / lookupvalue. One mapping per event.
CREATE TABLE event_object_lookup (
    srcid         integer,
    srceventid    varchar(255),
    objname       varchar(128),
    srcreferredid varchar(255),
    lookupfield   varchar(255),
    lookupvalue   varchar(2000),
    PRIMARY KEY (srcid, srceventid)
);

-- Domain relation (OBJREL) transactions of a source; objreltranid from
-- sqn_nextval_rs('OBJ_REL_TRANSACTION'). status 3 marks a transaction to ignore.
CREATE TABLE obj_rel_transaction (
    objreltranid bigint PRIMARY KEY,
    srcid        integer,
    status       integer,
    rowcount     integer,
    insertts     timestamp,
    updatets     timestamp,
    subsetid     varchar(255),
    trantype     integer
);

CREATE TABLE tag_type (
    tagtypeid integer PRIMARY KEY,
    name      varchar(255)
);

-- Tablespaces of the tables DBConf.prepareBufferTable creates and of their keys.
CREATE SCHEMA deployment_info;
CREATE FUNCTION deployment_info.get_tbs_data() RETURNS text
LANGUAGE sql IMMUTABLE AS $$ SELECT 'pg_default'::text $$;
CREATE FUNCTION deployment_info.get_tbs_data_idx() RETURNS text
LANGUAGE sql IMMUTABLE AS $$ SELECT 'pg_default'::text $$;

-- Catalog routines called as {call etl_module.x(...)}: functions (pgJDBC sends the call as a
-- SELECT), numeric parameters where the code binds numbers with setNumParam, OUT parameters of
-- the JDBC type the code registers.
CREATE SCHEMA etl_module;

-- SYS, WKLD or APP for a structure id starting with SYS, WKL or APP (any case), else null.
CREATE FUNCTION etl_module.structure(p_type text) RETURNS text
LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN upper(p_type) LIKE 'SYS%' THEN 'SYS'
                WHEN upper(p_type) LIKE 'WKL%' THEN 'WKLD'
                WHEN upper(p_type) LIKE 'APP%' THEN 'APP' END
$$;

-- The id of the named location, created when new; 0 for no name.
CREATE FUNCTION etl_module.location_id(p_name text) RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_id integer;
BEGIN
    IF coalesce(p_name, '') = '' THEN
        RETURN 0;
    END IF;
    SELECT locationid INTO v_id FROM location WHERE name = p_name;
    IF v_id IS NULL THEN
        INSERT INTO location (locationid, name) VALUES (sqn_nextval_rs('LOCATION'), p_name)
        ON CONFLICT (name) DO NOTHING;
        SELECT locationid INTO v_id FROM location WHERE name = p_name;
    END IF;
    RETURN v_id;
END;
$$;

-- Creates an entity of structure p_type named p_entnm (p_objnm in source p_srcid), at location
-- p_locnm, of the type named p_typenm (none when null or unknown); returns its id.
CREATE FUNCTION etl_module.insert_def_from_ds(p_type text, p_objnm text, p_entnm text, p_locnm text,
                                              p_srcid numeric, p_typenm text, OUT p_entid numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_struct text := etl_module.structure(p_type);
    v_loc integer := etl_module.location_id(p_locnm);
BEGIN
    IF v_struct = 'SYS' THEN
        p_entid := sqn_nextval_rs('SYS_DEF');
        INSERT INTO sys_def (sysid, name, dsname, systypeid, locationid, srcid)
        VALUES (p_entid, p_entnm, p_objnm, (SELECT systypeid FROM sys_type WHERE enttypenm = lower(p_typenm)),
                v_loc, p_srcid);
    ELSIF v_struct = 'WKLD' THEN
        p_entid := sqn_nextval_rs('WKLD_DEF');
        INSERT INTO wkld_def (wkldid, name, dsname, wkldtypeid, locationid, srcid)
        VALUES (p_entid, p_entnm, p_objnm, (SELECT wkldtypeid FROM wkld_type WHERE enttypenm = lower(p_typenm)),
                v_loc, p_srcid);
    ELSIF v_struct = 'APP' THEN
        p_entid := sqn_nextval_rs('APP_DEF');
        INSERT INTO app_def (appid, name, dsname, appltypeid, locationid, srcid)
        VALUES (p_entid, p_entnm, p_objnm, (SELECT appltypeid FROM appl_type WHERE enttypenm = lower(p_typenm)),
                v_loc, p_srcid);
    ELSE
        RAISE EXCEPTION 'insert_def_from_ds: unknown structure %', p_type;
    END IF;
END;
$$;

CREATE FUNCTION etl_module.insert_def_from_ds(p_type text, p_objnm text, p_entnm text, p_locnm text,
                                              p_srcid numeric, OUT p_entid numeric)
LANGUAGE sql AS $$
    SELECT etl_module.insert_def_from_ds(p_type, p_objnm, p_entnm, p_locnm, p_srcid, NULL::text)
$$;

-- Creates the object of entity p_entid for metric p_objnm and sub-object p_subobjnm (p_dssubobjnm
-- in the source) and returns its id; an existing one keeps its row and gives its id.
CREATE FUNCTION etl_module.insert_object_from_ds(p_type text, p_entid bigint, p_objnm text, p_dssubobjnm text,
                                                 p_subobjnm text, p_locnm text, p_valtype text,
                                                 OUT p_objid numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_struct text := etl_module.structure(p_type);
    v_loc integer := etl_module.location_id(p_locnm);
BEGIN
    IF v_struct = 'SYS' THEN
        SELECT sysobjid INTO p_objid FROM sys_object
        WHERE sysid = p_entid AND objname = p_objnm AND subobjname = p_subobjnm;
        IF p_objid IS NULL THEN
            p_objid := sqn_nextval_rs('SYS_OBJECT');
            INSERT INTO sys_object (sysobjid, sysid, objname, subobjname, dssubobjname, locationid, valtype)
            VALUES (p_objid, p_entid, p_objnm, p_subobjnm, p_dssubobjnm, v_loc, p_valtype);
        END IF;
    ELSIF v_struct = 'WKLD' THEN
        SELECT wkldobjid INTO p_objid FROM wkld_object
        WHERE wkldid = p_entid AND objname = p_objnm AND subobjname = p_subobjnm;
        IF p_objid IS NULL THEN
            p_objid := sqn_nextval_rs('WKLD_OBJECT');
            INSERT INTO wkld_object (wkldobjid, wkldid, objname, subobjname, dssubobjname, locationid, valtype)
            VALUES (p_objid, p_entid, p_objnm, p_subobjnm, p_dssubobjnm, v_loc, p_valtype);
        END IF;
    ELSIF v_struct = 'APP' THEN
        SELECT appobjid INTO p_objid FROM app_object
        WHERE appid = p_entid AND objname = p_objnm AND subobjname = p_subobjnm;
        IF p_objid IS NULL THEN
            p_objid := sqn_nextval_rs('APP_OBJECT');
            INSERT INTO app_object (appobjid, appid, objname, subobjname, dssubobjname, locationid, valtype)
            VALUES (p_objid, p_entid, p_objnm, p_subobjnm, p_dssubobjnm, v_loc, p_valtype);
        END IF;
    ELSE
        RAISE EXCEPTION 'insert_object_from_ds: unknown structure %', p_type;
    END IF;
END;
$$;

-- Renames the sub-object of object p_objid; returns the object's entity id, -1 when no such object.
CREATE FUNCTION etl_module.update_object_from_ds(p_type text, p_objid numeric, p_subobjnm text,
                                                 OUT p_entid integer)
LANGUAGE plpgsql AS $$
DECLARE
    v_struct text := etl_module.structure(p_type);
BEGIN
    IF v_struct = 'SYS' THEN
        UPDATE sys_object SET subobjname = p_subobjnm WHERE sysobjid = p_objid RETURNING sysid INTO p_entid;
    ELSIF v_struct = 'WKLD' THEN
        UPDATE wkld_object SET subobjname = p_subobjnm WHERE wkldobjid = p_objid RETURNING wkldid INTO p_entid;
    ELSIF v_struct = 'APP' THEN
        UPDATE app_object SET subobjname = p_subobjnm WHERE appobjid = p_objid RETURNING appid INTO p_entid;
    END IF;
    p_entid := coalesce(p_entid, -1);
END;
$$;

-- Sets the forcesplit flag of object p_objid; returns 0, -1 when no such object.
CREATE FUNCTION etl_module.update_object_split(p_type text, p_objid numeric, p_forcesplit integer,
                                               OUT p_result integer)
LANGUAGE plpgsql AS $$
DECLARE
    v_struct text := etl_module.structure(p_type);
BEGIN
    IF v_struct = 'SYS' THEN
        UPDATE sys_object SET forcesplit = p_forcesplit WHERE sysobjid = p_objid;
    ELSIF v_struct = 'WKLD' THEN
        UPDATE wkld_object SET forcesplit = p_forcesplit WHERE wkldobjid = p_objid;
    ELSIF v_struct = 'APP' THEN
        UPDATE app_object SET forcesplit = p_forcesplit WHERE appobjid = p_objid;
    END IF;
    p_result := CASE WHEN v_struct IS NOT NULL AND FOUND THEN 0 ELSE -1 END;
END;
$$;

-- Records that source p_srcid knows entity p_entid by p_field = p_value. A second value for the
-- same entity, source and field is a unique violation (SQLState 23505), which DBConf skips.
CREATE FUNCTION etl_module.insert_lookup(p_structureid text, p_entid numeric, p_srcid numeric,
                                         p_field text, p_value text) RETURNS void
LANGUAGE sql AS $$
    INSERT INTO ent_lookup (structureid, id, srcid, lookupfield, lookupvalue, lastactivity)
    VALUES (etl_module.structure(p_structureid), p_entid, p_srcid, p_field, p_value, get_sysdate())
$$;

-- Gives the entity's lookup field of the source a new value.
CREATE FUNCTION etl_module.update_lookup(p_structureid text, p_entid numeric, p_srcid numeric,
                                         p_field text, p_value text) RETURNS void
LANGUAGE sql AS $$
    UPDATE ent_lookup SET lookupvalue = p_value, lastactivity = get_sysdate()
    WHERE structureid = etl_module.structure(p_structureid) AND id = p_entid AND srcid = p_srcid
      AND lookupfield = p_field
$$;

-- Marks the entity's lookup field and value of the source as reported now.
CREATE FUNCTION etl_module.update_last_activity_lookup(p_structureid text, p_entid numeric, p_srcid numeric,
                                                       p_field text, p_value text) RETURNS void
LANGUAGE sql AS $$
    UPDATE ent_lookup SET lastactivity = get_sysdate()
    WHERE structureid = etl_module.structure(p_structureid) AND id = p_entid AND srcid = p_srcid
      AND lookupfield = p_field AND lookupvalue = p_value
$$;

-- Removes the entity's lookup field of the source.
CREATE FUNCTION etl_module.delete_lookup(p_structureid text, p_entid numeric, p_srcid numeric,
                                         p_field text) RETURNS void
LANGUAGE sql AS $$
    DELETE FROM ent_lookup
    WHERE structureid = etl_module.structure(p_structureid) AND id = p_entid AND srcid = p_srcid
      AND lookupfield = p_field
$$;

-- Records the first lookup of an entity for a source (kept when one is already recorded).
CREATE FUNCTION etl_module.insert_ent_first_lookup(p_srcid numeric, p_structureid text, p_entid numeric,
        p_lookuptypeid numeric, p_enttypenm text,
        p_f1 text, p_v1 text, p_f2 text, p_v2 text, p_f3 text, p_v3 text, p_f4 text, p_v4 text,
        p_f5 text, p_v5 text, p_f6 text, p_v6 text, p_f7 text, p_v7 text, p_f8 text, p_v8 text) RETURNS void
LANGUAGE sql AS $$
    INSERT INTO ent_first_lookup (structureid, srcid, id, lookuptypeid, enttypenm,
        lookupfield1, lookupvalue1, lookupfield2, lookupvalue2, lookupfield3, lookupvalue3,
        lookupfield4, lookupvalue4, lookupfield5, lookupvalue5, lookupfield6, lookupvalue6,
        lookupfield7, lookupvalue7, lookupfield8, lookupvalue8, insertts)
    VALUES (etl_module.structure(p_structureid), p_srcid, p_entid, p_lookuptypeid, p_enttypenm,
        p_f1, p_v1, p_f2, p_v2, p_f3, p_v3, p_f4, p_v4, p_f5, p_v5, p_f6, p_v6, p_f7, p_v7, p_f8, p_v8,
        get_sysdate())
    ON CONFLICT (structureid, srcid, id) DO NOTHING
$$;
