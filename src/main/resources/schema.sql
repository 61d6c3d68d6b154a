-- Tables that the project's SQL reads or writes but never creates.

-- multilingual metadata (metadata stand-in): design rows of forms and entities (an entity has the
-- id of its form), their language rows and apps
CREATE TABLE t_meta_formdesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fentityid VARCHAR(64),
  fmodeltype VARCHAR(50), fbizappid VARCHAR(64), fisv VARCHAR(50), finheritpath VARCHAR(1000), fdata CLOB);
CREATE TABLE t_meta_formdesign_l (fpkid VARCHAR(64), fid VARCHAR(64), fnumber VARCHAR(100), flocaleid VARCHAR(20),
  fname VARCHAR(255), fdata CLOB, fversion BIGINT DEFAULT 0);
CREATE TABLE t_meta_entitydesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50),
  fbizappid VARCHAR(64), fisv VARCHAR(50), finheritpath VARCHAR(1000), fdata CLOB);
CREATE TABLE t_meta_entitydesign_l (fpkid VARCHAR(64), fid VARCHAR(64), fnumber VARCHAR(100), flocaleid VARCHAR(20),
  fname VARCHAR(255), fdata CLOB);
CREATE TABLE t_meta_bizapp (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100));
