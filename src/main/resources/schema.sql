-- Tables that the project's SQL reads or writes but never creates.

-- designer templates (metatemplate), base data and KWC
CREATE TABLE IF NOT EXISTS bos_metafragtplcat (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200),
  longnumber VARCHAR(500), "LEVEL" INT, isleaf CHAR(1), parent_number VARCHAR(100), "ORDER" INT, type VARCHAR(50),
  enable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS bos_metafragtpl (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200),
  group_number VARCHAR(100), src CLOB, domain VARCHAR(500), scene VARCHAR(500), isv VARCHAR(50), data_tag CLOB,
  entitydata_tag CLOB, createtime TIMESTAMP, srctype VARCHAR(50), version VARCHAR(20), modeltype VARCHAR(50),
  "ORDER" INT, enable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS bos_assistantdata_detail (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200),
  group_number VARCHAR(100));
CREATE TABLE IF NOT EXISTS T_BAS_USERCONFIG (FUSERCONFIGID BIGINT PRIMARY KEY, FUSERID BIGINT, FKEY VARCHAR(200),
  FSETTING CLOB);
CREATE TABLE IF NOT EXISTS bos_metatemplate (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200),
  templatetype VARCHAR(50), category VARCHAR(20), data_tag CLOB, "ORDER" INT, enable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS bos_metatemplatescheme (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200),
  controltype VARCHAR(50), category VARCHAR(20), data_tag CLOB, "ORDER" INT, enable CHAR(1) DEFAULT '1');
-- the stand-in's entity metadata: a base-data entity and its controller classes (comma-separated)
CREATE TABLE IF NOT EXISTS T_META_BASEDATA (FENTITY VARCHAR(100) PRIMARY KEY, FCONTROLLERS VARCHAR(2000));
