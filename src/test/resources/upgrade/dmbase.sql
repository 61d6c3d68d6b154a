-- the live form that the test package's form inherits (Host runs: -Ddb.init=src/test/resources/upgrade/dmbase.sql)
MERGE INTO t_meta_formdesign (fid, fnumber, fmodeltype, fdata) KEY (fid) VALUES ('DMBASE', 'dm_base', 'BillFormModel', '<FormMetadata/>');
