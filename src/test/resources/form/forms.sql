-- Rows of the form-service tests (and of Host runs: -Ddb.init=src/test/resources/form/forms.sql).
INSERT INTO bos_formmeta (id, appid, caption, modeltype, entitytypeid, version, jsplugins, anonymous) VALUES
  ('tfs_bill', 'tfsapp', '测试单据', 'bill', 'tfs_bill', '3', 'tfs_js1,tfs_js2', FALSE),
  ('tfs_secret', 'tfsapp', '受控表单', 'base', 'tfs_secret', '1', NULL, FALSE),
  ('tfs_guest', 'tfsapp', '公开表单', 'base', 'tfs_guest', '1', NULL, TRUE),
  ('tfs_card', 'tfsapp', '卡片', 'CardModel', NULL, '1', NULL, FALSE);
INSERT INTO perm_formright (formid, userid) VALUES ('tfs_secret', '99');
CREATE TABLE tfs_bill (id VARCHAR(64) PRIMARY KEY, billno VARCHAR(64), billstatus VARCHAR(1));
INSERT INTO tfs_bill VALUES ('b1', 'TFS-001', 'B');
INSERT INTO ide_pluginscript VALUES ('tfs_js1', TIMESTAMP '2024-01-02 03:04:05'), ('tfs_js2', TIMESTAMP '2024-03-01 00:00:00');
INSERT INTO ide_controlschema VALUES ('tfs_cs1', 'tfs_schema1', '7');
INSERT INTO bos_attachment VALUES ('tfs_a1', 'ide_controlschema', 'tfs_cs1', 'attachmentpanelap', 'a.png', 'http://127.0.0.1/a.png');
INSERT INTO bos_theme VALUES ('tfs_theme', '.kd-theme{color:#333}');
INSERT INTO t_meta_formdesign (fid, fnumber) VALUES ('TFS0001', 'tfs_bill');
INSERT INTO bos_formmeta (id, appid, caption, modeltype, entitytypeid, version, lightext) VALUES
  ('tfs_list', 'tfsapp', '测试单据列表', 'list', 'tfs_bill', '1', FALSE),
  ('tfs_light', 'tfsapp', '轻量扩展单据', 'bill', 'tfs_bill', '1', TRUE),
  ('tfs_page', 'tfsapp', '动态表单', 'DynamicFormModel', NULL, '1', FALSE);
-- controls; kd.bos.mservice.form.FailingControl is a control of the tests only
INSERT INTO bos_formcontrol VALUES ('tfs_bill', 'btnsave', 'kd.bos.form.control.Button', 'save'),
  ('tfs_bill', 'btnsubmit', 'kd.bos.form.control.Button', 'submit'), ('tfs_bill', 'btnnone', 'kd.bos.form.control.Button', 'unknownop'),
  ('tfs_bill', 'tfs_fail', 'kd.bos.mservice.form.FailingControl', NULL), ('tfs_light', 'btnnone', 'kd.bos.form.control.Button', 'unknownop'),
  ('tfs_list', 'billlistap', 'kd.bos.form.control.DataGrid', 'tfs_billanalysis');
INSERT INTO tfs_bill VALUES ('b2', 'TFS-002', 'A'), ('b3', 'TFS-003', 'A'), ('b4', 'TFS-004', 'A');
