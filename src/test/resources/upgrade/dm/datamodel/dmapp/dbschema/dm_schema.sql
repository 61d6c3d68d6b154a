-- the items of the test app
create table t_dm_item (fid bigint not null primary key, fname varchar(50), fdate datetime);
insert into t_dm_item (fid, fname, fdate) values (1, 'schema', getdate());
