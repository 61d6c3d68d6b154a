-- Tables that the project's SQL reads or writes but never creates.

-- form service: the entities its ORM reads
CREATE TABLE IF NOT EXISTS ide_pluginscript (id VARCHAR(64) PRIMARY KEY, modifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS ide_controlschema (id VARCHAR(64) PRIMARY KEY, schemaid VARCHAR(64), version VARCHAR(64));
-- form service: the form-engine stand-in's runtime forms (anonymous: guests may use its entity),
-- form rights (a form with rows may be opened by the users listed), themes and attachments
CREATE TABLE IF NOT EXISTS bos_formmeta (id VARCHAR(100) PRIMARY KEY, appid VARCHAR(64), caption VARCHAR(200), modeltype VARCHAR(64), entitytypeid VARCHAR(100), version VARCHAR(64), lightext BOOLEAN DEFAULT FALSE, jsplugins VARCHAR(1000), anonymous BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS perm_formright (formid VARCHAR(100), userid VARCHAR(64));
CREATE TABLE IF NOT EXISTS bos_theme (number VARCHAR(64) PRIMARY KEY, css CLOB);
CREATE TABLE IF NOT EXISTS bos_attachment (id VARCHAR(64) PRIMARY KEY, formid VARCHAR(100), pkid VARCHAR(64), panelkey VARCHAR(100), name VARCHAR(200), url VARCHAR(1000));
-- form service: the controls of the runtime forms (class, and parameter: a button's operation...)
CREATE TABLE IF NOT EXISTS bos_formcontrol (formid VARCHAR(100), ctrlkey VARCHAR(100), ctrltype VARCHAR(200), param VARCHAR(200));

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

-- audit log (bizlog): the log rules; modifyfields is "title,caption(field),caption(entry.field),..."
CREATE TABLE IF NOT EXISTS al_rule_setting (id BIGINT PRIMARY KEY, bizobj VARCHAR(100), enable CHAR(1),
  modifyfields VARCHAR(4000));

-- form service and multilingual metadata (MetadataDao and the metadata stand-in): design rows of
-- forms and entities (an entity has the id of its form), their language rows and apps
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fentityid VARCHAR(64),
  fmodeltype VARCHAR(50), fbizappid VARCHAR(64), fisv VARCHAR(50), finheritpath VARCHAR(1000), fdata CLOB);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fpkid VARCHAR(64), fid VARCHAR(64), fnumber VARCHAR(100), flocaleid VARCHAR(20),
  fname VARCHAR(255), fdata CLOB, fversion BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50),
  fbizappid VARCHAR(64), fisv VARCHAR(50), finheritpath VARCHAR(1000), fdata CLOB);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fpkid VARCHAR(64), fid VARCHAR(64), fnumber VARCHAR(100), flocaleid VARCHAR(20),
  fname VARCHAR(255), fdata CLOB);
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100));

-- upgrade and deploy: version records, the history of scripts run before deploy records, and the
-- KSQL catalog view of columns that the upgrade scripts test
CREATE TABLE IF NOT EXISTS T_BAS_VERSION (FID BIGINT NOT NULL PRIMARY KEY, FDBVERSION VARCHAR(50), FUPGRADETIME TIMESTAMP);
CREATE TABLE IF NOT EXISTS T_BAS_INDUSTRY_VERSION (FID BIGINT NOT NULL PRIMARY KEY, FISV VARCHAR(50), FPRODUCTNUMBER VARCHAR(100),
  FVERSION VARCHAR(50), FPRODUCTNAME VARCHAR(100), FUPGRADETIME TIMESTAMP, FPRODUCTTYPE CHAR(1));
CREATE TABLE IF NOT EXISTS T_BAS_VERSIONCAPTION (FID BIGINT NOT NULL, FPRODUCTNAME VARCHAR(100) NOT NULL, FCAPTION VARCHAR(200));
CREATE TABLE IF NOT EXISTS T_BAS_APPVERSION (FID BIGINT NOT NULL PRIMARY KEY, FAPPID VARCHAR(50), FITERATION VARCHAR(50), FUPGRADETIME TIMESTAMP);
CREATE TABLE IF NOT EXISTS T_BAS_SQLVERSION (FID BIGINT NOT NULL PRIMARY KEY, FVER VARCHAR(10), FFILENAME VARCHAR(500), EXECTIME TIMESTAMP,
  FAPPID VARCHAR(100), PKNAME VARCHAR(100));
CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT TABLE_NAME AS KSQL_COL_TABNAME, COLUMN_NAME AS KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS;

-- upgrade and deploy, the after-deploy rebuild: a form design's type, master and merged version; an
-- app's version and database route; the forms of an app (BizUnitRelForm); the runtime apps that
-- MetaRebuilder builds (its runtime forms are bos_formmeta)
ALTER TABLE t_meta_formdesign ADD COLUMN IF NOT EXISTS ftype VARCHAR(10);
ALTER TABLE t_meta_formdesign ADD COLUMN IF NOT EXISTS fmasterid VARCHAR(64);
ALTER TABLE t_meta_formdesign ADD COLUMN IF NOT EXISTS fversion VARCHAR(64);
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fversion VARCHAR(64);
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fdbroute VARCHAR(64);
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fbizappid VARCHAR(64), fformid VARCHAR(64));
CREATE TABLE IF NOT EXISTS bos_appmeta (id VARCHAR(100) PRIMARY KEY, version VARCHAR(64));

-- pre-upgrade pipeline: the KSQL catalog views of tables and indexes that its table scripts test;
-- an app's cloud, the clouds, the business unit of a form of an app, runtime menus
CREATE OR REPLACE VIEW KSQL_USERTABLES AS SELECT TABLE_NAME AS KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES;
CREATE OR REPLACE VIEW KSQL_INDEXES AS SELECT TABLE_NAME AS KSQL_TABNAME, INDEX_NAME AS KSQL_INDNAME FROM INFORMATION_SCHEMA.INDEXES;
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fbizcloudid VARCHAR(64);
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100));
ALTER TABLE t_meta_bizunitrelform ADD COLUMN IF NOT EXISTS fid VARCHAR(36);
ALTER TABLE t_meta_bizunitrelform ADD COLUMN IF NOT EXISTS fbizunitid VARCHAR(64);
CREATE TABLE IF NOT EXISTS T_META_MENURUNTIME (FID VARCHAR(64) PRIMARY KEY, FAPPID VARCHAR(64), FFORMID VARCHAR(64));

-- upgrade and deploy, hot extension-jar deploy: the stored jars (fhash: CRC32 of fjar)
CREATE TABLE IF NOT EXISTS T_META_EXT_JAR (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(100), FDESCRIPTION VARCHAR(300), FENABLED CHAR(1),
  FJAR BLOB, FHASH BIGINT, FLAST_MODIFIED_TIME TIMESTAMP, FLAST_MODIFIER BIGINT, FAPP VARCHAR(50), FISV VARCHAR(50));

-- cross-tenant API dispatch (ctsy): the remote tenants, their integration data sources, users
CREATE TABLE IF NOT EXISTS ctsy_tenant (id BIGINT PRIMARY KEY, number VARCHAR(50), tenantid VARCHAR(50), accountid VARCHAR(50), enable CHAR(1),
  serverip VARCHAR(200), serverport VARCHAR(10), web_app VARCHAR(100), appid VARCHAR(100), appsecret VARCHAR(200), "USER" VARCHAR(100), org_id BIGINT);
CREATE TABLE IF NOT EXISTS isc_database_link (number VARCHAR(50) PRIMARY KEY, databasetype VARCHAR(50), tenantid VARCHAR(50), accountid VARCHAR(50), url VARCHAR(200));
CREATE TABLE IF NOT EXISTS bos_user (id BIGINT PRIMARY KEY, number VARCHAR(50), username VARCHAR(100), phone VARCHAR(30));
