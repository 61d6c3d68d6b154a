-- the items of the test app
create table t_dm_item (fid bigint not null primary key, fname varchar(50), fdate datetime);
insert into t_dm_item (fid, fname, fdate) values (1, 'schema', getdate());
create table t_dm_meta (id varchar(64) not null primary key, number varchar(100));
