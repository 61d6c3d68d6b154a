-- Designs for the after-deploy rebuild (tests and Host runs): app r13_app (version 2), whose runtime is
-- older; r13_bill (design version 5, runtime 4) and r13_broken (its design cannot be read) differ from
-- their runtime version, r13_same does not. Run again, it stores the same rows.
DELETE FROM t_meta_formdesign WHERE fid IN ('R13F001', 'R13F002', 'R13F003');
DELETE FROM t_meta_bizunitrelform WHERE fbizappid = 'R13APP';
MERGE INTO t_meta_bizapp (fid, fnumber, fversion, fdbroute) KEY (fid) VALUES ('R13APP', 'r13_app', '2', 'sys.meta');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fmodeltype, fbizappid, ftype, fmasterid, fversion, fdata) VALUES
('R13F001', 'r13_bill', NULL, 'BillFormModel', 'R13APP', '0', 'R13F001', '5', '<FormMetadata><Name>重建单据</Name></FormMetadata>'),
('R13F002', 'r13_same', NULL, 'BillFormModel', 'R13APP', '0', 'R13F002', '1', '<FormMetadata><Name>同版本单据</Name></FormMetadata>'),
('R13F003', 'r13_broken', NULL, 'BillFormModel', 'R13APP', '0', 'R13F003', '2', '<FormMetadata><Name>坏单据</Name>');
INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('R13APP', 'R13F001'), ('R13APP', 'R13F002'), ('R13APP', 'R13F003');
MERGE INTO bos_formmeta (id, appid, caption, modeltype, version) KEY (id) VALUES ('r13_bill', 'r13_app', '旧单据', 'BillFormModel', '4'),
  ('r13_same', 'r13_app', '同版本单据', 'BillFormModel', '1');
MERGE INTO bos_appmeta (id, version) KEY (id) VALUES ('r13_app', '1');
