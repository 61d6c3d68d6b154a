-- Tables that the project's SQL reads or writes but never creates.

-- form service: the entities its ORM reads
CREATE TABLE ide_pluginscript (id VARCHAR(64) PRIMARY KEY, modifydate TIMESTAMP);
CREATE TABLE ide_controlschema (id VARCHAR(64) PRIMARY KEY, schemaid VARCHAR(64), version VARCHAR(64));
-- form service: design metadata (MetadataDao)
CREATE TABLE t_meta_formdesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fentityid VARCHAR(64), finheritpath VARCHAR(1000), fmodeltype VARCHAR(64), fbizappid VARCHAR(64));
-- form service: the form-engine stand-in's runtime forms (anonymous: guests may use its entity),
-- form rights (a form with rows may be opened by the users listed), themes and attachments
CREATE TABLE bos_formmeta (id VARCHAR(100) PRIMARY KEY, appid VARCHAR(64), caption VARCHAR(200), modeltype VARCHAR(64), entitytypeid VARCHAR(100), version VARCHAR(64), lightext BOOLEAN DEFAULT FALSE, jsplugins VARCHAR(1000), anonymous BOOLEAN DEFAULT FALSE);
CREATE TABLE perm_formright (formid VARCHAR(100), userid VARCHAR(64));
CREATE TABLE bos_theme (number VARCHAR(64) PRIMARY KEY, css CLOB);
CREATE TABLE bos_attachment (id VARCHAR(64) PRIMARY KEY, formid VARCHAR(100), pkid VARCHAR(64), panelkey VARCHAR(100), name VARCHAR(200), url VARCHAR(1000));
