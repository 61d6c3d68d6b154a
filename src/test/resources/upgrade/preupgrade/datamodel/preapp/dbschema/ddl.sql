create table t_preapp_bill (fid bigint primary key, fname varchar(50));
