create table t_dm_fail (fid bigint not null primary key, fname varchar(50));
