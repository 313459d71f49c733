/*
 * Exercises DBConf's entity catalog calls directly on the shipped schema: entity definitions and
 * their lookups, lookup sharing between sources, objects, relation transactions, metrics and
 * buffer tables. Each test creates its own tasks through db.task, gets a DBConf from load or conf,
 * calls the methods under test and reads the resulting rows back with db.value or db.rows. Each
 * test uses its own task and source ids. The last test instead runs whole tasks through ETLrun
 * with the two recording loaders, to check the domain relations generated from the entities a
 * loader reports.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.util.lookup.EntLookupEntry;
import com.lorvitec.cpit.util.lookup.LookupInfo;
import com.lorvitec.cpit.util.lookup.LookupType;
import com.lorvitec.cpit.util.wh.MetricLevel;

/** The entity catalog API of DBConf on the shipped schema. */
class EntityCatalogTest extends ConfigDbTest {


	@TempDir
	Path dir;

	/** A new task (and source) with its props, loaded as an entity loader gets it. */
	static DBConf load(int task, String... props) throws Exception {
		// db.task creates the task and its source with these key/value props; conf then reads them
		// back.
		db.task(task, props);
		return conf(task);
	}

	/**
	 * Links the loaded DBConf and a new AuditUtil in both directions, so entity changes can write
	 * audit messages; a DBConf from db.load alone has no audit helper.
	 */
	static DBConf conf(int task) throws Exception {
		DBConf cf = db.load(task);
		AuditUtil audit = new AuditUtil();
		audit.setConf(cf);
		cf.setAuditUtil(audit);
		return cf;
	}

	/**
	 * Returns an empty set for an absent key, so a missing lookup fails an equality check instead
	 * of throwing a NullPointerException from get(key).keySet().
	 */
	static Set<Long> ids(Map<String, ? extends Map<Long, String>> lookup, String key) {
		return lookup.containsKey(key) ? lookup.get(key).keySet() : Set.of();
	}

	String value(String sql, Object... params) throws Exception {
		return db.value(sql, params);
	}

	@Test
	void anEntityCreatedWithALookupIsFoundThroughTheLookupAndAudited() throws Exception {
		DBConf cf = load(1);
		assertTrue(cf.isEnabled());
		long id = cf.insertDef("1", "SYS", "srv1.ds", "srv1", "Rome", null);
		assertEquals(0, cf.insertLookup("SYS", Long.toString(id), "HOSTNAME", "Srv1"));
		LookupInfo li = cf.extractLookupTable("SYS", true);
		// Lookup keys come back lower-cased as field#value, so HOSTNAME and Srv1 become
		// hostname#srv1, mapping the entity id to its state.
		assertEquals(Map.of(id, "ACTIVE"), li.ownlookup.get("hostname#srv1"));
		assertEquals(Set.of("hostname#srv1"), li.ownlooktabByEntityId.get(id));
		// An entity created with a null type maps to an empty type name, not to null.
		assertEquals("", li.typemap.get(id));
		// Creation is audited immediately, under action 519 with idstr sysid:<id>, without any
		// summary call.
		assertEquals("Created entity srv1", value("select message from audit_message where idstr = ? and auditactionid = 519", "sysid:" + id));
		db.exec("update task set enabled = 0 where taskid = 1");
		// isEnabled reads the task row again, so a change made directly in the database shows
		// through the same DBConf.
		assertFalse(cf.isEnabled());
		cf.disconnect();
	}

	@Test
	void lookupsAreSharedWithinTheSharingGroupAndChangedPerEntitySourceAndField() throws Exception {
		// These types give the names that the type arguments Web and DB resolve to, in lower case.
		db.exec("insert into wkld_type(wkldtypeid, enttypenm) values (5, 'web'), (6, 'db')");
		for (int task = 2; task <= 4; task++)
			db.task(task);
		// Sources 3 and 4 share the lookups of source 2, making one sharing group of three.
		db.exec("update datasource set srcidsharelookup = 2 where srcid in (3, 4)");
		DBConf master = conf(2), child = conf(3), other = conf(4);
		long a = master.insertDef("2", "WKLD", "a", "a", null, "Web");
		long b = child.insertDef("3", "WKLD", "b", "b", null, null);
		long c = other.insertDef("4", "WKLD", "c", "c", null, null);
		master.insertLookup("WKLD", "" + a, "NAME", "a");
		child.insertLookup("WKLD", "" + b, "NAME", "b");
		other.insertLookup("WKLD", "" + c, "NAME", "c");
		// the source shared sees the sources sharing it; these see it and each other
		LookupInfo m = master.extractLookupTable("WKLD", true);
		assertEquals(Set.of("name#a"), m.ownlookup.keySet());
		assertEquals(Set.of("name#b", "name#c"), m.sharedlookup.keySet());
		assertEquals("web", m.typemap.get(a));
		LookupInfo ch = child.extractLookupTable("WKLD", true);
		assertEquals(Set.of("name#b"), ch.ownlookup.keySet());
		assertEquals(Set.of("name#a", "name#c"), ch.sharedlookup.keySet());

		// one value per entity, source and field: a second one is skipped; entities may share one
		assertEquals(0, master.insertLookup("WKLD", "" + a, "NAME", "a2"));
		// d is created under structure WKL, yet the later WKLD extraction lists it beside a under
		// name#a, since two entities may share one value.
		long d = master.insertDef("2", "WKL", "d", "d", null, null);
		assertEquals(0, master.insertLookup("WKL", "" + d, "NAME", "a"));
		assertEquals(Set.of(a, d), ids(master.extractLookupTable("WKLD", true).ownlookup, "name#a"));
		// a's value becomes a3 and d's NAME row is deleted, leaving only name#a3.
		assertEquals(0, master.updateLookup("WKLD", "" + a, "NAME", "a3", false));
		assertEquals(0, master.deleteLookup("WKLD", "" + d, "NAME"));
		m = master.extractLookupTable("WKLD", true);
		assertEquals(Set.of("name#a3"), m.ownlookup.keySet());

		// Ageing every source-2 lookup first makes the later count show exactly the rows that
		// updateLastActivity touched.
		db.exec("update ent_lookup set lastactivity = '2000-01-01' where srcid = 2");
		assertEquals(0, master.updateLastActivity("WKLD", "" + a, "NAME", "a3", false));
		assertEquals("1", value("select count(*) from ent_lookup where srcid = 2 and lastactivity > '2001-01-01'"));
		EntLookupEntry e = new EntLookupEntry();
		e.structureid = "WKLD";
		e.entid = "" + d;
		e.lookupfield = "ALIAS";
		e.lookupvalue = "dd";
		master.insertLookup("WKLD", "" + d, "ALIAS", "dd");
		db.exec("update ent_lookup set lastactivity = '2000-01-01' where srcid = 2");
		// The list form takes EntLookupEntry records and returns how many rows it refreshed: here
		// 1, the ALIAS row inserted just before.
		assertEquals(1, master.updateLastActivity(List.of(e), false));
		assertEquals("ALIAS", value("select lookupfield from ent_lookup where srcid = 2 and lastactivity > '2001-01-01'"));

		master.updateEntityType("WKLD", "" + a, "DB");
		master.updateEntityType("WKLD", "" + a, "nosuchtype");
		// The unknown type name left the DB type from the call before in place.
		assertEquals("db", master.extractLookupTable("WKLD", true).typemap.get(a));

		// first lookup: up to eight fields, the first call kept
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 1; i <= 9; i++)
			fields.put("F" + i, "v" + i);
		master.insertEntFirstLookup("2", "WKLD", "" + a, "web", LookupType.WS, fields);
		master.insertEntFirstLookup("2", "WKLD", "" + a, "db", LookupType.DB, Map.of("X", "y"));
		assertArrayEquals(new String[] { "3", "web", "F1", "v1", "F8", "v8" }, db.rows("select lookuptypeid, enttypenm, "
				+ "lookupfield1, lookupvalue1, lookupfield8, lookupvalue8 from ent_first_lookup where structureid = 'WKLD' and id = ?", a).get(0));

		// an event mapping given again is skipped
		master.insertEventObjectLookup("2", "ev1", "EVT_C", "evt", "name", "a3");
		// Only the referred id differs, so the first row with evt stays; its field is stored
		// upper-cased as NAME.
		master.insertEventObjectLookup("2", "ev1", "EVT_C", "evt2", "name", "a3");
		assertArrayEquals(new String[] { "evt", "NAME" }, db.rows("select srcreferredid, lookupfield from event_object_lookup").get(0));
		for (DBConf cf : new DBConf[] { master, child, other })
			cf.disconnect();
	}

	@Test
	void objectsAreCreatedRenamedSplitAuditedAndLoadedPerSourceAndDataset() throws Exception {
		// Listing CPU_UTIL in general.forcenosplit.metriclist gives its object forcesplit 0, while
		// MEM_C's stays null.
		DBConf cf = load(5, "general.forcenosplit.metriclist", "CPU_UTIL");
		// The DefChecker is wired to the DBConf both ways and primed with the SYSGLB dataset's
		// columns before any object is created.
		DefChecker dck = new DefChecker(cf.getQueryFactory());
		dck.setConf(cf);
		cf.setDefChecker(dck);
		dck.initializeColumns(new DataSet("SYSGLB"));
		long e = cf.insertDef("5", "SYS", "h1", "h1", null, null);
		long unlisted = cf.insertDef("5", "SYS", "h2", "h2", null, null);
		// Only h1 gets a first-lookup row, and the SYSGLB load later returns h1's CPU object but
		// not the one created on h2.
		cf.insertEntFirstLookup("5", "SYS", "" + e, "gen", LookupType.WS, Map.of("HOSTNAME", "h1"));
		long cpu = cf.insertObject("SYS", e, "CPU_UTIL", "cpu0", "Rome", "0", "CPU0");
		long mem = cf.insertObject("SYS", e, "MEM_C", "total", null, "0", null);
		cf.insertObject("SYS", unlisted, "CPU_UTIL", "cpu0", "Rome", "0", null);
		// Inserting an existing object again returns its id instead of creating a new one.
		assertEquals(cpu, cf.insertObject("SYS", e, "CPU_UTIL", "cpu0", "Rome", "0", "CPU0"));
		assertNotEquals(cpu, mem);
		cf.updatesubObject("SYS", "" + mem, "free");
		assertEquals(Arrays.asList("0", null), Arrays.asList(value("select forcesplit from sys_object where sysobjid = ?", cpu),
				value("select forcesplit from sys_object where sysobjid = ?", mem)));

		// With no entity filter one row comes back: entity id, metric, sub-object, location, -1,
		// the last insertObject argument and the object id last.
		DataSet objs = cf.loadObjectTable("SYS", "SYSGLB", "5", null, null);
		assertEquals(1, objs.size());
		assertArrayEquals(new String[] { "" + e, "CPU_UTIL", "cpu0", "Rome", "-1", "CPU0", "" + cpu }, objs.getRow(0));
		objs = cf.loadObjectTable("SYS", "SYSDAT", "5", e, Set.of("mem_c"));
		// Filtering by entity e and the lower-case metric name finds MEM_C: the renamed sub-object
		// free, a null location shown as UNKNOWN and the first name total in the column that held
		// CPU0.
		assertArrayEquals(new String[] { "" + e, "MEM_C", "free", "UNKNOWN", "-1", "total", "" + mem }, objs.getRow(0));

		DBConf bare = db.load(5); // no audit helper: a failed object creation is only logged
		// An unknown structure yields -1 instead of an exception.
		assertEquals(-1, bare.insertObject("NOPE", e, "CPU_UTIL", "cpu1", null, "0", null));
		bare.disconnect();

		// The update audit for e is written only by this summary call; summary lines such as the
		// metrics count have a null idstr.
		cf.getAuditUtil().auditSummaryLoaderActions();
		assertEquals("Updated entity sysid:" + e, value("select message from audit_message where idstr = ? and auditactionid = 513", "sysid:" + e));
		assertTrue(value("select message from audit_message where auditactionid = 519 and idstr is null").matches("4 system +metrics created"));

		db.exec("insert into tag_type(tagtypeid, name) values (2, 'Owner'), (1, 'Env')");
		// Tag type names come back lower-cased as keys to their ids.
		assertEquals(Map.of("env", 1, "owner", 2), cf.loadTagTypes());
		cf.disconnect();
	}

	@Test
	void objRelTransactionsAreNumberedCountedAndChangedWholeOrPerSubset() throws Exception {
		DBConf cf = load(6);
		long t = cf.insertObjRelTransaction("6", "0", 10, "2024-01-01 10:00:00");
		// Each insert returns a new transaction id; the subset form also stores its subset id.
		long s = cf.insertObjRelTransactionWithSubset("6", "0", 5, "2024-01-01 11:00:00", "sub1");
		assertNotEquals(t, s);
		cf.updateObjRelTransactionRowCount("" + t, null, 20);
		cf.updateObjRelTransactionRowCount("" + s, "sub1", 7);
		// The subset named here is not s's, so s keeps its row count of 7.
		cf.updateObjRelTransactionRowCount("" + s, "sub2", 99);
		// As the expected rows show, the second argument becomes trantype and the last becomes
		// status; EMPTY_SUBSET selects t, whose subset id is null.
		cf.changeObjTransactionStatus(t, 2, DBConf.EMPTY_SUBSET, 1);
		cf.changeObjTransactionStatus(s, 3, "sub1", 4);
		String q = "select srcid, status, rowcount, insertts, updatets, subsetid, trantype from obj_rel_transaction where objreltranid = ?";
		// updatets still equals insertts in both rows, so these changes do not move it.
		assertArrayEquals(new String[] { "6", "1", "20", "2024-01-01 10:00:00", "2024-01-01 10:00:00", null, "2" }, db.rows(q, t).get(0));
		assertArrayEquals(new String[] { "6", "4", "7", "2024-01-01 11:00:00", "2024-01-01 11:00:00", "sub1", "3" }, db.rows(q, s).get(0));
		cf.disconnect();
	}

	@Test
	void metricsAreCreatedOnceWithTheirLevelInEitherMode() throws Exception {
		DBConf ee = load(7);
		ee.prepareMetric("new_cpu_c", "SYS", "New CPU", "d", "%", "1", null, null);
		// The same name in another case is skipped: the stored name stays New CPU, with resname
		// upper-cased.
		ee.prepareMetric("NEW_CPU_C", "SYS", "Other", "d", "%", "1", null, null);
		// no_suffix creates no row, while the names ending in _C do.
		ee.prepareMetric("no_suffix", "SYS", "Bad", "d", null, "1", null, null);
		DBConf is = load(8, "general.runs.into", "IS", "general.simulation", "true");
		is.prepareMetric("is_c", "WKLD", "In IS", "d", null, "1", "3", "BESTHIGHER", MetricLevel.BASIC);
		String q = "select name, counterdirection, valtypeid, structureid, datasetid, ownership, metriclevel, insertts is null"
				+ " from resource_counter where resname = ?";
		// The default mode stores BESTLOWER, value type 0, the structure and an insert time; the
		// IS task leaves direction and structure null despite BESTHIGHER, and its insertts is
		// null.
		assertArrayEquals(new String[] { "New CPU", "BESTLOWER", "0", "SYS", "1", "1", "1", "f" }, db.rows(q, "NEW_CPU_C").get(0));
		assertArrayEquals(new String[] { "In IS", null, "3", null, "1", "1", "1", "t" }, db.rows(q, "IS_C").get(0));
		assertEquals("0", value("select count(*) from resource_counter where resname = 'NO_SUFFIX'"));
		ee.disconnect();
		is.disconnect();
	}

	@Test
	void bufferTablesAreCreatedThenGainAndLoseColumnsAndChangeKey() throws Exception {
		DBConf cf = load(9);
		String cols = "select column_name from information_schema.columns where table_name = 'buf_t' order by ordinal_position";
		String key = "select a.attname from pg_index i join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey)"
				+ " where i.indrelid = 'buf_t'::regclass and i.indisprimary order by 1";
		// Creates buf_t from semicolon-separated column names, matching types and key columns.
		cf.prepareBufferTable("BUF_T", "ID;NAME;VAL", "integer;varchar(20);numeric", "ID");
		assertEquals(List.of("id", "name", "val"), column(cols));
		assertEquals(List.of("id"), column(key));
		// On the existing table the call adds TS, drops VAL and widens the primary key to ID and
		// NAME.
		cf.prepareBufferTable("BUF_T", "ID;NAME;TS", "integer;varchar(20);timestamp", "ID;NAME");
		assertEquals(List.of("id", "name", "ts"), column(cols));
		assertEquals(List.of("id", "name"), column(key));
		cf.disconnect();
	}

	/**
	 * Returns the first column of each row as a list.
	 */
	List<String> column(String sql) throws Exception {
		return db.rows(sql).stream().map(r -> r[0]).collect(Collectors.toList());
	}

	@Test
	void domainRelationsAreGeneratedFromTheEntitiesAnEntityLoaderFound() throws Exception {
		db.exec("insert into sys_type(systypeid, enttypenm) values (1, 'server')");
		Path out = dir.resolve("objrel.txt");
		// loader.autogenerate.objrel makes the run pass an OBJREL dataset to RecordingCaplan2CTLL,
		// which writes it to load.1.filename after reporting the entities it created.
		db.task(10, "general.log.level", "10", "general.log.filename", dir.resolve("etl").toString(),
				"extract.module", "com.lorvitec.cpit.etl.extractor.ExtractorTemplateE", "load.module.number", "1",
				"load.1.module", RecordingCaplan2CTLL.class.getName(), "load.1.filename", out.toString(),
				"loader.autogenerate.objrel", "true");
		ConfigDb.Run r = db.run(dir, null, "10", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		String id = value("select sysid from sys_def where name = 'server1' and systypeid = 1 and srcid = 10");
		String ent = "DS_ENTNM=ENTID#" + id + ";ENTNM=server1;ENTCATNM=SYS";
		// The hour-aligned TS prefix is stripped before comparing. server1 appears as ENTID#<id>,
		// first with its type and then as a child of _ROOTAPP_, and the entity reported as
		// unresolved gives no line.
		assertEquals(List.of(ent + ";ENTTYPENM=server;CHANGETYPE=ADD", ent + ";CHANGETYPE=ADD;DS_ENTNMPARENT=_ROOTAPP_;ENTCATNMPARENT=APP"),
				Files.readAllLines(out).stream().map(l -> l.replaceFirst("^TS=\\d{4}-\\d\\d-\\d\\d \\d\\d:00:00;", ""))
						.collect(Collectors.toList()));

		// with a remote-API loader too, the entity loader's entities keep the ENTID form
		Path out2 = dir.resolve("objrel2.txt");
		db.task(11, "general.log.level", "10", "general.log.filename", dir.resolve("etl").toString(),
				"extract.module", "com.lorvitec.cpit.etl.extractor.ExtractorTemplateE", "load.module.number", "2",
				"load.1.module", RecordingCaplan2CTLL.class.getName(), "load.2.module", RecordingSeriesMessageL.class.getName(),
				"load.2.filename", out2.toString(), "loader.autogenerate.objrel", "true");
		r = db.run(dir, null, "11", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		id = value("select sysid from sys_def where name = 'server1' and srcid = 11");
		// Each entity appears twice; server1 keeps the ENTID form, while app1 from the remote-API
		// loader keeps its name and the WKLD structure.
		assertEquals(List.of("ENTID#" + id + ";server1;SYS", "ENTID#" + id + ";server1;SYS", "app1;App 1;WKLD", "app1;App 1;WKLD"),
				Files.readAllLines(out2).stream().map(l -> l.replaceAll("^TS=[^;]*;DS_ENTNM=([^;]*);ENTNM=([^;]*);ENTCATNM=([^;]*).*", "$1;$2;$3"))
						.collect(Collectors.toList()));
	}
}
