-- Designs for the after-deploy rebuild (tests and Host runs): app rebuild_app (version 2), whose runtime is
-- older; rebuild_bill (design version 5, runtime 4) and broken_bill (its design cannot be read) differ from
-- their runtime version, same_bill does not. Run again, it stores the same rows.
DELETE FROM t_meta_formdesign WHERE fid IN ('REBUILDBILL', 'SAMEBILL', 'BROKENBILL');
DELETE FROM t_meta_bizunitrelform WHERE fbizappid = 'REBUILDAPP';
MERGE INTO t_meta_bizapp (fid, fnumber, fversion, fdbroute) KEY (fid) VALUES ('REBUILDAPP', 'rebuild_app', '2', 'sys.meta');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fmodeltype, fbizappid, ftype, fmasterid, fversion, fdata) VALUES
('REBUILDBILL', 'rebuild_bill', NULL, 'BillFormModel', 'REBUILDAPP', '0', 'REBUILDBILL', '5', '<FormMetadata><Name>重建单据</Name></FormMetadata>'),
('SAMEBILL', 'same_bill', NULL, 'BillFormModel', 'REBUILDAPP', '0', 'SAMEBILL', '1', '<FormMetadata><Name>同版本单据</Name></FormMetadata>'),
('BROKENBILL', 'broken_bill', NULL, 'BillFormModel', 'REBUILDAPP', '0', 'BROKENBILL', '2', '<FormMetadata><Name>坏单据</Name>');
INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('REBUILDAPP', 'REBUILDBILL'), ('REBUILDAPP', 'SAMEBILL'), ('REBUILDAPP', 'BROKENBILL');
MERGE INTO bos_formmeta (id, appid, caption, modeltype, version) KEY (id) VALUES ('rebuild_bill', 'rebuild_app', '旧单据', 'BillFormModel', '4'),
  ('same_bill', 'rebuild_app', '同版本单据', 'BillFormModel', '1');
MERGE INTO bos_appmeta (id, version) KEY (id) VALUES ('rebuild_app', '1');
