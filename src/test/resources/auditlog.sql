-- rows of the audit-log change builder (tests and Host runs: -Ddb.init=src/test/resources/auditlog.sql):
-- a bill, its entry (rows with parentid), the log rules that monitor three of their fields, and
-- the form of the bill in app bill_app of cloud BILL_CLOUD
CREATE TABLE IF NOT EXISTS al_bill (id BIGINT PRIMARY KEY, billno VARCHAR(30), qty DECIMAL(10,2),
  note VARCHAR(50), memo VARCHAR(50), remark VARCHAR(500));
COMMENT ON COLUMN al_bill.qty IS 'Quantity';
COMMENT ON COLUMN al_bill.note IS 'Note';
CREATE TABLE IF NOT EXISTS al_bill_entry (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES al_bill(id),
  seq INT, price DECIMAL(10,2), spec VARCHAR(50));
COMMENT ON TABLE al_bill_entry IS 'Lines';
COMMENT ON COLUMN al_bill_entry.price IS 'Price';
MERGE INTO al_bill VALUES (1001, 'AL-1001', 5, 'first', 'm', 'r'), (1002, 'AL-1002', 8, 'second', 'm', 'r');
MERGE INTO al_bill_entry VALUES (1, 1001, 1, 3.5, 'a'), (2, 1001, 2, 4, 'b'), (3, 1001, 3, 6, 'c'),
  (4, 1002, 1, 2, 'd');
MERGE INTO al_rule_setting VALUES (1, 'al_bill', '1', 'Fields,Quantity(qty),Note(note),Price(al_bill_entry.price)'),
  (2, 'al_bill', '0', 'Fields,Memo(memo)');
MERGE INTO bos_formmeta (id, appid, entitytypeid) KEY (id) VALUES ('al_bill', 'bill_app', 'al_bill');
MERGE INTO t_meta_bizapp (fid, fnumber, fbizcloudid) KEY (fid) VALUES ('BILL_APP', 'bill_app', 'BILL_CLOUD');
