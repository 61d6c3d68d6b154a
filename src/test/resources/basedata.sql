-- rows of the base-data controller service (tests and Host runs: -Ddb.init=src/test/resources/basedata.sql)
CREATE TABLE IF NOT EXISTS bd_material (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE IF NOT EXISTS bd_note (id BIGINT PRIMARY KEY, text VARCHAR(100));
INSERT INTO T_META_BASEDATA (FENTITY, FCONTROLLERS) VALUES ('bd_material',
  'kd.bos.mservice.basedata.BaseDataControllerServiceImplTest$NumberController,kd.bos.mservice.basedata.BaseDataControllerServiceImplTest$NameController');
