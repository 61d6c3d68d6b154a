-- rows of the designer template service (tests and Host runs: -Ddb.init=src/test/resources/metatemplate.sql)
INSERT INTO bos_metafragtplcat (id, number, name, longnumber, "LEVEL", isleaf, parent_number, "ORDER", type, enable) VALUES
  (3001, 'c1', 'Forms', 'c1', 1, '0', NULL, 1, 'form', '1'),
  (3002, 'c11', 'Lists', 'c1.c11', 2, '1', 'c1', 1, 'form', '1'),
  (3003, 'c12', 'Empty', 'c1.c12', 2, '0', 'c1', 2, 'form', '1'),
  (3004, 'c13', 'Empty child', 'c1.c12.c13', 3, '1', 'c12', 1, 'form', '1'),
  (3005, 'c14', 'Disabled', 'c1.c14', 2, '1', 'c1', 3, 'form', '0');
INSERT INTO bos_metafragtpl (id, number, name, group_number, src, domain, scene, isv, data_tag, entitydata_tag,
    createtime, srctype, version, modeltype, "ORDER", enable) VALUES
  (3101, 't1', 'Bill list', 'c11', 'src1', ',3901,', '3911', NULL, '<form1/>', '<entity1/>', '2024-01-01 10:00:00', 'js', '2.0', 'BillFormModel', 1, '1'),
  (3102, 't2', 'My form', 'c11', 'src2', '3901,3902', NULL, 'myisv', '<form2/>', NULL, '2024-01-02 10:00:00', 'js', '1.0', 'BaseFormModel', 2, '1'),
  (3103, 't3', 'Mobile card', 'c11', 'src3', NULL, NULL, 'otherisv', '<form3/>', NULL, '2024-01-03 10:00:00', 'js', '1.0', 'MobileFormModel', 3, '1'),
  (3104, 't4', 'Old', 'c11', 'src4', NULL, NULL, NULL, '<form4/>', NULL, '2024-01-04 10:00:00', 'js', '1.0', 'BillFormModel', 4, '0');
INSERT INTO bos_assistantdata_detail (id, number, name, group_number) VALUES
  (3901, 'sales', 'Sales', 'domainassign'), (3911, 'report', 'Report', 'sceneassign');
INSERT INTO T_BAS_USERCONFIG (FUSERCONFIGID, FUSERID, FKEY, FSETTING) VALUES
  (3201, 7001, 'metafragtpl_3101', '{"data":{"date":"2024-03-01 10:00:00"}}'),
  (3202, 7001, 'metafragtpl_3102', '{"data":{"date":"2024-03-02 10:00:00"}}'),
  (3203, 7002, 'metafragtpl_3103', '{"data":{"date":"2024-03-03 10:00:00"}}');
INSERT INTO bos_metatemplate (id, number, name, templatetype, category, data_tag, "ORDER", enable) VALUES
  (3301, 'p1', 'Blank bill', 'BillFormModel', 'basic', '<bill/>', 1, '1'),
  (3302, 'p2', 'Sales order', 'BillFormModel', 'business', '<order/>', 2, '1'),
  (3303, 'p3', 'Blank base', 'BaseFormModel', 'basic', '<base/>', 1, '1');
INSERT INTO bos_metatemplatescheme (id, number, name, controltype, category, data_tag, "ORDER", enable) VALUES
  (3401, 's1', 'Plain grid', 'EntryGrid', 'basic', '<grid/>', 1, '1'),
  (3402, 's2', 'Sales grid', 'EntryGrid', 'business', '<sgrid/>', 2, '1'),
  (3403, 's3', 'Old grid', 'EntryGrid', 'business', '<ogrid/>', 3, '0');
