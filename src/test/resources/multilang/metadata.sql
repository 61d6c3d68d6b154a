-- Multilingual metadata of the tests and of the README's runs: the form ml_base and the form ml_bill that
-- inherits it, each with its entity (same id), of the app ml_app, in Chinese (the main XML) and English
-- (the _l rows; the entity of ml_bill also has a row of English JSON terms); the print template ml_print
-- that inherits ml_printbase;
-- and the English rows of the function-type and filter metadata forms. Run again, it stores the same rows.
DELETE FROM t_meta_formdesign WHERE fid IN ('MLBASE0001', 'MLBILL0001', 'MLPRTB0001', 'MLPRNT0001');
DELETE FROM t_meta_entitydesign WHERE fid IN ('MLBASE0001', 'MLBILL0001');
DELETE FROM t_meta_formdesign_l WHERE fid IN ('MLBASE0001', 'MLBILL0001', '269QKQ0MGDHP', '269QKQ0Q4X58');
DELETE FROM t_meta_entitydesign_l WHERE fid IN ('MLBASE0001', 'MLBILL0001');
DELETE FROM t_meta_bizapp WHERE fid = 'MLAPP0001';
INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('MLAPP0001', 'ml_app');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fmodeltype, fbizappid, fisv, finheritpath, fdata) VALUES
('MLBASE0001', 'ml_base', 'MLBASE0001', 'BillFormModel', 'MLAPP0001', NULL, NULL,
 '<FormMetadata><Name>基础单据</Name><Items><ControlAp><Id>btnok</Id><Key>btnok</Key><Name>确定</Name></ControlAp><ControlAp><Id>lblnote</Id><Key>lblnote</Key><Name>备注</Name></ControlAp></Items></FormMetadata>'),
('MLBILL0001', 'ml_bill', 'MLBILL0001', 'BillFormModel', 'MLAPP0001', 'mlisv', 'MLBASE0001',
 '<FormMetadata><Name>销售单</Name><Items><ControlAp><Id>btnok</Id><Key>btnok</Key><Name>确定</Name></ControlAp><ControlAp><Id>lblnote</Id><Key>lblnote</Key><Name>说明</Name></ControlAp><ControlAp><Id>btnsave</Id><Key>btnsave</Key><Name>保存</Name></ControlAp><BillFormAp><Id>billform</Id><Key>billform</Key></BillFormAp></Items></FormMetadata>'),
('MLPRTB0001', 'ml_printbase', NULL, 'PrintModel', NULL, NULL, NULL,
 '<PrintMetadata><Name>打印模板</Name><Items><ControlAp><Id>lbltitle</Id><Key>lbltitle</Key><Name>标题</Name></ControlAp></Items></PrintMetadata>'),
('MLPRNT0001', 'ml_print', NULL, 'PrintModel', NULL, NULL, 'MLPRTB0001',
 '<PrintMetadata><Name>销售单打印</Name><Items><ControlAp><Id>lbltitle</Id><Key>lbltitle</Key><Name>标题</Name></ControlAp></Items></PrintMetadata>');
INSERT INTO t_meta_formdesign_l (fpkid, fid, fnumber, flocaleid, fname, fdata, fversion) VALUES
('MLBASE0001L1', 'MLBASE0001', 'ml_base', 'en_US', 'Base bill',
 '<FormMetadata><Name>Base bill</Name><Items><ControlAp><Id>btnok</Id><Name>OK</Name></ControlAp><ControlAp><Id>lblnote</Id><Name>Note</Name></ControlAp></Items></FormMetadata>', 3),
('MLBILL0001L1', 'MLBILL0001', 'ml_bill', 'en_US', 'Sales bill',
 '<FormMetadata><Name>Sales bill</Name><Items><ControlAp><Id>btnok</Id><Name>OK</Name></ControlAp><ControlAp><Id>lblnote</Id><Name>Note</Name></ControlAp><ControlAp><Id>btnsave</Id><Name>Save</Name></ControlAp><BillFormAp><Id>billform</Id><MobListMeta><FormMetadata><Name>Mobile list</Name></FormMetadata></MobListMeta></BillFormAp></Items></FormMetadata>', 5),
('269QKQ0MGDHPL1', '269QKQ0MGDHP', 'bos_billfunctiontypes', 'en_US', 'Bill function types', '<FormMetadata><Name>Bill function types</Name></FormMetadata>', 2),
('269QKQ0Q4X58L1', '269QKQ0Q4X58', 'bos_filtermetadata', 'en_US', 'Filter metadata', '<FormMetadata><Name>Filter metadata</Name></FormMetadata>', 2);
INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, fbizappid, fisv, finheritpath, fdata) VALUES
('MLBASE0001', 'ml_base', 'BillFormModel', 'MLAPP0001', NULL, NULL,
 '<EntityMetadata><Name>基础单据</Name><Items><EntityItem><Id>billno</Id><Key>billno</Key><Name>单据编号</Name></EntityItem></Items></EntityMetadata>'),
('MLBILL0001', 'ml_bill', 'BillFormModel', 'MLAPP0001', 'mlisv', 'MLBASE0001',
 '<EntityMetadata><Name>销售单</Name><Items><EntityItem><Id>billno</Id><Key>billno</Key><Name>单据编号</Name></EntityItem><EntityItem><Id>amount</Id><Key>amount</Key><Name>金额</Name></EntityItem></Items></EntityMetadata>');
INSERT INTO t_meta_entitydesign_l (fpkid, fid, fnumber, flocaleid, fname, fdata) VALUES
('MLBASE0001E1', 'MLBASE0001', 'ml_base', 'en_US', 'Base bill',
 '<EntityMetadata><Name>Base bill</Name><Items><EntityItem><Id>billno</Id><Name>Bill no.</Name></EntityItem></Items></EntityMetadata>'),
('MLBILL0001E1', 'MLBILL0001', 'ml_bill', 'en_US', 'Sales bill',
 '<EntityMetadata><Name>Sales bill</Name><Items><EntityItem><Id>billno</Id><Name>Bill no.</Name></EntityItem><EntityItem><Id>amount</Id><Name>Amount</Name></EntityItem></Items></EntityMetadata>'),
('MLBILL0001E2', 'MLBILL0001', 'ml_bill', 'en_US_J', 'Sales bill', '{"ml_app.MLBILL0001.billno.Name": "Bill number"}');
